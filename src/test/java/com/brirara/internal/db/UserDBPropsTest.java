/*
 * Checks the prop table in UserDB directly: a prop written and read back unchanged, listing order,
 * the upload flag and deletes, and which props count towards the daily amount limit. prop fills
 * every field so a round trip can be compared whole through toString.
 */
package com.brirara.internal.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.brirara.SdkTestCase;
import com.brirara.actionCollection.DataFileManager;
import com.brirara.internal.props.Prop;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UserDBPropsTest extends SdkTestCase {

    static Prop prop(String order, float price, int status, String time) {
        Prop p = new Prop();
        p.setOrderId(order);
        p.setMark("m-" + order);
        p.setUserid("u1");
        p.setName("关卡礼包");
        p.setType("real");
        p.setCount(3);
        p.setPrice(price);
        p.setStatus(status);
        p.setDes("解锁全部关卡");
        p.setPaymentId("002");
        p.setIcon("/icons/pack.png");
        p.setComsumerable("false");
        p.setTime(time);
        return p;
    }

    @Test
    public void aPropComesBackFromTheTableAsItWent() {
        // Inserted with no time, the row comes back with one filled in, so the expected prop is
        // built with that time.
        UserDB.insertProp(prop("a", 6.5f, 0, null));
        Prop back = UserDB.queryProp("a");
        assertEquals(prop("a", 6.5f, 0, back.getTime()).toString(), back.toString());
        assertNotNull(back.getTime());

        // The list form of insertProp keeps the given time and status.
        UserDB.insertProp(Arrays.asList(prop("b", 1f, 1, "2020-05-06 07:08:09")));
        assertEquals("2020-05-06 07:08:09", UserDB.queryProp("b").getTime());
        assertEquals(1, UserDB.queryProp("b").getStatus());
        assertNull(UserDB.queryProp("missing"));
    }

    @Test
    public void listsAreNewestFirstAndUploadedOnesLeaveThePendingList() {
        UserDB.insertProp(prop("a", 1f, 0, null));
        UserDB.insertProp(prop("b", 1f, 0, null));
        UserDB.insertProp(prop("c", 1f, 0, null));
        List<Prop> all = UserDB.queryPropsList();
        // Newest first: c, inserted last, heads the list.
        assertEquals("c", all.get(0).getOrderId());
        assertEquals(3, all.size());

        // Marking a and c uploaded leaves b as the only pending prop and sets their upnet to
        // "true".
        UserDB.updateUploadProp(Arrays.asList(all.get(0), all.get(2)));
        List<Prop> pending = UserDB.queryNotuploadProps();
        assertEquals(1, pending.size());
        assertEquals("b", pending.get(0).getOrderId());
        assertEquals("true", UserDB.queryProp("c").getUpnet());

        UserDB.deleteProp("b");
        assertEquals(2, UserDB.queryPropsList().size());
        UserDB.deleteProps();
        assertEquals(0, UserDB.queryPropsList().size());
    }

    @Test
    public void usedPropsAndOtherDaysDoNotCountTowardsTheLimit() {
        String today = DataFileManager.getFormatTimeOndayString();
        // Four props: one worth 20000 used today, unused ones worth 20000 yesterday and tomorrow,
        // and one unused today worth 19999, just under the limit.
        UserDB.insertProp(Arrays.asList(
                prop("used", 20000f, 1, today + " 10:00:00"),
                prop("yesterday", 20000f, 0, DataFileManager.getNextDay("-1") + " 23:59:59"),
                prop("tomorrow", 20000f, 0, DataFileManager.getNextDay("1") + " 00:00:00"),
                prop("today", 19999f, 0, today + " 00:00:00")));
        // Only today's unused props count, which leaves 19999, below 20000, so the limit is not
        // reached and the day state reads "false".
        assertFalse(UserDB.validationAmount(today));
        assertEquals("false", UserDB.getValidationState(today));
    }
}
