/*
 * Stores one user record and a list of purchased props in an on-device SQLite database, and tracks
 * per-period spending flags in SharedPreferences. Callers must first run initPath to set the
 * folder and the context, then init to build the helper; every query and update goes through that
 * helper. User-table writes always target row id 1: they try an update, and insert only when
 * nothing was updated, so the table holds a single row. Prop rows are keyed by order id and carry
 * text 'true'/'false' flags that the filtered queries compare literally. validationAmount sums
 * unused prices in a time window, and once the total reaches the limit it records the result in
 * preferences and flags every row in that window.
 */
package com.brirara.internal.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.brirara.actionCollection.DataFileManager;
import com.brirara.internal.props.Prop;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 缓存数据库相关
 */
public class UserDB {
    private static final String TAG = "UserDB";
    /**
     * Zero-length array used only as a monitor. The insert methods hold it inside the class lock,
     * and the bulk deletes and closeDB hold it alone.
     */
    public static final byte[] LOCK_CACHEDB = new byte[0];

    /**
     * Filled by initPath with a trailing slash so init can append the file name directly. It stays
     * empty if initPath never runs.
     */
    public static String rootPath = "";
    /**
     * Read only by the validation-state preference methods. It stays null until initPath runs, so
     * calling those methods earlier throws a NullPointerException.
     */
    private static Context mcontext;
    //用户信息表
    private static final String CACHE_DB_FILE_NAME = "user.db";
    /**
     * Every read and write in this class filters on or writes row id 1, so this table holds one
     * row.
     */
    public static final String TABLE_NAME = "user";
    public static final String ID = "id";
    public static final String USER_NAME = "user_name";
    public static final String USER_ACCOUNT = "user_account";
    public static final String LAST_USER_NAME = "last_user_name";
    public static final String LAST_USER_PASSWORD = "last_user_password";
    public static final String USER_TOKEN = "user_token";
    public static final String IS_NEWDEVICE = "is_newdevice";
    public static final String PROPS_VERSION = "props_version";
    public static final String USER_GOLD = "user_gold";
    public static final String UPDATE_TIME = "update_time";
    public static final String UPLOAD_TIME = "upload_time";

    //道具表
    private static final String TABLE_PROPS_NAME = "propslist";
    /**
     * The constant names and the column strings differ in places. The SQL uses the strings, so
     * editing a string changes the schema of new databases but not of existing files.
     */
    public static final String PROPS_ORDER_ID = "props_oroder_id";
    public static final String PROPS_MARK = "props_mark";
    public static final String PROPS_PAYMENT_ID = "unicom_payment_id";
    public static final String PROPS_NAME = "props_name";
    public static final String PROPS_TYPE = "props_type";
    public static final String PROPS_COUNT = "props_count";
    public static final String PROPS_PRICE = "props_price";
    public static final String PROPS_STATUS = "props_status";
    public static final String PROPS_DES = "props_des";
    public static final String PROPS_TIMESTAMP = "props_time";
    public static final String PROPS_ICON = "props_icon";
    public static final String PROPS_IS_UPNET = "props_upnet";
    public static final String PROPS_IS_DAYFULL = "props_dayfull";
    public static final String PROPS_IS_COMSUMERABLE = "comsumerable";
    public static final String PROPS_USER_ACCOUNT = "props_user_account";
    /**
     * Null until init runs. Every database accessor dereferences it without checking.
     */
    private static CachesDBHelper cachesDBHelper;
    /**
     * Compared against the running float total of prices in validationAmount. A total equal to it
     * already counts as reached.
     */
    private static int VALIDATION_AMOUNT_LIMIT = 20000;
    /**
     * Both branches resolve under the app's internal files directory. The mounted check only
     * decides whether the extra "BriraRa" folder sits in the path, e.g. files/BriraRa/user/ versus
     * files/user/. init reads rootPath once, so this must run first.
     */
    public static void initPath(Context context) {
        mcontext = context;
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            // 存在应用自己的目录里，其他应用读不到（不放在sdcard上）
            File appRoot = context.getApplicationContext().getFilesDir();
            File pgsgCenterRoot = new File(appRoot, "BriraRa");
            File userRoot = new File(pgsgCenterRoot, "user");
            rootPath = userRoot.getAbsolutePath() + "/";
        } else {
            File rootFile = context.getApplicationContext().getFilesDir();
            File userRoot = new File(rootFile, "user");
            rootPath = userRoot.getAbsolutePath() + "/";
        }
    }

    /**
     * Runs only from the helper's onCreate, when the database file is new. Flag columns default to
     * the text false, and timestamps default to the local time as text. The range filters in
     * validationAmount compare these stored texts.
     */
    public static void createTable(SQLiteDatabase db) {
        //用户表
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ( " + ID + " integer primary key default 1, "

                + USER_NAME + " TEXT default admin, "
                + USER_ACCOUNT + " TEXT default 0, "
                + LAST_USER_NAME + " TEXT default admin, "
                + LAST_USER_PASSWORD + " TEXT default null, "
                + USER_TOKEN + " TEXT,  "
                + IS_NEWDEVICE + " TEXT, "
                + PROPS_VERSION + " TEXT default 0, "
                + USER_GOLD + " integer default 0, "

                + UPDATE_TIME + " DATETIME " + "DEFAULT" + " (datetime(CURRENT_TIMESTAMP,'localtime')) , "
                + UPLOAD_TIME + " DATETIME "
                + "); ");

        // 道具表
        db.execSQL("CREATE TABLE " + TABLE_PROPS_NAME + " ( " + PROPS_ORDER_ID + " text primary key not null, "
                +PROPS_USER_ACCOUNT + " TEXT default 0, "
                + PROPS_MARK + " text not null, "
                + PROPS_NAME + " text , "
                + PROPS_TYPE + " text , "
                + PROPS_COUNT + " integer , "
                + PROPS_PRICE + " real , "
                + PROPS_STATUS + " integer default 0, "
                + PROPS_PAYMENT_ID + " text , "
                + PROPS_DES + "  text default null, "
                + PROPS_ICON + "  text default null, "
                + PROPS_IS_UPNET + "  text default false, "
                + PROPS_IS_DAYFULL + "  text default false, "
                + PROPS_IS_COMSUMERABLE + "  text default null, "
                + PROPS_TIMESTAMP + "  DATETIME DEFAULT" + " (datetime(CURRENT_TIMESTAMP,'localtime'))  "
                + " ); ");

    }

    /**
     * 插入缓存数据
     *
     * @param map
     * @return
     */
    public static synchronized long insert(HashMap<String, String> map) {
        // Only non-null map entries are copied, so a key left out keeps its current column value
        // on update or takes the column default on insert.
        ContentValues cv = new ContentValues();
        if (map.get(USER_NAME) != null) {
            cv.put(USER_NAME, map.get(USER_NAME));
        }
        if (map.get(USER_TOKEN) != null) {
            cv.put(USER_TOKEN, map.get(USER_TOKEN));
        }
        if (map.get(IS_NEWDEVICE) != null) {
            cv.put(IS_NEWDEVICE, map.get(IS_NEWDEVICE));
        }
        if (map.get(PROPS_VERSION) != null) {
            cv.put(PROPS_VERSION, map.get(PROPS_VERSION));
        }
        if (map.get(USER_GOLD) != null) {
            cv.put(USER_GOLD, map.get(USER_GOLD));
        }
        if (map.get(LAST_USER_NAME) != null) {
            cv.put(LAST_USER_NAME, map.get(LAST_USER_NAME));
        }
        if (map.get(LAST_USER_PASSWORD) != null) {
            cv.put(LAST_USER_PASSWORD, map.get(LAST_USER_PASSWORD));
        }
        if (map.get(USER_ACCOUNT) != null) {
            cv.put(USER_ACCOUNT, map.get(USER_ACCOUNT));
        }
        if (map.get(UPDATE_TIME) != null) {
            cv.put(UPDATE_TIME, map.get(UPDATE_TIME));
        }

        // Stays -1 if an exception escapes before update or insert returns.
        long result = -1;
        try {
            synchronized (LOCK_CACHEDB) {
                SQLiteDatabase db = getWriteableDatabase();
                // update returns the number of rows changed. On a fresh table it returns 0, the
                // insert below runs, and id defaults to 1, giving row 1. Later calls return 1 and
                // skip the insert.
                result = db.update(TABLE_NAME, cv, ID + "=?", new String[]{String.valueOf("1")});
                Log.e(TAG, "update  result = " + result);

                if (result != 1L) {
                    result = db.insert(TABLE_NAME, null, cv);
                    Log.e(TAG, "inster  result = " + result);
                }
            }
        } catch (Exception e) {
            // Failures are only logged, and the caller sees whatever result held at that point.
            Log.i("cxs", "插入失败 =" + e);
        }
        return result;
    }

    /**
     * 道具插入
     *
     * @param p
     * @return
     */
    public static synchronized long insertProp(Prop p) {
        // No timestamp is put, so the column default of the current local time applies. Order id
        // is the primary key, so inserting an existing id makes insert return -1 instead of
        // replacing the row.
        ContentValues cv = new ContentValues();
        cv.put(PROPS_ORDER_ID, p.getOrderId());
        cv.put(PROPS_MARK, p.getMark());
        cv.put(PROPS_USER_ACCOUNT,p.getUserid());
        cv.put(PROPS_NAME, p.getName());
        cv.put(PROPS_TYPE, p.getType());
        cv.put(PROPS_COUNT, p.getCount());
        cv.put(PROPS_PRICE, p.getPrice());
        cv.put(PROPS_STATUS, p.getStatus());
        cv.put(PROPS_DES, p.getDes());
        cv.put(PROPS_PAYMENT_ID, p.getPaymentId());
        cv.put(PROPS_ICON, p.getIcon());
        cv.put(PROPS_IS_UPNET, p.getUpnet());
        cv.put(PROPS_IS_DAYFULL, p.get_dayfull());
        cv.put(PROPS_IS_COMSUMERABLE, p.getComsumerable());
        Log.i(TAG, "prop = " + p.toString());
        Log.i(TAG, "cv =" + cv);
        long result = -1;
        try {
            synchronized (LOCK_CACHEDB) {
                SQLiteDatabase db = getWriteableDatabase();
                result = db.insert(TABLE_PROPS_NAME, null, cv);
                Log.d(TAG, "道具插入成功 p =" + p.toString());
            }
        } catch (Exception e) {
            Log.e("cxs", "道具插入失败 p =" + p.toString(), e);
        }
        return result;
    }

    /**
     * 道具插入
     *
     * @param list
     */
    public static synchronized void insertProp(List<Prop> list) {
        // Rows are inserted one by one without a transaction. A duplicate order id gives -1 for
        // that row only, and the loop goes on with the next prop.
        long result = -1;

        try {
            synchronized (LOCK_CACHEDB) {
                SQLiteDatabase db = getWriteableDatabase();
                int index = 0;
                for (Prop p : list) {
                    ContentValues cv = new ContentValues();
                    cv.put(PROPS_ORDER_ID, p.getOrderId());
                    cv.put(PROPS_MARK, p.getMark());
                    cv.put(PROPS_USER_ACCOUNT,p.getUserid());
                    cv.put(PROPS_NAME, p.getName());
                    cv.put(PROPS_TYPE, p.getType());
                    cv.put(PROPS_COUNT, p.getCount());
                    cv.put(PROPS_PRICE, p.getPrice());
                    cv.put(PROPS_STATUS, p.getStatus());
                    cv.put(PROPS_DES, p.getDes());
                    cv.put(PROPS_IS_COMSUMERABLE, p.getComsumerable());
                    cv.put(PROPS_PAYMENT_ID, p.getPaymentId());
                    cv.put(PROPS_IS_UPNET, p.getUpnet());
                    cv.put(PROPS_IS_DAYFULL, p.get_dayfull());
                    // A prop that carries its own time keeps it; otherwise the column default
                    // stamps the insert moment.
                    if (p.getTime() != null) {
                        cv.put(PROPS_TIMESTAMP, p.getTime());
                    }
                    result = db.insert(TABLE_PROPS_NAME, null, cv);
                    Log.i(TAG, index + " prop = " + p.toString() + " result = " + result);
                    index ++;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "道具插入失败 prop list =" + list.toString(), e);
        }

    }

    /**
     * 道具删除
     *
     * @return
     */
    public static int deleteProps() {
        // Clears the whole props table and returns the number of rows removed.
        SQLiteDatabase db = getReadableDatabase();
        return db.delete(TABLE_PROPS_NAME, null, null);
    }

    /**
     * 单个道具删除
     *
     * @return
     */
    public static int deleteProp(String orderId) {
        // Returns 0 when no row has this order id.
        SQLiteDatabase db = getReadableDatabase();
        String[] whereArgs = {  orderId  };
        return db.delete(TABLE_PROPS_NAME, PROPS_ORDER_ID + "=?", whereArgs);
    }

    /**
     * @param orderId
     * @return
     */
    public static Prop queryProp(String orderId) {
        // Order id is the primary key, so at most one row matches. The loop breaks after the first
        // row, and the method returns null when nothing matches.
        SQLiteDatabase dbread = getReadableDatabase();
        Cursor cursor = dbread.query(TABLE_PROPS_NAME, null, PROPS_ORDER_ID + "=?", new String[]{String.valueOf(orderId)}, null, null, null);
        Prop p = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                p = Prop.createProp(cursor);
                break;
            }
        }
        cursor.close();
        return p;
    }

    /**
     * @param mark
     * @return
     */
    public static Prop queryPropWithId(String mark) {
        SQLiteDatabase dbread = getReadableDatabase();
        // Mark is not unique, so this returns the first matching row in cursor order, or null.
        Cursor cursor = dbread.query(TABLE_PROPS_NAME, null, PROPS_MARK + "=?", new String[]{String.valueOf(mark)}, null, null, null);
        Prop p = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                p = Prop.createProp(cursor);
                break;
            }
        }
        cursor.close();
        return p;
    }

    /**
     * 查询道具库 按照插入时间降序方式
     *
     * @param
     * @return
     */
    public static List<Prop> queryPropsList() {
        // No ORDER BY is given. Adding each row at index 0 reverses the order the cursor yields,
        // e.g. rows A, B, C become the list C, B, A.
        SQLiteDatabase dbread = getReadableDatabase();
        Cursor cursor = dbread.query(TABLE_PROPS_NAME, null, null, null, null, null, null);
        List<Prop> list = new ArrayList<>();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                list.add(0,Prop.createProp(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
    }

    public static List<Prop> queryPropsListOffset(int page) {
        SQLiteDatabase dbread = getReadableDatabase();
        // Turns a page number into a row offset for the "offset,count" limit clause, e.g. page 2
        // becomes "20,10": skip 20 rows and take 10. Each page is then reversed within itself.
        page = page * 10;
        Cursor cursor = dbread.query(TABLE_PROPS_NAME, null, null, null, null, null, null, page + "," + 10);
        List<Prop> list = new ArrayList<>();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                list.add(0,Prop.createProp(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
    }

    /**
     * 查询道具库中未使用的道具 按照插入时间降序方式
     *
     * @param
     * @return
     */
    public static List<Prop> queryMallOncuessProps() {
        // Status 0 marks an unused prop; used rows are left out. The result comes back in reverse
        // cursor order.
        SQLiteDatabase dbread = getReadableDatabase();
        String where = PROPS_STATUS + " = 0";
        Cursor cursor = dbread.query(TABLE_PROPS_NAME, null, where, null, null, null,null);
        List<Prop> list = new ArrayList<>();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                list.add(0,Prop.createProp(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
    }

    /**
     * 校验自 time 起的消费是否达到限额 达到则记录状态并标记相关道具
     */
    public static boolean validationAmount(String time) {
        // The preference key is the time string itself, so once a window is recorded as "true" the
        // sum is skipped for that same string.
        if(getValidationState(time).equals("true"))
            return true;

        float allprice = 0;
        SQLiteDatabase dbread = getReadableDatabase();

        // Selects unused rows not yet flagged as day-full whose timestamp is at or after time and
        // before the value from getNextDay. Both bounds are compared against the stored timestamp
        // text.
        String where = PROPS_TIMESTAMP + "<? "
                + "and " + PROPS_TIMESTAMP + ">=? "
                + "and " + PROPS_STATUS + " = 0 "
                + "and " + PROPS_IS_DAYFULL + " =  'false' ";
        // Argument order follows the placeholders: the upper bound first, then the start time.
        String[] whereArgs = {String.valueOf(DataFileManager.getNextDay("1")), String.valueOf(time)};

        Cursor cursor = dbread.query(TABLE_PROPS_NAME, null, where, whereArgs, null, null, null);
        Log.e("cxs", "cursor.getCount()=" + cursor.getCount());

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // The cursor moves on before the price is parsed, so the early return below leaves
                // the loop with the cursor already advanced.
                String price = cursor.getString(cursor.getColumnIndex(PROPS_PRICE));
                cursor.moveToNext();
                // 价格列为 real 类型，按浮点数解析
                allprice += Float.valueOf(price);
                // Stops at the first row where the total reaches the limit. For example, prices
                // 15000 then 6000 give 21000 ≥ 20000, so the method returns true after the second
                // row.
                if (allprice >= VALIDATION_AMOUNT_LIMIT) {
                    // The state is saved before the rows are flagged. updateAllValidationProp then
                    // runs its own query and flags every row in the window, not only the rows
                    // summed so far.
                    setValidationState(time, "true");
                    cursor.close();
                    updateAllValidationProp(time);
                    return true;
                }
            }
        }
        // A total below the limit returns false and writes nothing.
        cursor.close();
        return false;
    }


    /**
     * Uses the same filter and arguments as validationAmount, so it flags the same set of rows.
     * Flagged rows then drop out of later sums because the filter requires day-full to be 'false'.
     */
    public static synchronized void updateAllValidationProp(String time) {
        SQLiteDatabase dbread = getReadableDatabase();

        String where = PROPS_TIMESTAMP + "<? "
                + "and " + PROPS_TIMESTAMP + ">=? "
                + "and " + PROPS_STATUS + " = 0 "
                + "and " + PROPS_IS_DAYFULL + " = 'false' ";
        String[] whereArgs = {String.valueOf(DataFileManager.getNextDay("1")), String.valueOf(time)};

        Cursor cursor = dbread.query(TABLE_PROPS_NAME, null, where, whereArgs, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Prop prop = Prop.createProp(cursor);
                updateValidationProp(prop);
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * Sets only the day-full flag, matching the row by order id; other columns stay as they are.
     */
    public static synchronized void updateValidationProp(Prop prop) {
        ContentValues cv = new ContentValues();
        cv.put(PROPS_IS_DAYFULL, "true");
        SQLiteDatabase db = getWriteableDatabase();
        db.update(TABLE_PROPS_NAME, cv, PROPS_ORDER_ID + " = ?", new String[]{prop.getOrderId()});

    }

    /**
     * Reads from the private preferences file "ValidationState". A key never written reads as
     * "false".
     */
    public static String getValidationState(String key) {
        SharedPreferences ShotscreenState = mcontext.getSharedPreferences("ValidationState", 0);//取出数据
        String state = ShotscreenState.getString(key, "false");
        return state;
    }

    /**
     * commit writes synchronously before returning, so an immediate getValidationState sees the
     * new value.
     */
    public static void setValidationState(String key, String isfull) {
        SharedPreferences ShotscreenState = mcontext.getSharedPreferences("ValidationState", 0);
        ShotscreenState.edit().putString(key, isfull).commit();

    }

    /**
     * 校验当前有没有需要用户手动兑换使用的道具
     */
    public static boolean isHaveRealProps() {
        // Returns true at the first row of type 'real' whose status is 0. The cursor is closed on
        // every return path.
        SQLiteDatabase dbread = getReadableDatabase();
        String where = PROPS_TYPE + " = 'real'";

        Cursor cursor = dbread.query(TABLE_PROPS_NAME, null, where, null, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Prop prop = Prop.createProp(cursor);
                if (prop.getStatus() == 0) {
                    cursor.close();
                    return true;
                }
                cursor.moveToNext();
            }
            cursor.close();
            return false;
        } else {
            cursor.close();
            return false;
        }

    }

    /**
     * 查询道具库 没有上传到api接口 的 道具
     */
    public static List<Prop> queryNotuploadProps() {
        // Rows not yet marked as uploaded, in reverse cursor order. updateUploadProp takes them
        // out of this set.
        SQLiteDatabase dbread = getReadableDatabase();
        String where = PROPS_IS_UPNET + " = 'false'";
        Cursor cursor = dbread.query(TABLE_PROPS_NAME, null, where, null, null, null, null);
        List<Prop> list = new ArrayList<>();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                list.add(0,Prop.createProp(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
    }

    /**
     * 查询道具库 没有使用 和 不可复用 的道具
     */
    public static boolean queryNotuseProps(String mark) {
        // True when at least one row has this mark and is both non-consumerable ('false') and
        // unused (status 0). Only the row count is checked, and no row is read.
        SQLiteDatabase dbread = getReadableDatabase();
        String where = PROPS_IS_COMSUMERABLE + " = 'false'" + "and " +
                PROPS_MARK + "=? " +
                "and " + PROPS_STATUS + " = 0 ";
        Cursor cursor = dbread.query(TABLE_PROPS_NAME, null, where, new String[]{String.valueOf(mark)}, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }

    /**
     * 修改已经上传 的商品信息
     */
    public static void updateUploadProp(List<Prop> list) {
        // Each prop gets its own update call, and no transaction wraps the loop.
        for (Prop p:list){
            updateUploadProp(p);
        }
    }
    /**
     * 修改已经上传 的商品信息
     */
    public static synchronized void updateUploadProp(Prop prop) {
        // Sets only the upload flag to 'true', matched by order id.
        ContentValues cv = new ContentValues();
        cv.put(PROPS_IS_UPNET, "true");
        SQLiteDatabase db = getWriteableDatabase();
        db.update(TABLE_PROPS_NAME, cv, PROPS_ORDER_ID + " = ?", new String[]{prop.getOrderId()});
    }

    /**
     * 修改道具使用状态
     */
    public static synchronized void updatePropStatus(Prop prop) {
        // Copies only the prop's status into the row with its order id; other fields in the object
        // are ignored.
        ContentValues cv = new ContentValues();
        cv.put(PROPS_STATUS, prop.getStatus());
        SQLiteDatabase db = getWriteableDatabase();
        db.update(TABLE_PROPS_NAME, cv, PROPS_ORDER_ID + " = ?", new String[]{prop.getOrderId()});
    }

    /**
     * Every column is read with getString, so integer and real columns come back as their text
     * form.
     */
    private static HashMap<String, String> getMapPropsFromCursor(Cursor cursor) {
        HashMap<String, String> map = new HashMap<>();
        map.put(PROPS_MARK, cursor.getString(cursor.getColumnIndex(PROPS_MARK)));
        map.put(PROPS_USER_ACCOUNT, cursor.getString(cursor.getColumnIndex(PROPS_USER_ACCOUNT)));
        map.put(PROPS_NAME, cursor.getString(cursor.getColumnIndex(PROPS_NAME)));
        map.put(PROPS_ORDER_ID, cursor.getString(cursor.getColumnIndex(PROPS_ORDER_ID)));
        map.put(PROPS_PRICE, cursor.getString(cursor.getColumnIndex(PROPS_PRICE)));
        map.put(PROPS_TIMESTAMP, cursor.getString(cursor.getColumnIndex(PROPS_TIMESTAMP)));
        map.put(PROPS_STATUS, cursor.getString(cursor.getColumnIndex(PROPS_STATUS)));
        map.put(PROPS_TYPE, cursor.getString(cursor.getColumnIndex(PROPS_TYPE)));
        map.put(PROPS_COUNT, cursor.getString(cursor.getColumnIndex(PROPS_COUNT)));
        map.put(PROPS_PAYMENT_ID, cursor.getString(cursor.getColumnIndex(PROPS_PAYMENT_ID)));
        map.put(PROPS_DES, cursor.getString(cursor.getColumnIndex(PROPS_DES)));
        map.put(PROPS_IS_COMSUMERABLE, cursor.getString(cursor.getColumnIndex(PROPS_IS_COMSUMERABLE)));
        map.put(PROPS_ICON, cursor.getString(cursor.getColumnIndex(PROPS_ICON)));
        map.put(PROPS_IS_UPNET, cursor.getString(cursor.getColumnIndex(PROPS_IS_UPNET)));
        map.put(PROPS_IS_DAYFULL, cursor.getString(cursor.getColumnIndex(PROPS_IS_DAYFULL)));
        return map;
    }

    /**
     * 查询
     *
     * @return
     */
    public static HashMap<String, String> query() {
        // Returns five user columns from row 1, or null when the row does not exist yet. Gold and
        // the times are not included.
        SQLiteDatabase dbread = getReadableDatabase();
        Cursor cursor = dbread.query(TABLE_NAME, null, ID + "=?", new String[]{String.valueOf("1")}, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            HashMap<String, String> map = new HashMap<>();

            map.put(USER_NAME, cursor.getString(cursor.getColumnIndex(USER_NAME)));
            map.put(USER_ACCOUNT, cursor.getString(cursor.getColumnIndex(USER_ACCOUNT)));
            map.put(USER_TOKEN, cursor.getString(cursor.getColumnIndex(USER_TOKEN)));
            map.put(IS_NEWDEVICE, cursor.getString(cursor.getColumnIndex(IS_NEWDEVICE)));
            map.put(PROPS_VERSION, cursor.getString(cursor.getColumnIndex(PROPS_VERSION)));

            cursor.close();
            return map;
        }
        cursor.close();
        return null;
    }

    /**
     * 查询 道具表版本号
     *
     * @return
     */
    public static String query_props_version() {
        // No filter is used, but the user table only ever holds row 1, so the first row is that
        // row.
        SQLiteDatabase dbread = getReadableDatabase();
        Cursor cursor = dbread.query(TABLE_NAME, null, null, null, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            String version = cursor.getString(cursor.getColumnIndex(PROPS_VERSION));

            cursor.close();
            return version;
        }
        cursor.close();
        return null;
    }

    /**
     * 查询当前gold值
     *
     * @return gold 数量
     */
    public static int queryGold() {
        // Returns 0 both when row 1 is missing and when gold keeps its column default, so a caller
        // cannot tell these cases apart.
        SQLiteDatabase dbread = getReadableDatabase();
        Cursor cursor = dbread.query(TABLE_NAME, null, ID + "=?", new String[]{String.valueOf("1")}, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int gold = cursor.getInt(cursor.getColumnIndex(USER_GOLD));
            cursor.close();
            return gold;
        }
        cursor.close();
        return 0;
    }

    /**
     * 查询最新的登录用户Name
     *
     * @return
     */
    public static String queryLastUserName() {
        // Returns null when row 1 does not exist yet.
        SQLiteDatabase dbread = getReadableDatabase();
        Cursor cursor = dbread.query(TABLE_NAME, null, ID + "=?", new String[]{String.valueOf("1")}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String id = cursor.getString(cursor.getColumnIndex(LAST_USER_NAME));
            cursor.close();
            return id;
        }
        cursor.close();
        return null;
    }

    /**
     * 查询最新的登录用户PassWord
     *
     * @return
     */
    public static String queryLastUserPassWord() {
        // Returns the stored column value as text, or null when row 1 is missing.
        SQLiteDatabase dbread = getReadableDatabase();
        Cursor cursor = dbread.query(TABLE_NAME, null, ID + "=?", new String[]{String.valueOf("1")}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String id = cursor.getString(cursor.getColumnIndex(LAST_USER_PASSWORD));
            cursor.close();
            return id;
        }
        cursor.close();
        return null;
    }

    /**
     * 查询当前登录用户Name
     *
     * @return
     */
    public static String queryUserName() {
        // Returns null when row 1 is missing.
        SQLiteDatabase dbread = getReadableDatabase();
        Cursor cursor = dbread.query(TABLE_NAME, null, ID + "=?", new String[]{String.valueOf("1")}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String id = cursor.getString(cursor.getColumnIndex(USER_NAME));
            cursor.close();
            return id;
        }
        cursor.close();
        return null;
    }

    /**
     * 查询当前登录用户Account
     *
     * @return
     */
    public static String queryUserAccount() {
        // Returns null when row 1 is missing.
        SQLiteDatabase dbread = getReadableDatabase();
        Cursor cursor = dbread.query(TABLE_NAME, null, ID + "=?", new String[]{String.valueOf("1")}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String id = cursor.getString(cursor.getColumnIndex(USER_ACCOUNT));
            cursor.close();
            return id;
        }
        cursor.close();
        return null;
    }

    /**
     * 查询当前用户UpdateTime
     *
     * @return 最后一次更新金币的时间戳
     */
    public static String queryUpdateTime() {
        // This column is written by insert from the map and by updateGoldAndTime. The method
        // returns null when row 1 is missing.
        SQLiteDatabase dbread = getReadableDatabase();
        Cursor cursor = dbread.query(TABLE_NAME, null, ID + "=?", new String[]{String.valueOf("1")}, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String id = cursor.getString(cursor.getColumnIndex(UPDATE_TIME));
            cursor.close();
            return id;
        }
        cursor.close();
        return null;
    }

    /**
     * 本地更新金币结算时间
     *
     * @param gold
     * @return
     */
    public static long updateGoldAndTime(int gold) {
        // Uses the same update-then-insert pattern as insert, so the result is 1 when row 1
        // existed, or else the new row id. The update time comes from
        // DataFileManager.getFormatTimeString.
        SQLiteDatabase db = getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(USER_GOLD, gold);
        cv.put(UPDATE_TIME, DataFileManager.getFormatTimeString());

        long result = 0;
        result = db.update(TABLE_NAME, cv, ID + "=?", new String[]{String.valueOf("1")});
        Log.e(TAG, "localUpdataGold update gold = " + gold + "result = " + result);
        if (result != 1L) {
            result = db.insert(TABLE_NAME, null, cv);
            Log.e(TAG, "localUpdataGold inster gold = " + gold + " result = " + result);
        }
        return result;
    }

    /**
     * 更新金币及上传时间
     *
     * @param gold
     * @param time
     * @return
     */
    public static long updateUploadTime(int gold, String time) {
        // Same update-then-insert pattern as updateGoldAndTime, but the time is the caller's
        // string and goes to the upload column.
        SQLiteDatabase db = getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(USER_GOLD, gold);
        cv.put(UPLOAD_TIME, time);
        long result = 0;
        result = db.update(TABLE_NAME, cv, ID + "=?", new String[]{String.valueOf("1")});
        Log.e(TAG, "serverUpdataGold  gold = " + gold + " result = " + result);
        if (result != 1L) {
            result = db.insert(TABLE_NAME, null, cv);
            Log.e(TAG, "serverUpdataGold inster userinfo result = " + result);

        }
        return result;
    }

    /**
     * 删除用户表数据
     *
     * @param id
     */
    public static void delete(String id) {
        // The id only gates the call: null or empty returns at once. Any other value runs a delete
        // with no where clause, which removes every user row.
        if (id == null || "".equals(id)) {
            return;
        }
        synchronized (LOCK_CACHEDB) {
            SQLiteDatabase db = getWriteableDatabase();
            db.delete(TABLE_NAME, null, null);
        }
    }

    /**
     * 道具删除
     */
    public static void deleteAll_Props() {
        // Clears the props table like deleteProps, but under the lock and without returning a
        // count.
        synchronized (LOCK_CACHEDB) {
            SQLiteDatabase db = getReadableDatabase();
            db.delete(TABLE_PROPS_NAME, null, null);
        }
    }

    /**
     * Both accessors assume init has run and throw a NullPointerException otherwise.
     */
    public static SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = cachesDBHelper.getReadableDatabase();
        return db;
    }

    public static SQLiteDatabase getWriteableDatabase() {
        SQLiteDatabase db = cachesDBHelper.getWritableDatabase();
        return db;
    }

    /**
     * 关闭DB
     */
    public static void closeDB() {
        // Exceptions from close are swallowed, and the helper is kept, so a later get call on it
        // opens the database again.
        synchronized (LOCK_CACHEDB) {
            if (cachesDBHelper != null) {
                try {
                    cachesDBHelper.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Version 1: onCreate builds both tables in a new file. onUpgrade does nothing, so raising the
     * version would leave existing tables unchanged.
     */
    private static class CachesDBHelper extends SQLiteOpenHelper {

        private static final int version = 1;

        public CachesDBHelper(Context context, String path) {
            super(context, path, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

    /**
     * Only the first call builds the helper, and later calls with another context are ignored.
     * Above API level 7 the name is rootPath plus the file name, so initPath must run first.
     * Otherwise the bare name goes to the default database location.
     */
    public static void init(Context context) {
        if (cachesDBHelper == null) {
            if (Build.VERSION.SDK_INT > 7) {
                cachesDBHelper = new CachesDBHelper(context, rootPath + CACHE_DB_FILE_NAME);
            } else {
                cachesDBHelper = new CachesDBHelper(context, CACHE_DB_FILE_NAME);
            }
        }
    }
}
