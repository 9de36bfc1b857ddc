/*
 * Drives the store and prop paths end to end against the test server and the local UserDB: store
 * lists read from the offline package file, purchases stored and uploaded, use marking, sync in
 * both directions, record paging, offline and logged-out messages, package fetch at login and the
 * daily amount limit. Heard keeps the one callback result, and await polls until that result is
 * set, so each asynchronous call is started first and awaited afterwards. Some checks read got
 * straight away instead, which expects that call to answer on the calling thread. Tests that
 * change shared static state, such as the prop listener or the server's package version, put it
 * back in finally.
 */
package com.brirara.api.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.brirara.SdkTestCase;
import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.control.BaseCallback;
import com.brirara.internal.control.PropsControl;
import com.brirara.internal.db.UserDB;
import com.brirara.internal.props.Prop;
import com.brirara.internal.ui.NewIntroFlow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PropsHelperTest extends SdkTestCase {

    /** What a callback heard: the success model, or "failed:" and the message. */
    static class Heard implements BaseCallback {
        /**
         * Null until a callback fires, which is the signal await polls for; an onSuccess(null)
         * would leave it null and await would keep waiting.
         */
        Object got;

        public void onSuccess(Object o) {
            got = o;
        }

        public void onFailed(Status s, String msg) {
            got = "failed:" + msg;
        }
    }

    /**
     * Blocks through waitFor until either callback has set got, and returns the same Heard so
     * calls can chain, as in await(getPropList()).got.
     */
    static Heard await(Heard h) throws Exception {
        waitFor(() -> h.got != null);
        return h;
    }

    /**
     * Builds an unused prop with a fixed name, type, count and payment id; only order id, mark and
     * price vary, and each test passes its own order id because props are looked up again by it.
     */
    static Prop prop(String order, String mark, float price) {
        Prop p = new Prop();
        p.setOrderId(order);
        p.setMark(mark);
        p.setName("体力药水");
        p.setType("real");
        p.setCount(1);
        p.setPrice(price);
        p.setPaymentId("001");
        return p;
    }

    /**
     * Fetches the props the server holds for the logged-in user and this game; tests poll it
     * because uploads finish in the background.
     */
    static List<Map<String, String>> serverProps() {
        return server.props(BriraRaInternal.getInstance().getUserID(), GAME_ID);
    }

    /**
     * Copies the store.json template into UserDB.rootPath, rewriting its "version":"1" field; for
     * example putStore("4") leaves a file whose version is "4".
     */
    static void putStore(String version) throws Exception {
        String json = new String(Files.readAllBytes(Paths.get("stubs/standin/store.json")), StandardCharsets.UTF_8);
        Files.write(Paths.get(UserDB.rootPath, "store.json"),
                json.replace("\"version\":\"1\"", "\"version\":\"" + version + "\"").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void storeListIsReadFromTheOfflinePackagesFile() throws Exception {
        // Version 4 differs from the template's 1, so the checks below prove the list came from
        // the file just written.
        putStore("4");
        Map<String, Object> store = (Map<String, Object>) await(getPropList()).got;
        assertEquals("4", store.get("version"));
        assertEquals("示例游戏", store.get("name"));
        List<String> categories = (List<String>) store.get("categories");
        // The first category is checked by position, the rest only as a set, so their order after
        // the first is not fixed here.
        assertEquals("全部", categories.get(0));
        assertEquals(new HashSet<>(Arrays.asList("全部", "道具", "礼包")), new HashSet<>(categories));
        assertEquals(3, categories.size());
        // goods.get(1) is the second real good in file order; its price stays the string "6.00",
        // not a number.
        List<HashMap<String, String>> goods = (List<HashMap<String, String>>) store.get("real_goods");
        assertEquals(3, goods.size());
        assertEquals("level_pack", goods.get(1).get("mark"));
        assertEquals("6.00", goods.get(1).get("price"));
        assertEquals("金币", ((Map<String, String>) store.get("virtual_goods")).get("name"));
        // Reading the list also records the file's version in UserDB.
        assertEquals("4", UserDB.query_props_version());
    }

    static Heard getPropList() {
        Heard h = new Heard();
        // GetPropList reports the parsed store map, or a failure message, to h.
        PropsHelper.GetPropList(h);
        return h;
    }

    @Test
    public void storeVersionIsStoredOnceAndAMissingFileIsReported() throws Exception {
        // No file has been written yet, so the failure carries the exception's simple name; got is
        // read at once, which expects the failure on the calling thread.
        assertEquals("failed:FileNotFoundException", getPropList().got);
        putStore("2");
        // The first successful read stores version 2; a later read of a file with version 3 leaves
        // it at 2, so the version is stored once only.
        getPropList();
        putStore("3");
        getPropList();
        assertEquals("2", UserDB.query_props_version());
    }

    @Test
    public void aBoughtPropIsStoredUploadedAndHandedOnThenUsed() throws Exception {
        // logIn gives a user id, which the server props lookup and the uploads need.
        logIn("props_buy");
        final List<Object> handed = new ArrayList<>();
        // Registers a consumer that is handed each bought prop.
        PropsHelper.getProps(handed::add);
        Prop p = prop("order-buy-1", "potion", 2f);
        try {
            PropsControl.buyProp(p);
        } finally {
            // Cleared in finally, even when buyProp throws, so the consumer does not stay
            // registered for later tests.
            PropsHelper.mpropsSend = null;
        }
        // The very same Prop object is handed on, not a copy.
        assertSame(p, handed.get(0));
        List<Prop> local = new PropsHelper().getPropsLocalList();
        assertEquals("order-buy-1", local.get(0).getOrderId());
        // Status 0 marks a bought prop not yet used; using it below turns it into 1 both locally
        // and on the server.
        assertEquals(0, local.get(0).getStatus());
        // The upload runs in the background, so the server list is polled until its one record
        // shows status "0".
        waitFor(() -> serverProps().size() == 1 && "0".equals(serverProps().get(0).get("props_status")));

        PropsControl.userProp(local.get(0));
        assertEquals(1, UserDB.queryProp("order-buy-1").getStatus());
        // The use is uploaded in the background too, so the server status is polled until it reads
        // "1".
        waitFor(() -> "1".equals(serverProps().get(0).get("props_status")));
    }

    @Test
    public void usingAPropKeepsItsRecordUploadedAndItsTime() throws Exception {
        logIn("props_use");
        Prop p = prop("order-use-1", "potion", 2f);
        PropsControl.buyProp(p);
        // Records are uploaded first, so the next checks show that using a prop leaves nothing
        // pending upload.
        assertEquals("道具记录上传成功", await(uploadRecords()).got);
        PropsControl.userProp(p);
        assertEquals(1, UserDB.queryProp("order-use-1").getStatus());
        assertTrue(UserDB.queryNotuploadProps().isEmpty());

        Prop old = prop("order-use-2", "potion", 2f);
        // A fixed past time set before insert; after use it must be unchanged, so userProp keeps
        // the stored time rather than stamping the use time.
        old.setTime("2020-01-02 03:04:05");
        UserDB.insertProp(Arrays.asList(old));
        PropsControl.userProp(UserDB.queryProp("order-use-2"));
        assertEquals("2020-01-02 03:04:05", UserDB.queryProp("order-use-2").getTime());
    }

    static Heard uploadRecords() {
        Heard h = new Heard();
        // Uploads the purchase records of props not yet uploaded and reports a message or a
        // failure to h.
        PropsHelper.uploadRecordProp(h);
        return h;
    }

    @Test
    public void localPropsGoUpThenTheServersListReplacesThem() throws Exception {
        logIn("props_sync");
        // Both props go straight into the table without buyProp, so only uploadProp sends them.
        UserDB.insertProp(prop("order-sync-1", "potion", 2f));
        UserDB.insertProp(prop("order-sync-2", "level_pack", 6f));
        Heard up = new Heard();
        PropsHelper.uploadProp(game, up);
        assertEquals("道具上传成功", await(up).got);
        // uploadProp also shows its message as a toast.
        assertEquals("道具上传成功", ShadowToast.getTextOfLatestToast());
        assertEquals(2, serverProps().size());

        // The server drops one order; updateLocalProps must then replace the local table with the
        // server's one remaining prop, not merge into it.
        PropsControl.deletePropsFromServer("order-sync-1");
        waitFor(() -> serverProps().size() == 1);
        Heard down = new Heard();
        PropsHelper.updateLocalProps(game, down);
        await(down);
        List<Prop> local = UserDB.queryPropsList();
        assertEquals(1, local.size());
        assertEquals("order-sync-2", local.get(0).getOrderId());
        // The price survives the round trip, 6 for level_pack, compared exactly.
        assertEquals(6f, local.get(0).getPrice(), 0f);
    }

    @Test
    public void purchaseRecordsGoUpOnceAndAPageComesDown() throws Exception {
        logIn("props_records");
        PropsControl.buyProp(prop("order-rec-1", "potion", 2f));
        PropsControl.buyProp(prop("order-rec-2", "gold_bag", 1f));
        assertEquals("道具记录上传成功", await(uploadRecords()).got);
        List<String> orders = server.orders(BriraRaInternal.getInstance().getUserID());
        assertEquals(2, orders.size());
        // The first order the server lists is the gold_bag one, the later purchase.
        assertTrue(orders.get(0).contains("\"mark\":\"gold_bag\""));
        assertTrue(UserDB.queryNotuploadProps().isEmpty());

        Heard page = new Heard();
        // Page 1 returns both order strings inside one text; page 0 below is refused with the
        // download failure message.
        PropsControl.getInstance().downloadMallInfo(1, page);
        String records = (String) await(page).got;
        assertTrue(records, records.contains(orders.get(0)) && records.contains(orders.get(1)));
        Heard none = new Heard();
        PropsControl.getInstance().downloadMallInfo(0, none);
        assertEquals("道具记录下载失败", await(none).got);
    }

    @Test
    public void loggedOutOrOfflineCallsGiveTheirMessage() throws Exception {
        // No logIn yet, so the call fails at once with the not-logged-in message and a toast, and
        // got is read without waiting.
        Heard up = new Heard();
        PropsHelper.uploadProp(game, up);
        assertEquals("failed:用户未登录", up.got);
        assertEquals("用户未登录", ShadowToast.getTextOfLatestToast());
        // A pending prop is inserted before the record upload, which still fails on the login
        // check.
        UserDB.insertProp(prop("order-off-1", "potion", 2f));
        assertEquals("failed:用户未登录", uploadRecords().got);

        logIn("props_offline");
        // After logging in the network is taken away, and each of the three calls below reports
        // the no-network message on the calling thread.
        GoldHelperTest.goOffline(game);
        Heard down = new Heard();
        PropsHelper.updateLocalProps(game, down);
        assertEquals("failed:无法连接到网络", down.got);
        Heard page = new Heard();
        PropsControl.getInstance().downloadMallInfo(1, page);
        assertEquals("failed:无法连接到网络", page.got);
        Heard info = new Heard();
        PropsControl.updateOfflinePackage(info);
        assertEquals("failed:无法连接到网络", info.got);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aNewerPackageIsUnzippedAtLogInAndGivesTheStoreAndIcons() throws Exception {
        Heard info = new Heard();
        PropsControl.updateOfflinePackage(info);
        // The server's published package: status, version and a url built from the game id and
        // version, as the next line spells out.
        Map<String, String> published = (Map<String, String>) await(info).got;
        assertEquals("completed", published.get("status"));
        assertEquals("/unicom/packages/" + GAME_ID + "-" + published.get("version") + ".zip", published.get("url"));

        server.addAccount("props_package", "secret");
        // Logging in through the intro screen's own fields and button is what fetches and unzips
        // the newer package.
        NewIntroFlow flow = Robolectric.buildActivity(NewIntroFlow.class).setup().get();
        ((EditText) flow.findViewById(res("@id/et_starting_login_name"))).setText("props_package");
        ((EditText) flow.findViewById(res("@id/et_starting_login_password"))).setText("secret");
        flow.findViewById(res("@id/bt_login")).performClick();
        // The activity finishes once login is done, which is the signal to check the unzipped
        // files.
        waitFor(flow::isFinishing);
        assertTrue(new File(UserDB.rootPath, "store.json").isFile());
        assertEquals(published.get("version"), UserDB.query_props_version());
        // getName returns the logged-in account name.
        assertEquals("props_package", PropsHelper.getName());
        assertEquals(published.get("version"), ((Map<String, Object>) await(getPropList()).got).get("version"));

        Heard icon = new Heard();
        PropsControl.getInstance().loadImage("/icons/potion.png", icon);
        // loadImage maps the icon path under UserDB.rootPath with its leading slash dropped:
        // "/icons/potion.png" becomes rootPath + "icons/potion.png".
        assertEquals(UserDB.rootPath + "icons/potion.png", icon.got);
    }

    @Test
    public void onlyANewerCompletedPackageIsFetched() throws Exception {
        UserDB.updateGoldAndTime(0);
        NewIntroFlow flow = Robolectric.buildActivity(NewIntroFlow.class).setup().get();
        File store = new File(UserDB.rootPath, "store.json");
        // A package still "building" is ignored, so no store.json appears.
        flow.current_offline_package_status("1", "/unicom/packages/" + GAME_ID + "-1.zip", "building");
        assertFalse(store.exists());
        try {
            // The server now publishes version 2, newer than the stored one, so the completed
            // status downloads and unzips it and stores 2.
            server.setPackageVersion("2");
            flow.current_offline_package_status("2", "/unicom/packages/" + GAME_ID + "-2.zip", "completed");
            assertEquals("2", UserDB.query_props_version());
            // With store.json deleted, the same version 2 reported again is not fetched, as it is
            // not newer than the stored version, so the file stays missing.
            assertTrue(store.delete());
            flow.current_offline_package_status("2", "/unicom/packages/" + GAME_ID + "-2.zip", "completed");
            assertFalse(store.exists());

            // A package address the connection cannot take is reported, not dropped.
            Heard broken = new Heard();
            PropsControl.getInstance().updateZip(":0/x.zip", broken);
            assertEquals("failed:连接错误", broken.got);
        } finally {
            // Restores the server's package version for the other tests.
            server.setPackageVersion("1");
        }
    }

    static int res(String ref) {
        return BriraRaInternal.getInstance().getResource(ref);
    }

    @Test
    public void todaysUnusedPropsReaching20000MarkTheDay() throws Exception {
        PropsHelper helper = new PropsHelper();
        PropsControl.buyProp(prop("order-lim-1", "potion", 15000f));
        PropsControl.buyProp(prop("order-lim-2", "potion", 4999.5f));
        // 15000 + 4999.5 = 19999.5 is below 20000, so the limit is not reached.
        assertFalse(helper.IsvalidationAmount());
        PropsControl.buyProp(prop("order-lim-3", "potion", 0.5f));
        // Another 0.5 makes exactly 20000, which counts as reached; the earlier prop order-lim-1
        // is then marked with day-full "true".
        assertTrue(helper.IsvalidationAmount());
        assertEquals("true", UserDB.queryProp("order-lim-1").get_dayfull());
        PropsControl.buyProp(prop("order-lim-4", "potion", 1f));
        assertTrue(helper.IsvalidationAmount());
        // A prop bought after the day is full keeps "false" while the limit check stays true.
        assertEquals("false", UserDB.queryProp("order-lim-4").get_dayfull());
    }
}
