/*
 * Fire-and-forget form POST on a new thread. The argument list is written as UTF-8 form data, and
 * the callback runs exactly once, on that same thread.
 */
package com.brirara.internal.control;

import android.util.Log;

import com.brirara.internal.request.OrderedArgList;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Form POST to a full URL outside the game's server, on a worker thread. The callback gets the
 * status and body, or code 0 when nothing came back.
 */
public class NetCodeRequest {

	public static void sendPostRequest(final String url, final OrderedArgList args, final HttpCallback callback) {
		new Thread() {
			public void run() {
				int code = 0;
				byte[] body = new byte[0];
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setConnectTimeout(20000);
					conn.setReadTimeout(20000);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream os = conn.getOutputStream();
					os.write(args.toString().getBytes("UTF-8"));
					os.close();
					code = conn.getResponseCode();
					// Codes of 400 and up read the error stream, so the callback also gets the
					// server's error body. A null stream leaves the body empty.
					InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
					if (is != null) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						int n;
						while ((n = is.read(buf)) > 0) {
							out.write(buf, 0, n);
						}
						is.close();
						body = out.toByteArray();
					}
				} catch (Exception e) {
					Log.e("NetCode", "请求失败 " + url, e);
					// Any exception, even one thrown after a status was read, resets the code to
					// 0. The body stays empty because it is only assigned after a complete read.
					code = 0;
				}
				callback.onResponse(code, body);
			}
		}.start();
	}
}
