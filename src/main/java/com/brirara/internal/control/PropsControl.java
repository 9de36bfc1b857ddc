/*
 * Bridges a game's item shop to local storage and a remote server. A stored configuration is
 * parsed into a map of game info, categories and goods, and item packages and icons come from a
 * downloaded zip unpacked under UserDB.rootPath. Item records live in UserDB and are pushed to or
 * pulled from server endpoints through BaseRequest subclasses whose path, method and onResponse
 * are supplied inline. Every server call first checks the login state and server reachability held
 * by BriraRaInternal. Every outcome goes back through a BaseCallback, which receives a map, list
 * or message string depending on the call.
 */
package com.brirara.internal.control;

import android.util.Log;

import com.brirara.api.resource.PropsHelper;
import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.db.UserDB;
import com.brirara.internal.props.Prop;
import com.brirara.internal.props.PropsTools;
import com.brirara.internal.request.BaseRequest;
import com.brirara.internal.request.OrderedArgList;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropsControl {
	private static final String TAG = "PropsControl";

	/**
	 * These keys serve both as JSON field names read from the configuration or server and as keys
	 * in the maps handed to callbacks; several share a value (VERSION and OFFLINE_PACKAGE_VERSION
	 * are both "version", GAME_NAME, VIRTUAL_NAME and NAME are all "name"), which is harmless only
	 * because they are used in separate maps.
	 */
	public static final String VERSION = "version";
	public static final String GAMEID = "unicom_id";
	public static final String GAME_NAME = "name";
	public static final String VIRTUAL = "virtual_goods";// 打赏列表
	public static final String VIRTUAL_ID = "id";
	public static final String VIRTUAL_ICONURL = "icon_url";
	public static final String VIRTUAL_MARK = "mark";
	public static final String VIRTUAL_NAME = "name";
	public static final String CATEGORIES = "categories";
	public static final String REAL_GOODS = "real_goods"; // 道具列表
	public static final String ORDERUUID = "orderuuid";
	public static final String CATEGORY = "category";
	public static final String UNICOM_PAYMENT_ID = "unicom_payment_id";
	public static final String DESCRIPTION = "description";
	public static final String NAME = "name";
	public static final String ICON_URL = "icon_url";
	public static final String MARK = "mark";
	public static final String PRICE = "price";
	public static final String STATUS = "props_status";
	public static final String TIME = "props_time";
	public static final String COUNT = "props_count";
	public static final String COMSUMERABLE = "comsumerable";
	public static final String PAYMENT_TYPE = "payment_type";
	public static final String ENABLED = "enabled";
	// 离线包
	public static final String OFFLINE_PACKAGE_STATUS = "status";
	public static final String OFFLINE_PACKAGE_VERSION = "version";
	public static final String OFFLINE_PACKAGE_URL = "url";

	/**
	 * Created eagerly at class load; the instance methods (reqPropsInfo, updateZip, loadImage,
	 * downloadMallInfo) are reached through getInstance, while the rest are static and need no
	 * instance.
	 */
	static PropsControl instance = new PropsControl();
	public static PropsControl getInstance() {
		return instance;
	}

	// 商品列表
	public void reqPropsInfo(String filename, BaseCallback callback) {
		try {
			// Reads the whole stored file into memory; a missing file surfaces as
			// FileNotFoundException and is reported separately from other IO errors below.
			byte[] data = ResourceStorage.loadStorage(filename);

			// Decodes with the platform default charset, so the stored file must be in that
			// encoding for non-ASCII names to parse correctly.
			String jsonstr = new String(data);
			JSONObject object = new JSONObject(jsonstr);
			JSONObject sku = object.getJSONObject("skus");
			Log.e("cxs","reqPropsInfo="+sku);
			Map<String, Object> map = new HashMap<String, Object>();
			// 版本
			String version = sku.getString(VERSION);
			map.put(VERSION, version);
			// The version is stored only when none is recorded yet; an existing stored version is
			// never overwritten here, even when the configuration's version differs.
			String temp = UserDB.query_props_version();
			if (temp == null) {
				HashMap<String, String> version_map = new HashMap<String, String>();
				version_map.put("props_version", version);
				UserDB.insert(version_map);
			}
			// 游戏名
			String gamename = sku.getString(GAME_NAME);
			map.put(GAME_NAME, gamename);
			// 游戏ID
			String gameid = sku.getString(GAMEID);
			map.put(GAMEID, gameid);
			// 打赏列表
			HashMap<String, String> hashMap = new HashMap<String, String>();
			// The reward entry is a single object, not an array, so the callback gets exactly one
			// map under VIRTUAL; any missing field throws JSONException and fails the whole parse.
			JSONObject objectjson_object = sku.getJSONObject(VIRTUAL);
			hashMap.put(VIRTUAL_ICONURL,
					objectjson_object.getString(VIRTUAL_ICONURL));
			hashMap.put(VIRTUAL_MARK, objectjson_object.getString(VIRTUAL_MARK));
			hashMap.put(VIRTUAL_NAME, objectjson_object.getString(VIRTUAL_NAME));
			hashMap.put(VIRTUAL_ID, objectjson_object.getString(VIRTUAL_ID));
			map.put(VIRTUAL, hashMap);
			// 类别列表
			JSONArray categories = sku.getJSONArray(CATEGORIES);
			List<String> categoriesList = new ArrayList<String>();
			for (int j = 0; j < categories.length(); j++) {

				String item = categories.getString(j);
				categoriesList.add(item);
			}
			// 去重并保持配置中的顺序
			HashSet set=new LinkedHashSet(categoriesList);
			categoriesList.clear();
			categoriesList.addAll(set);
			categoriesList.add(0, "全部");
			map.put(CATEGORIES, categoriesList);

			// 道具商品列表
			List<HashMap<String, String>> items_map = new ArrayList<HashMap<String, String>>();
			JSONArray items = sku.getJSONArray(REAL_GOODS);
			// Every goods field is read as a string, including price and enabled flags, so callers
			// must convert them; one entry lacking any listed field aborts the whole result with
			// the parse-error callback.
			for (int i = 0; i < items.length(); i++) {
				JSONObject json_object = items.getJSONObject(i);
				HashMap<String, String> item_map = new HashMap<String, String>();
				// 类别
				item_map.put(CATEGORY, json_object.getString(CATEGORY));
				// 计费点ID
				item_map.put(UNICOM_PAYMENT_ID,
						json_object.getString(UNICOM_PAYMENT_ID));
				// 可消耗
				item_map.put(COMSUMERABLE,
						json_object.getString(COMSUMERABLE));
				// 描述
				item_map.put(DESCRIPTION,
						json_object.getString(DESCRIPTION));
				// 名字
				item_map.put(NAME, json_object.getString(NAME));
				// 道具图标链接
				item_map.put(ICON_URL, json_object.getString(ICON_URL));
				// 道具项目标识
				item_map.put(MARK, json_object.getString(MARK));
				// 付费类型标识
				item_map.put(PAYMENT_TYPE,
						json_object.getString(PAYMENT_TYPE));
				// 是否可用
				item_map.put(ENABLED, json_object.getString(ENABLED));
				// 购买单价
				item_map.put(PRICE, json_object.getString(PRICE));
				items_map.add(item_map);
			}
			map.put(REAL_GOODS, items_map);
			callback.onSuccess(map);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			callback.onFailed(null, "FileNotFoundException");
		} catch (IOException e) {
			e.printStackTrace();
			callback.onFailed(null, "IOException");
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onFailed(null, "解析出错");
		}
	}


	
	// 解压游戏道具zip包
	public void updateZip(String imgurl, final BaseCallback baseCallback) {
		URL myFileUrl = null;
		try {
			// The relative imgurl is appended directly to the server URL, so it must begin with
			// whatever separator the server URL lacks.
			myFileUrl = new URL(BriraRaInternal.getInstance()
					.getServerUrl()
					+imgurl);
			HttpURLConnection connection = (HttpURLConnection) myFileUrl
					.openConnection();
			connection.setDoInput(true);
			connection.connect();
			int code = connection.getResponseCode();
			// Codes 200 through 300 inclusive count as success; the body is then streamed straight
			// into PropsTools.Unzip, whose callback decides the final outcome.
			if (code >= 200 && code <= 300) {

				InputStream is = connection.getInputStream();
				PropsTools.Unzip(is,UserDB.rootPath,new PropsTools.ZipCallBack() {

					@Override
					public void Onsuccess(String message) {
						baseCallback.onSuccess(null);
					}

					@Override
					public void Onfaild(String mess) {
						Log.e("cxs","message="+mess);
						baseCallback.onFailed(null, mess);
					}
				});
			}else{
				Log.e("cxs","message="+"连接错误");
				baseCallback.onFailed(null,"连接错误");
			}

		} catch (Exception e) {
			e.printStackTrace();
			baseCallback.onFailed(null,"连接错误");
		}
	}
	
	// 加载商品图标
		public void loadImage(String url, final BaseCallback baseCallback) {
			if (url == null) {
				baseCallback.onFailed(null, "没有找到图片");
				return;
			}
			// Drops the final character of rootPath before joining, so a rootPath like
			// "/data/app/" and a url like "/img/a.png" yield "/data/app/img/a.png"; an empty
			// rootPath makes substring throw. The result is only a local path string; no file
			// existence is checked.
			String tagUrl=UserDB.rootPath.substring(0, UserDB.rootPath.length()-1);
			String murl=tagUrl+url;
			baseCallback.onSuccess(murl);
			

		}
	
	
	// 购买道具
	public static void buyProp(Prop p) {
		// Order matters: the purchase is written locally first, then uploaded, then the optional
		// listener in PropsHelper is told, so the listener sees a prop already in the local DB.
		UserDB.insertProp(p);
		insertProp2ServerDB(p);
		if (PropsHelper.mpropsSend != null) {
			PropsHelper.mpropsSend.PropsSendDetail(p);
		}
	}

	// 使用道具
	public static void userProp(Prop p) {
		// Status 1 is set before both the local update and the upload, so both carry the same
		// status.
		p.setStatus(1);
		UserDB.updatePropStatus(p);
		insertProp2ServerDB(p);
	}

	// 上传道具记录
	public static void insertProp2ServerDB(Prop p) {
		// Wraps the single prop in a list and passes a callback that does nothing, so the upload
		// outcome, including not-logged-in or unreachable, is discarded.
		List<Prop> props = new ArrayList<Prop>();
		props.add(p);
		insertProp2ServerDB(props, new BaseCallback() {

			@Override
			public void onSuccess(Object model) {

			}

			@Override
			public void onFailed(Status status, String message) {

			}
		});
	}

	// 上传道具记录
	public static void uploadMallInfo(Prop p) {
		// Same wrapping as the single-prop insert: the outcome of the order upload is ignored.
		List<Prop> props = new ArrayList<Prop>();
		props.add(p);
		uploadMallInfo(props, new BaseCallback() {

			@Override
			public void onSuccess(Object model) {

			}

			@Override
			public void onFailed(Status status, String message) {

			}
		});
	}

	/**
	 * 上传道具记录
	 */
	public static void insertProp2ServerDB(
			final List<Prop> list,final BaseCallback baseCallback) {
		if (!BriraRaInternal.getInstance().isUserLoggedIn()) {
			Log.w(TAG, "用户未登录");
			baseCallback.onFailed(null, "用户未登录");
			return;
		}
		if (!BriraRaInternal.getInstance().isFeintServerReachable()) {
			Log.w(TAG, "无法连接到网络");
			baseCallback.onFailed(null, "无法连接到网络");
			return;
		}
		// Each prop's fields go under indexed keys, e.g. a two-prop list produces props_mark[0],
		// props_mark[1], orderuuid[0], orderuuid[1] and so on; an empty list still launches a POST
		// with no item fields.
		OrderedArgList arglist = new OrderedArgList();
		int index = 0;
		for (Prop p : list) {
			arglist.put("props_mark["+index+"]", p.getMark());
			arglist.put("orderuuid["+index+"]", p.getOrderId());
			arglist.put("props_name["+index+"]", p.getName());
			arglist.put("props_type["+index+"]", p.getType());
			// Numeric fields are turned into strings by concatenation, so price is sent in Java's
			// float form such as "6.0".
			arglist.put("props_count["+index+"]", p.getCount() + "");
			arglist.put("props_price["+index+"]", p.getPrice() + "");
			arglist.put("props_status["+index+"]", p.getStatus() + "");
			arglist.put("props_des["+index+"]", p.getDes());
			arglist.put("props_time["+index+"]", p.getTime());
			arglist.put("unicom_payment_id["+index+"]", p.getPaymentId());
			index++;
		}
		Log.e("cxs","arglist="+arglist.toString());
		BaseRequest baseRequest = new BaseRequest(arglist) {

			@Override
			public String path() {
				// The user and app IDs are read when the request builds its path, not when this
				// method is called.
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("/xp/users/");
				stringBuilder.append(BriraRaInternal.getInstance()
						.getUserID());
				stringBuilder.append("/games/");
				stringBuilder.append(BriraRaInternal.getInstance()
						.getAppID());
				stringBuilder.append("/properties.json");
				return stringBuilder.toString();
			}

			@Override
			public void onResponse(int responseCode, byte[] body) {
				Log.d(TAG, "responseCode = " + responseCode);
				// Both outcomes call onSuccess and differ only in the message string, so a caller
				// that needs to know whether the upload was accepted must compare the string.
				if (responseCode >= 200 && responseCode <= 300) {
					// 插入道具成功
					Log.d(TAG, "插入道具成功");
					baseCallback.onSuccess("道具上传成功");

				} else {
					// 插入道具失败
					Log.d(TAG, "插入道具失败 responseCode ＝ " + responseCode);
					baseCallback.onSuccess("道具上传失败");
				}

			}

			@Override
			public String method() {
				return "POST";
			}
		};

		baseRequest.launch();
	}

	/**
	 * 更新本地道具列表
	 */
	public static void updateLocalProps(final BaseCallback baseCallback) {
		if (!BriraRaInternal.getInstance().isUserLoggedIn()) {
			baseCallback.onFailed(null, "用户未登录");
			Log.w(TAG, "用户未登录");
			return;
		}

		if (!BriraRaInternal.getInstance().isFeintServerReachable()) {
			Log.w(TAG, "无法连接到网络");
			baseCallback.onFailed(null, "无法连接到网络");
			return;
		}

		// The GET uses the same properties path as the upload, so the server's list for this user
		// and game is fetched.
		BaseRequest baseRequest = new BaseRequest() {

			@Override
			public String path() {
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("/xp/users/");
				stringBuilder.append(BriraRaInternal.getInstance()
						.getUserID());
				stringBuilder.append("/games/");
				stringBuilder.append(BriraRaInternal.getInstance()
						.getAppID());
				stringBuilder.append("/properties.json");
				return stringBuilder.toString();
			}

			@Override
			public void onResponse(int responseCode, byte[] body) {
				Log.d(TAG, "responseCode = " + responseCode);

				if (responseCode >= 200 && responseCode <= 300) {
					try {
						String stringJson = new String(body, "UTF-8");
						Log.d(TAG, "更新本地道具列表 stringJson = " + stringJson);

						JSONArray jsonArray = new JSONArray(stringJson);

						List<Prop> list = new ArrayList<Prop>();
						// Each array element wraps its record in a "property_trade" object; a
						// missing field or wrong type throws and lands in the catch below, leaving
						// the local table untouched.
						for (int index = 0; index < jsonArray.length(); index++) {
							JSONObject jsonObject = jsonArray.getJSONObject(index);
							JSONObject pro_tra = jsonObject.getJSONObject("property_trade");
							Prop p = new Prop();
							p.setType(pro_tra.getString("props_type"));
							p.setOrderId(pro_tra.getString("orderuuid"));
							p.setCount(pro_tra.getInt("props_count"));
							p.setStatus(pro_tra.getInt("props_status"));
							p.setMark(pro_tra.getString("props_mark"));
							p.setPaymentId(pro_tra.getString("unicom_payment_id"));
							p.setName(pro_tra.getString("props_name"));
							p.setPrice((float) pro_tra.getDouble("props_price"));
							p.setTime(pro_tra.getString("props_time"));
							p.setDes(pro_tra.getString("props_des"));
							list.add(p);
						}
						// The local table is replaced only when at least one record arrived, so an
						// empty server list keeps existing local props rather than clearing them.
						if (list.size() > 0) {
							UserDB.deleteProps();
							UserDB.insertProp(list);
						}
						// On success the callback model is a List of Prop; on parse or HTTP
						// failure it is a String, so callers must check the type.
						baseCallback.onSuccess(list);
					} catch (Exception e) {
						Log.e(TAG, "更新本地道具列表", e);
						baseCallback.onSuccess("解析失败");
					}

				} else {
					Log.d(TAG, "更新本地道具列表失败 responseCode ＝ " + responseCode);
					baseCallback.onSuccess("更新本地道具列表失败");
				}

			}

			@Override
			public String method() {
				return "GET";
			}
		};

		baseRequest.launch();
	}

	/**
	 * 删除服务器道具
	 */
	public static void deletePropsFromServer(final String orderId) {

		// No callback exists here; when not logged in or unreachable the delete is silently
		// skipped apart from a warning log.
		if (!BriraRaInternal.getInstance().isUserLoggedIn()) {
			Log.w(TAG, "用户未登录");
			return;
		}
		if (!BriraRaInternal.getInstance().isFeintServerReachable()) {
			Log.w(TAG, "无法连接到网络");
			return;
		}
		BaseRequest baseRequest = new BaseRequest() {

			@Override
			public String path() {
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("/xp/users/");
				stringBuilder.append(BriraRaInternal.getInstance()
						.getUserID());
				stringBuilder.append("/games/");
				stringBuilder.append(BriraRaInternal.getInstance()
						.getAppID());
				// The order ID is inserted into the path as given, producing e.g.
				// /xp/users/{user}/games/{app}/properties/{orderId}.json.
				stringBuilder.append("/properties/");
				stringBuilder.append(orderId);
				stringBuilder.append(".json");
				return stringBuilder.toString();
			}

			@Override
			public void onResponse(int responseCode, byte[] body) {
				Log.d(TAG, "responseCode = " + responseCode);
				if (responseCode >= 200 && responseCode <= 300) {
					try {
						Log.d(TAG, "删除道具成功");
					} catch (Exception e) {
						Log.e(TAG, "删除道具失败", e);
					}

				} else {
					// 删除道具失败
					Log.d(TAG, "删除失败 responseCode ＝ " + responseCode);
				}

			}

			@Override
			public String method() {
				return "DELETE";
			}
		};
		baseRequest.launch();
	}

	// 上传道具记录
	public static void uploadMallInfo(final List<Prop> list,
			final BaseCallback baseCallback) {
		if (!BriraRaInternal.getInstance().isUserLoggedIn()) {
			Log.w(TAG, "用户未登录");
			baseCallback.onFailed(null, "用户未登录");
			return;
		}
		if (!BriraRaInternal.getInstance().isFeintServerReachable()) {
			Log.w(TAG, "无法连接到网络");
			baseCallback.onFailed(null, "无法连接到网络");
			return;
		}
		OrderedArgList arglist = new OrderedArgList();
		int index = 0;
		for (Prop p : list) {
			// Each prop becomes its own JSON object, serialized to a string under orders[i]; all
			// values are strings, with the app ID as unicom_id and the platform fixed to android.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("mark", p.getMark());
			map.put("unicom_id", BriraRaInternal.getInstance().getAppID());
			map.put("count", p.getCount() + "");
			map.put("amount", p.getPrice() + "");
			map.put("created_datetime", p.getTime() + "");
			map.put("success", p.getStatus() + "");
			map.put("platform_identifier", "android");
			map.put("user_id", p.getUserid() + "");

			JSONObject jsonObject = new JSONObject(map);
			arglist.put("orders["+index+"]", jsonObject.toString());
			index++;
		}

		BaseRequest baseRequest = new BaseRequest(arglist) {

			@Override
			public String path() {
				return "/xp/orders";
			}

			@Override
			public void onResponse(int responseCode, byte[] body) {
				Log.d(TAG, "responseCode = " + responseCode);
				// Local records are marked as uploaded before the body is decoded, so a decode
				// failure still leaves them marked and still ends in the success message.
				if (responseCode >= 200 && responseCode <= 300) {
					Log.d(TAG, "道具记录上传成功");
					UserDB.updateUploadProp(list);
					try {
						String stringJson = new String(body, "UTF-8");
						Log.d(TAG, "更新道具记录列表 stringJson = " + stringJson);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					baseCallback.onSuccess("道具记录上传成功");

				} else {
					// 道具记录上传失败
					Log.d(TAG, "道具记录上传失败 responseCode ＝ " + responseCode);
					baseCallback.onSuccess("道具记录上传失败");
				}

			}

			@Override
			public String method() {
				return "POST";
			}
		};

		baseRequest.launch();
	}

	/**
	 * 下载道具记录
	 */
	public void downloadMallInfo(int page, final BaseCallback baseCallback) {
		if (!BriraRaInternal.getInstance().isUserLoggedIn()) {
			Log.w(TAG, "用户未登录");
			baseCallback.onFailed(null, "用户未登录");
			return;
		}
		if (!BriraRaInternal.getInstance().isFeintServerReachable()) {
			Log.w(TAG, "无法连接到网络");
			baseCallback.onFailed(null, "无法连接到网络");
			return;
		}
		// Only the page number is sent; how BaseRequest places it for a GET is decided there.
		OrderedArgList arglist = new OrderedArgList();
		arglist.put("page", page + "");

		BaseRequest baseRequest = new BaseRequest(arglist) {
			@Override
			public String path() {
				return "/xp/orders";
			}

			@Override
			public void onResponse(int responseCode, byte[] body) {
				Log.d(TAG, "responseCode = " + responseCode);
				// On success the raw JSON text is passed to the callback unparsed; a failure code
				// yields a fixed message string instead, again through onSuccess.
				if (responseCode >= 200 && responseCode <= 300) {
					Log.d(TAG, "道具记录下载上传成功");
					try {
						String stringJson = new String(body, "UTF-8");
						Log.e("cxs", "stringJson=" + stringJson);
						baseCallback.onSuccess(stringJson);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				} else {

					baseCallback.onSuccess("道具记录下载失败");
				}

			}

			@Override
			public String method() {
				return "GET";
			}

		};

		baseRequest.launch();
	}
	
	/**
	 * 请求离线包信息
	 */
	public static void updateOfflinePackage(final BaseCallback baseCallback) {
		// Unlike the other server calls, this one needs no logged-in user, only a reachable
		// server.
		if (!BriraRaInternal.getInstance().isFeintServerReachable()) {
			Log.w(TAG, "无法连接到网络");
			baseCallback.onFailed(null, "无法连接到网络");
			return;
		}

		OrderedArgList arglist = new OrderedArgList();

		BaseRequest baseRequest = new BaseRequest(arglist) {

			@Override
			public String path() {
				// The app ID is appended as a query string inside the path, so the empty argument
				// list carries nothing.
				return "/unicom/shops/offline_package_info" + "?unicom_id="
						+ BriraRaInternal.getInstance().getAppID();
			}

			@Override
			public void onResponse(int responseCode, byte[] body) {
				Log.e("cxs", "responseCode = " + responseCode);

				if (responseCode >= 200 && responseCode <= 300) {
					try {
						String stringJson = new String(body, "UTF-8");
						Log.e("cxs", "update_offline_package stringJson = " + stringJson);

						HashMap<String, String> hashMap = new HashMap<String, String>();
						// The three values are read as strings and copied under the same keys they
						// have in the JSON; if any is missing, the parse-failure callback is used
						// instead.
						JSONObject jsonObject = new JSONObject(stringJson);
						hashMap.put(OFFLINE_PACKAGE_STATUS,
								jsonObject.getString(OFFLINE_PACKAGE_STATUS));
						hashMap.put(OFFLINE_PACKAGE_VERSION,
								jsonObject.getString(OFFLINE_PACKAGE_VERSION));
						hashMap.put(OFFLINE_PACKAGE_URL,
								jsonObject.getString(OFFLINE_PACKAGE_URL));
						baseCallback.onSuccess(hashMap);
					} catch (Exception e) {
						e.printStackTrace();
						baseCallback.onFailed(null, "离线包跟新解析失败");
					}

				} else {
					Log.e("cxs", "离线包跟新查询失败 responseCode ＝ " + responseCode);
					baseCallback.onFailed(null, "离线包跟新查询失败");
				}

			}

			@Override
			public String method() {
				return "GET";
			}

		};

		baseRequest.launch();
	}
	
}
