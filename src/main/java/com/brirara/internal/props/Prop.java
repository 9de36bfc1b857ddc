/*
 * A purchased-item record stored as one row of a UserDB table. createProp copies the cursor's
 * current row into a new Prop, finding each column by its UserDB constant. The rest are plain
 * accessors and a toString that lists every field. Flags such as upnet and dayfull are kept as the
 * text "true" or "false" rather than as booleans.
 */
package com.brirara.internal.props;

import android.database.Cursor;

import com.brirara.internal.db.UserDB;

/**
 * 道具：一次购买的记录，对应 UserDB 道具表的一行
 */
public class Prop {
    private String orderId;
    private String mark;
    private String userid;
    private String name;
    private String type;
    private int count;
    /**
     * Kept as a float, so fractional prices carry float rounding; for example, 0.1f is not exactly
     * 0.1.
     */
    private float price;
    /** 0 未使用，1 已使用 */
    private int status;
    private String des;
    private String paymentId;
    private String icon;
    /** "true" 已上传 */
    private String upnet = "false";
    /** "true" 当日消费已达上限 */
    private String dayfull = "false";
    private String comsumerable;
    /**
     * Copied as text from the PROPS_TIMESTAMP column, with no parsing.
     */
    private String time;

    /**
     * The cursor must already sit on a row, and its query must include every column read here,
     * because each index comes from getColumnIndex by name. Each call builds a new Prop and leaves
     * the cursor's position unchanged.
     */
    public static Prop createProp(Cursor cursor) {
        Prop p = new Prop();
        p.orderId = cursor.getString(cursor.getColumnIndex(UserDB.PROPS_ORDER_ID));
        p.mark = cursor.getString(cursor.getColumnIndex(UserDB.PROPS_MARK));
        p.userid = cursor.getString(cursor.getColumnIndex(UserDB.PROPS_USER_ACCOUNT));
        p.name = cursor.getString(cursor.getColumnIndex(UserDB.PROPS_NAME));
        p.type = cursor.getString(cursor.getColumnIndex(UserDB.PROPS_TYPE));
        // count and status are read with getInt and price with getFloat; every other column is
        // read as a string.
        p.count = cursor.getInt(cursor.getColumnIndex(UserDB.PROPS_COUNT));
        p.price = cursor.getFloat(cursor.getColumnIndex(UserDB.PROPS_PRICE));
        p.status = cursor.getInt(cursor.getColumnIndex(UserDB.PROPS_STATUS));
        p.des = cursor.getString(cursor.getColumnIndex(UserDB.PROPS_DES));
        p.paymentId = cursor.getString(cursor.getColumnIndex(UserDB.PROPS_PAYMENT_ID));
        p.icon = cursor.getString(cursor.getColumnIndex(UserDB.PROPS_ICON));
        p.upnet = cursor.getString(cursor.getColumnIndex(UserDB.PROPS_IS_UPNET));
        p.dayfull = cursor.getString(cursor.getColumnIndex(UserDB.PROPS_IS_DAYFULL));
        p.comsumerable = cursor.getString(cursor.getColumnIndex(UserDB.PROPS_IS_COMSUMERABLE));
        p.time = cursor.getString(cursor.getColumnIndex(UserDB.PROPS_TIMESTAMP));
        return p;
    }

    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public String getMark() { return mark; }
    public void setMark(String mark) { this.mark = mark; }
    public String getUserid() { return userid; }
    public void setUserid(String userid) { this.userid = userid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public float getPrice() { return price; }
    public void setPrice(float price) { this.price = price; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public String getDes() { return des; }
    public void setDes(String des) { this.des = des; }
    public String getPaymentId() { return paymentId; }
    public void setPaymentId(String paymentId) { this.paymentId = paymentId; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public String getUpnet() { return upnet; }
    public void setUpnet(String upnet) { this.upnet = upnet; }
    /**
     * The dayfull accessors are named get_dayfull and set_dayfull, unlike the other getters and
     * setters.
     */
    public String get_dayfull() { return dayfull; }
    public void set_dayfull(String dayfull) { this.dayfull = dayfull; }
    public String getComsumerable() { return comsumerable; }
    public void setComsumerable(String comsumerable) { this.comsumerable = comsumerable; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }

    @Override
    public String toString() {
        // Concatenation prints null fields as "null", so every field name always appears in the
        // output.
        return "Prop{orderId=" + orderId + ", mark=" + mark + ", userid=" + userid + ", name=" + name
                + ", type=" + type + ", count=" + count + ", price=" + price + ", status=" + status
                + ", des=" + des + ", paymentId=" + paymentId + ", icon=" + icon + ", upnet=" + upnet
                + ", dayfull=" + dayfull + ", comsumerable=" + comsumerable + ", time=" + time + "}";
    }
}
