/*
 * Keeps a player's gold total in the local user database and mirrors it to a server over HTTP.
 * addGold and reduceGold compute a new total from the locally stored value, save it, POST it with
 * trade_type "update", and then send message 0 to the shared static mHandler. updateLocalGold goes
 * the other way: it GETs the server's value and overwrites the local store. Both network calls
 * stop early, logging only, if the user is not logged in or the server is unreachable, and their
 * results are reported only through the log.
 */
package com.brirara.api.resource;

import android.os.Handler;
import android.util.Log;

import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.db.UserDB;
import com.brirara.internal.request.BaseRequest;
import com.brirara.internal.request.OrderedArgList;

import org.json.JSONObject;

public class GoldHelper {

    private static final String TAG = "GoldHelper";

    /**
     * Shared handler that gets an empty message with what 0 after every addGold or reduceGold; it
     * is assigned from outside and must be non-null before either method runs.
     */
    public static Handler mHandler;

    /**
     * 上传用户金币数量到服务器，uid 和 appid 从 internal 获取
     * 
     * @param value
     */
    public static void uploadGold(int value) {
        // Login is checked before reachability, so a logged-out user gets only the login warning
        // and no request is built.
        if (!BriraRaInternal.getInstance().isUserLoggedIn()) {
            Log.w(TAG, "用户未登录");
            return;
        }

        if (!BriraRaInternal.getInstance().isFeintServerReachable()) {
            Log.w(TAG, "无法连接到网络");
            return;
        }

        // The total goes out as a decimal string under "num", e.g. value 150 becomes "150".
        OrderedArgList arglist = new OrderedArgList();
        arglist.put("num", String.valueOf(value));
        arglist.put("trade_type", "update");

        BaseRequest baseRequest = new BaseRequest(arglist) {
            @Override
            public String path() {
                // Rebuilt from the current user and app ids each time the request asks for its
                // path, e.g. user 7 and app 42 give /xp/users/7/games/42/virtual_golds.json.
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("/xp/users/");
                stringBuilder.append(BriraRaInternal.getInstance().getUserID());
                stringBuilder.append("/games/");
                stringBuilder.append(BriraRaInternal.getInstance().getAppID());
                stringBuilder.append("/virtual_golds.json");
                return stringBuilder.toString();
            }

            @Override
            public void onResponse(int responseCode, byte[] body) {
                Log.d(TAG, "responseCode = " + responseCode);
                // Codes 200 through 300 inclusive count as success; the body must then be UTF-8
                // JSON holding a "virtual_gold_trade" object with "num", and any missing key or
                // parse error lands in the catch and is only logged.
                if (responseCode >= 200 && responseCode <= 300) {
                    try {
                        String stringJson = new String(body, "UTF-8");
                        JSONObject jsonObject = new JSONObject(stringJson);
                        jsonObject = jsonObject.getJSONObject("virtual_gold_trade");
                        String gold = jsonObject.getString("num");
                        Log.d(TAG, "更新服务器金币数量成功 gold = " + gold);
                        return;
                    } catch (Exception e) {
                        Log.e(TAG, "更新服务器金币数量失败", e);
                    }
                } else {
                    Log.d(TAG, "更新服务器金币数量失败 responseCode ＝ " + responseCode);
                }

            }

            @Override
            public String method() {
                return "POST";
            }
        };

        // The outcome is only logged in onResponse, so a caller of uploadGold never learns whether
        // the server took the value.
        baseRequest.launch();
    }

    /**
     * 更新本地金币数量
     */
    public static void updateLocalGold() {
        if (!BriraRaInternal.getInstance().isUserLoggedIn()) {
            Log.w(TAG, "用户未登录");
            return;
        }

        if (!BriraRaInternal.getInstance().isFeintServerReachable()) {
            Log.w(TAG, "无法连接到网络");
            return;
        }

        // Built without an argument list, so the GET carries only the path.
        BaseRequest baseRequest = new BaseRequest() {

            @Override
            public String path() {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("/xp/users/");
                stringBuilder.append(BriraRaInternal.getInstance().getUserID());
                stringBuilder.append("/games/");
                stringBuilder.append(BriraRaInternal.getInstance().getAppID());
                stringBuilder.append("/virtual_golds.json");
                return stringBuilder.toString();
            }

            @Override
            public void onResponse(int responseCode, byte[] body) {
                Log.d(TAG, "responseCode = " + responseCode);
                if (responseCode >= 200 && responseCode <= 300) {
                    try {
                        String stringJson = new String(body, "UTF-8");
                        JSONObject jsonObject = new JSONObject(stringJson);
                        jsonObject = jsonObject.getJSONObject("virtual_gold_trade");
                        String gold = jsonObject.getString("num");
                        // "num" is parsed as an integer before saving; a non-integer value throws
                        // NumberFormatException, which the catch below logs, and the local total
                        // stays as it was.
                        saveGold2DB(new Integer(gold));
                        Log.d(TAG, "更新本地金币数量成功 gold = " + gold);
                        return;
                    } catch (Exception e) {
                        Log.e(TAG, "更新本地金币数量失败", e);
                    }
                } else {
                    Log.d(TAG, "更新本地金币数量失败 responseCode ＝ " + responseCode);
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
     * 增加金币数量
     * 
     * @param gold
     */
    public static void addGold(int gold) {
        // The new total is the stored value plus the amount, e.g. stored 100 plus 30 saves and
        // uploads 130; a negative amount lowers it and the int sum is not range-checked.
        gold = getGold() + gold;
        saveGold2DB(gold);
        // The local save happens first, so if uploadGold returns early for a logged-out user or no
        // network, the local total has still changed and the server keeps its old value.
        uploadGold(gold);
        mHandler.sendEmptyMessage(0);
    }

    /**
     * 减少金币数量
     * 
     * @param gold
     */
    public static void reduceGold(int gold) {
        // Stored 100 minus 130 gives -30, and nothing here stops that value from being saved and
        // uploaded.
        gold = getGold() - gold;
        saveGold2DB(gold);
        uploadGold(gold);
        mHandler.sendEmptyMessage(0);
    }

    public static int getGold() {
        // Reads only the local database; no network call is made.
        return UserDB.queryGold();
    }

    /**
     * Replaces the stored total with the given value rather than adding to it.
     */
    private final static void saveGold2DB(int gold) {
        UserDB.updateGoldAndTime(gold);
        Log.d(TAG, "gold save to db sucess gold = " + gold);
    }

}
