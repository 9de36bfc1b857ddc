/*
 * Shows the terms page in a WebView with JavaScript on and saved passwords and form data off. It
 * loads a local copy from the app's files directory when one exists, and otherwise loads the same
 * relative path from the server. The back button just finishes the activity.
 */
package com.brirara.internal.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.brirara.internal.BriraRaInternal;

import java.io.File;

/**
 * 服务条款页面
 */
public class Tiaokuan extends Activity {
    private Button bt_left;
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(BriraRaInternal.getInstance().getResource("@layout/wo_tiaokuan"));
        webView = (WebView) findViewById(BriraRaInternal.getInstance().getResource("@id/web_tiaokuan"));
        WebSettings webSettings = webView.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setSupportZoom(false);

        // 加载网页数据
        String url = "";
        // 本地页面只从应用自己的目录读取，其他应用写不进去
        File filesDir = getFilesDir();
        File feintRoot = new File(filesDir, "BriraRa");
        File webui = new File(feintRoot, "webui");
        // The trailing slash lets the file name be appended directly, giving a path such as
        // filesDir/BriraRa/webui/unicom_clause.html.
        String rootPath = webui.getAbsolutePath() + "/";
        File file = new File(rootPath + "unicom_clause.html");
        // Only the existence of the file is checked, so any local copy found there wins over the
        // server version.
        if (file.exists()) {
            url = "file://" + rootPath + "unicom_clause.html";
        } else {
            // The fallback reuses the same webui/unicom_clause.html path under the server base
            // URL.
            url = BriraRaInternal.getInstance().getServerUrl() + "/webui/unicom_clause.html";
        }
        Log.e("cxs", "tiaokuan url=" + url);
        webView.loadUrl(url);

        bt_left = (Button) findViewById(BriraRaInternal.getInstance().getResource("@id/bt_wo_title_back"));
        bt_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
