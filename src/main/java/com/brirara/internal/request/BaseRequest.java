package com.brirara.internal.request;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brirara.api.resource.User;
import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.resource.ServerException;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 访问游戏服务器的请求：子类给出方法、路径和结果处理，launch 在工作线程发送，
 * 结果先交给 onResponseOffMainThread，再在主线程交给 onResponse
 */
public abstract class BaseRequest {
	private static final String TAG = "BaseRequest";

	protected OrderedArgList mArgs;
	private String mAuthorization;
	private String mResponseType;

	public BaseRequest() {
	}

	public BaseRequest(OrderedArgList args) {
		mArgs = args;
	}

	public void setArgs(OrderedArgList args) {
		mArgs = args;
	}

	public abstract String method();

	public abstract String path();

	public abstract void onResponse(int responseCode, byte[] body);

	protected void onResponseOffMainThread(int responseCode, byte[] body) {
	}

	public boolean signed() {
		return true;
	}

	/** 签名：已登录时带上用户的 token */
	public void sign() {
		User user = BriraRaInternal.getInstance().getCurrentUser();
		mAuthorization = user == null ? null : "Token " + user.authtoken;
	}

	/** 毫秒 */
	public long timeout() {
		return 20000;
	}

	public String url() {
		return BriraRaInternal.getInstance().getServerUrl() + path();
	}

	public String getResponseType() {
		return mResponseType;
	}

	protected HttpEntity genEntity() throws UnsupportedEncodingException {
		OrderedArgList args = mArgs == null ? new OrderedArgList() : mArgs;
		return new UrlEncodedFormEntity(args.getArgs(), "UTF-8");
	}

	protected HttpUriRequest generateRequest() {
		String url = url();
		String m = method();
		HttpUriRequest request;
		try {
			if ("GET".equals(m) || "DELETE".equals(m)) {
				if (mArgs != null && mArgs.getArgs().size() > 0) {
					url += (url.contains("?") ? "&" : "?") + mArgs.toString();
				}
				request = "GET".equals(m) ? new HttpGet(url) : new HttpDelete(url);
			} else {
				HttpEntityEnclosingRequestBase r = "PUT".equals(m) ? new HttpPut(url) : new HttpPost(url);
				r.setEntity(genEntity());
				request = r;
			}
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "请求生成失败", e);
			return null;
		}
		addParams(request);
		return request;
	}

	protected void addParams(HttpUriRequest request) {
		request.addHeader("Accept", "application/json");
		if (signed()) {
			sign();
			if (mAuthorization != null) {
				request.addHeader("Authorization", mAuthorization);
			}
		}
	}

	public void launch() {
		new Thread() {
			public void run() {
				send();
			}
		}.start();
	}

	private void send() {
		int code;
		byte[] body;
		try {
			HttpUriRequest request = generateRequest();
			if (request == null) {
				throw new IllegalStateException("请求生成失败");
			}
			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams params = client.getParams();
			HttpConnectionParams.setConnectionTimeout(params, (int) timeout());
			HttpConnectionParams.setSoTimeout(params, (int) timeout());
			HttpResponse response = client.execute(request);
			code = response.getStatusLine().getStatusCode();
			Header type = response.getFirstHeader("Content-Type");
			mResponseType = type == null ? null : type.getValue();
			body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
		} catch (Exception e) {
			Log.e(TAG, "网络请求失败 " + path(), e);
			code = 0;
			body = new ServerException("NetworkException", String.valueOf(e.getMessage())).toString().getBytes();
		}
		final int responseCode = code;
		final byte[] responseBody = body;
		onResponseOffMainThread(responseCode, responseBody);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				onResponse(responseCode, responseBody);
			}
		});
	}
}
