/*
 * Keeps a user's gold count in a local UserDB record and mirrors it to the server's
 * virtual_golds.json resource for the current user and app. addGold and reduceGold read the local
 * value, write the new total locally first, then POST that total. updateLocalGold GETs the server
 * value and overwrites the local one. Both network calls return silently when the user is not
 * logged in or the server is unreachable. Their results arrive only through the anonymous
 * BaseRequest callbacks, so callers get nothing back.
 */
package com.brirara.internal.props;

import android.util.Log;

import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.control.PropsControl;
import com.brirara.internal.db.UserDB;
import com.brirara.internal.request.BaseRequest;
import com.brirara.internal.request.OrderedArgList;

import org.json.JSONObject;

/**
 * 主要实现向服务器上传金币，更新本地金币数量，增加，减少，查询等功能<br>
 */
public class GoldHelper {

    private  final static String TAG = "GoldHelper";

    /**
     * Sends the absolute total, not a change: the value is posted as "num" with trade_type
     * "update". When this returns early for login or reachability, the local value already written
     * by addGold or reduceGold stays in place.
     */
    public static void uploadGold(final int gold) {
        if(!BriraRaInternal.getInstance().isUserLoggedIn()) {
            Log.w(TAG,"用户未登录");
            return;
        }
        
        if(!BriraRaInternal.getInstance().isFeintServerReachable()) {
            Log.w(TAG,"无法连接到网络");
            return;
        }
        
        OrderedArgList arglist = new OrderedArgList();
        arglist.put("num", String.valueOf(gold));
        arglist.put("trade_type", "update");
        BaseRequest request = new BaseRequest(arglist) {

            @Override
            public String path() {
                // Built anew on each call from the current user and app ids, so user 7 and app 3
                // give /xp/users/7/games/3/virtual_golds.json.
                StringBuilder sb = new StringBuilder("/xp/users/");
                sb.append(BriraRaInternal.getInstance().getUserID());
                sb.append("/games/");
                sb.append(BriraRaInternal.getInstance().getAppID());
                sb.append("/virtual_golds.json");

                return sb.toString();
            }

            @Override
            public void onResponse(int responseCode, byte[] message) {
                Log.d(TAG,"responseCode = "+responseCode);
                // Any code from 200 through 300 counts as success. The body is expected to hold
                // virtual_gold_trade.num, which is only logged here, so a parse failure changes
                // nothing locally.
                if(responseCode >=200 && responseCode<=300){
                    try {
                        String tempStr = new String(message, "UTF-8");
                        JSONObject res = new JSONObject(tempStr);
                        JSONObject tempJson = res.getJSONObject("virtual_gold_trade");
                        String num = tempJson.getString("num");
                        Log.d(TAG,"更新服务器金币数量成功 gold = "+num);
                    } catch (Exception e) {
                        Log.e(TAG, "更新服务器金币数量失败", e);
                    }
                }else {
                    Log.d(TAG,"更新服务器金币数量失败 responseCode ＝ "+responseCode);
                }

            }

            @Override
            public String method() {
                return "POST";
            }
        };
        request.launch();

    }

    /**
     * 从服务器同步金币数量到本地<br>
     * 
     */
    public static void updateLocalGold() {
        if(!BriraRaInternal.getInstance().isUserLoggedIn()) {
            Log.w(TAG,"用户未登录");
            return;
        }
        
        if(!BriraRaInternal.getInstance().isFeintServerReachable()) {
            Log.w(TAG,"无法连接到网络");
            return;
        }
        
        // Uses the same path as uploadGold, but as a GET with no argument list.
        BaseRequest request = new BaseRequest() {

            @Override
            public String path() {
                StringBuilder sb = new StringBuilder("/xp/users/");
                sb.append(BriraRaInternal.getInstance().getUserID());
                sb.append("/games/");
                sb.append(BriraRaInternal.getInstance().getAppID());
                sb.append("/virtual_golds.json");

                return sb.toString();
            }

            @Override
            public void onResponse(int responseCode, byte[] message) {
                Log.d(TAG,"responseCode = "+responseCode);
                if(responseCode >=200 && responseCode<=300){
                    try {
                        String tempStr = new String(message, "UTF-8");
                        JSONObject res = new JSONObject(tempStr);
                        JSONObject tempJson = res.getJSONObject("virtual_gold_trade");
                        String num = tempJson.getString("num");
                        // A non-numeric num throws inside the try, and the catch logs it, so the
                        // local record is left unchanged.
                        saveGold2DB(new Integer(num));
                        Log.d(TAG,"更新本地金币数量成功 gold = "+num);
                    } catch (Exception e) {
                        Log.e(TAG, "更新本地金币数量失败", e);
                    }
                }else {
                    Log.d(TAG,"更新本地金币数量失败 responseCode ＝ "+responseCode);
                }

            }

            @Override
            public String method() {
                return "GET";
            }
        };
        request.launch();
    }

    /**
     * 增加金币数量<br>
     * 存储到本地数据库，并且上传服务器<br>
     */
    public static void addGold(int num) {
        // Read-modify-write on the local value only: 100 stored plus 30 saves and uploads 130.
        final int all = GoldHelper.getGold() + num;
        saveGold2DB(all);
        uploadGold(all);
    }

    /**
     * 减少金币数量<br>
     * 存储到本地数据库，并且上传服务器<br>
     */
    public static void reduceGold(int num) {
        // No lower bound is applied, so 10 stored minus 25 saves and uploads -15.
        final int all = GoldHelper.getGold() - num;
        saveGold2DB(all);
        uploadGold(all);
    }

    /**
     * 获取金币数量<br>
     */
     public static int getGold() {
         // Reads only the local record and never the server; call updateLocalGold first to pull
         // the server value into it.
         return UserDB.queryGold();
     }

    /**
     * 将数据保存到数据库中
     */
    final private static void saveGold2DB(int gold) {
        UserDB.updateGoldAndTime(gold);
        Log.d(TAG,"gold save to db sucess gold = "+gold);
    }
    
    /**
     * Builds one Prop with fixed values and passes it to PropsControl.insertProp2ServerDB, then
     * passes the same order id to PropsControl.deletePropsFromServer.
     */
    public static void testProps(){
        Prop pp = new Prop();
        pp.setName("神奇大象52");
        pp.setMark("1234");
        pp.setOrderId("111111111111");
        pp.setPrice(2.5f);
        pp.setStatus(0);
        pp.setType("消耗");
        pp.setCount(2);
        pp.setPaymentId("1212121212");
        pp.setDes("真实个神奇的大象阿");
        PropsControl.insertProp2ServerDB(pp);
        PropsControl.deletePropsFromServer("111111111111");
    }
}
