/*
 * Static entry points for props that tie together the local UserDB, PropsControl requests and a
 * caller-supplied BaseCallback. propsCpID, propsKey and mpropsSend are static, process-wide fields
 * set through initProp and getProps; nothing in this class reads them. Each network method wraps
 * the caller's callback and forwards success or failure to it, and uploadProp also shows the
 * result as a toast. The instance methods only read local data: gold, the stored prop list, and a
 * check tied to today's date.
 */
package com.brirara.api.resource;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.brirara.actionCollection.DataFileManager;
import com.brirara.internal.control.BaseCallback;
import com.brirara.internal.control.PropsControl;
import com.brirara.internal.db.UserDB;
import com.brirara.internal.props.Prop;
import com.brirara.internal.props.PropsSend;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropsHelper {

    public PropsHelper() {

    }

    /**
     * Hold whatever the last initProp call passed; each call overwrites both.
     */
    public static String propsCpID;
    public static String propsKey;

    /**
     * 获取道具接口，返回自己的获取接口时调用
     */
    public static PropsSend mpropsSend;

    /**
     * 初始化SDK所需道具信息
     * 
     * @param cpID
     * @param key
     */
    public static void initProp(String cpID, String key) {
        propsCpID = cpID;
        propsKey = key;
    }

    /**
     * 接收道具，返回自己的接口
     * 
     * @param mpropsSend
     */
    public static void getProps(PropsSend mpropsSend) {
        // Replaces any earlier implementation in the static field; passing null clears it.
        PropsHelper.mpropsSend = mpropsSend;
    }

    /**
     * 上传本地道具信息到服务器
     */
    public static void uploadProp(Context context, final BaseCallback baseCallback) {
        // Sends the whole local prop list, unlike uploadRecordProp, which sends only records not
        // yet uploaded.
        List<Prop> propslist = UserDB.queryPropsList();
        PropsControl.insertProp2ServerDB(propslist, new BaseCallback() {

            @Override
            public void onSuccess(Object model) {
                // The success model is cast to String, so a model of another type throws
                // ClassCastException here before the toast or the caller's callback.
                String s = (String) model;
                Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
                baseCallback.onSuccess(s);
            }

            @Override
            public void onFailed(Status status, String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                baseCallback.onFailed(status, message);
            }
        });
    }

    /**
     * 从服务器获取已经提交的道具信息作为本地信息，
     * 
     * @param context
     */
    public static void updateLocalProps(final Context context, final BaseCallback baseCallback) {
        // Pure pass-through: the success model and the failure status and message reach the caller
        // unchanged.
        PropsControl.updateLocalProps(new BaseCallback() {

            @Override
            public void onSuccess(Object model) {
                baseCallback.onSuccess(model);
            }

            @Override
            public void onFailed(Status responseCode, String message) {
                baseCallback.onFailed(responseCode, message);
            }
        });
    }

    /**
     * 上传购买记录
     * 
     * @param baseCallback
     */
    public static void uploadRecordProp(final BaseCallback baseCallback) {
        List<Prop> notuloadList = UserDB.queryNotuploadProps();
        // With nothing pending the method only logs and never calls baseCallback, so a caller
        // waiting on that callback gets no reply.
        if (notuloadList.size() > 0) {
            Log.e("cxs", "购买记录开始上传");
            PropsControl.uploadMallInfo(notuloadList, new BaseCallback() {

                @Override
                public void onSuccess(Object model) {
                    baseCallback.onSuccess(model);
                }

                @Override
                public void onFailed(Status responseCode, String message) {
                    baseCallback.onFailed(responseCode, message);
                }
            });
        } else {
            Log.e("cxs", "没有购买记录需要上传");
        }
    }

    /**
     * 获取道具列表
     * 
     * @param baseCallback
     */
    public static void GetPropList(final BaseCallback baseCallback) {
        // The path is UserDB.rootPath followed by "/store.json", e.g. a root of "/data" gives
        // "/data/store.json".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(UserDB.rootPath);
        stringBuilder.append("/store.json");
        String path = stringBuilder.toString();
        PropsControl.getInstance().reqPropsInfo(path, new BaseCallback() {

            @Override
            public void onSuccess(Object model) {
                // Only the Map cast and the String casts are checked at run time, since generic
                // type arguments are erased; a non-Map model throws here before the caller is
                // told.
                Map<String, Object> map = (Map<String, Object>) model;
                HashMap<String, String> virtual_goods = (HashMap<String, String>) map.get("virtual_goods");
                List<String> categories = (List<String>) map.get("categories");
                List<HashMap<String, String>> real_goods = (List<HashMap<String, String>>) map.get("real_goods");
                String unicom_id = (String) map.get("unicom_id");
                String name = (String) map.get("name");

                // The caller receives the original model object, not the values pulled out above.
                baseCallback.onSuccess(model);
            }

            @Override
            public void onFailed(Status status, String message) {
                Log.e("cxs", "bindDate=" + message);
                baseCallback.onFailed(status, message);
            }
        });

    }

    public static String getName() {
        // Reads the account value stored in UserDB; nothing is fetched from the server.
        return UserDB.queryUserAccount();
    }

    public int getGold() {
        // Same local value GoldHelper.getGold returns, exposed on an instance.
        return GoldHelper.getGold();
    }

    public List<Prop> getPropsLocalList() {
        return UserDB.queryPropsList();
    }

    /**
     * 判断能否上传本地日志
     * 
     * @return
     */
    public boolean IsvalidationAmount() {
        // Today's formatted time string is passed to UserDB.validationAmount, so the answer can
        // change from one day to the next.
        String gettime = DataFileManager.getFormatTimeOndayString();

        return UserDB.validationAmount(gettime);
    }

}
