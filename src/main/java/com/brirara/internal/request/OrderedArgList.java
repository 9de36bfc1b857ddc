package com.brirara.internal.request;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * 按加入顺序保存的请求参数
 */
public class OrderedArgList {
	private final List<NameValuePair> mArgs = new ArrayList<NameValuePair>();

	public void put(String name, String value) {
		mArgs.add(new BasicNameValuePair(name, value));
	}

	public List<NameValuePair> getArgs() {
		return mArgs;
	}

	/** 表单编码，如 a=1&b=%E4%B8%AD */
	@Override
	public String toString() {
		return URLEncodedUtils.format(mArgs, "UTF-8");
	}
}
