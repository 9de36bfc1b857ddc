package com.brirara.internal.ui;

import static com.brirara.internal.ui.LogInTest.clickForToast;
import static com.brirara.internal.ui.LogInTest.type;
import static com.brirara.internal.ui.LogInTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import com.brirara.SdkTestCase;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends SdkTestCase {

    /** Clicks the button and opens the screen it starts, as the system would. */
    private static <T extends Activity> T openFrom(Activity from, String button, Class<T> screen) {
        view(from, button).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static Activity loginPage() {
        return Robolectric.buildActivity(NewIntroFlow.class).setup().get();
    }

    private static Registered open() {
        return openFrom(loginPage(), "bt_registered", Registered.class);
    }

    @Test
    public void registerWithTheTextedCode() throws Exception {
        Registered page = open();
        type(page, "et_starting_registered_name", "13900000101");
        type(page, "et_starting_registered_code", "123456");
        type(page, "et_starting_registered_password", "pw101");
        assertEquals("验证码错误", clickForToast(page, "bt_registered"));

        assertEquals("验证码已发送到您的手机，请及时查看", clickForToast(page, "bt_registered_getcode"));
        type(page, "et_starting_registered_code", server.codeFor("13900000101"));
        assertEquals("注册成功", clickForToast(page, "bt_registered"));
        assertNotNull(server.userId("13900000101"));
    }

    @Test
    public void registerAsksForEachEmptyFieldAndTheTermsBox() throws Exception {
        Registered page = open();
        assertEquals("请填写手机号", clickForToast(page, "bt_registered"));
        type(page, "et_starting_registered_name", "13900000102");
        assertEquals("请填写验证码", clickForToast(page, "bt_registered"));
        type(page, "et_starting_registered_code", "123456");
        assertEquals("请填写密码", clickForToast(page, "bt_registered"));
        type(page, "et_starting_registered_password", "pw102");
        view(page, "cb_registered").performClick();
        assertTrue(clickForToast(page, "bt_registered").startsWith("请阅读并同意"));
    }

    @Test
    public void termsShowTheLocalPageWhenPresentElseTheServers() throws Exception {
        Registered page = open();
        assertEquals(server.url() + "/webui/unicom_clause.html", loadedUrl(page));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File local = new File(game.getFilesDir(), "BriraRa/webui/unicom_clause.html");
        local.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(local)) {
            w.write("<p>条款</p>");
        }
        assertEquals("file://" + local.getAbsolutePath(), loadedUrl(page));
    }

    private static String loadedUrl(Registered from) {
        Tiaokuan page = openFrom(from, "tx_registered_info", Tiaokuan.class);
        return shadowOf((WebView) view(page, "web_tiaokuan")).getLastLoadedUrl();
    }

    @Test
    public void findPasswordSendsForAKnownNumberOnly() throws Exception {
        server.addAccount("13900000103", "pw103");
        FindPassword page = openFrom(loginPage(), "fm_login_getpassword", FindPassword.class);
        view(page, "bt_wo_title_right").performClick();
        type(page, "et_starting_findpassword_name", "13900000104");
        assertEquals("该账号不存在", clickForToast(page, "bt_wo_title_right"));
        type(page, "et_starting_findpassword_name", "13900000103");
        assertEquals("密码已发送到您的手机，请及时查看", clickForToast(page, "bt_wo_title_right"));
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
