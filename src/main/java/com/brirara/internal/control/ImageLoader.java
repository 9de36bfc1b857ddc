/*
 * Downloads images over HTTP into a local cache and gives callers a file path. It also merges
 * concurrent requests for the same url into one download. downLoad works on a new thread:
 * getLocalPath returns a cached file when CachesDB holds a readable one. Otherwise checkSync
 * either marks the url as in flight or parks the callback in syncList. doRequest fetches the bytes
 * through downloadPublicResource, probes them with BitmapFactory and writes them with
 * saveBitmap2Local. It then calls the requester's callback directly and releases every parked
 * callback for that url through onSuccess or onFailed, with both lists guarded by listLock.
 */
package com.brirara.internal.control;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.db.CachesDB;
import com.brirara.internal.resource.ServerException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageLoader {

	/** 请求列表，用于在图片下载中文件同步：该类会用为多线程同时请求图片并且请求重复的情况 */
	private static List<RequestEntry> syncList = new ArrayList<RequestEntry>();
	/**
	 * Urls currently being downloaded, each held at most once; checkSync adds them and onSuccess
	 * or onFailed removes them, so a request for the url after completion starts a new download.
	 */
	private static List<String> requestList = new ArrayList<String>();
	/**
	 * Zero-length array used only as the monitor that guards both lists.
	 */
	private static byte[] listLock = new byte[0];

	public static void downLoad(final String url, final DownloadCallback callback) {
		if (callback == null
				|| url == null || "".equals(url)) {
			callback.onFailed(0, "图片url为空！");
			return;
		}
		// Except for the empty-url failure above, callbacks always arrive on a background thread,
		// never on the caller's thread.
		new Thread() {
			public void run() {
				String filePath = getLocalPath(url);
				if (filePath != null) {
					// 图片已缓存在本地，直接返回本地地址
					callback.onSuccess(filePath);
					return;
				}
				// 检查同步：如果该url已经在请求中，则将该请求添加到等待中，结束该请求
				boolean sync = checkSync(url, callback);
				if (sync) {
					return;
				}
				// 未在在请求中，添加到请求列表中，发送图片请求
				doRequest(callback, url);

			};
		}.start();
	}

	/**
	 * 检查该请求是否被执行，若没有，将该请求添加到请求列表中
	 * 
	 * @param url
	 * @param callback
	 * @return true 同步线程不执行该请求，false 同步线程执行该请求
	 */
	private static boolean checkSync(String url, DownloadCallback callback) {
		// The scan and the add happen under one lock, so two threads cannot both start a download
		// for one url; e.g. A adds the url and gets false, then B finds it and is parked in
		// syncList.
		synchronized (listLock) {
			for (String requestUrl : requestList) {
				if (requestUrl.equals(url)) {
					syncList.add(new RequestEntry(url, callback));
					return true;
				}
			}
			requestList.add(url);
			return false;
		}
	}

	/**
	 * 释放在该请求url上的请求（包括它自身）
	 * 
	 * @param responseCode
	 * @param responseBody
	 * @param url
	 */
	private static void onFailed(int responseCode, byte[] responseBody,
			String url, String string) {
		// Callbacks are collected under the lock but invoked after it is released, so a slow
		// callback cannot stall other threads in checkSync.
		List<DownloadCallback> sameUrlRequest = new ArrayList<DownloadCallback>();
		synchronized (listLock) {
			for (Iterator<RequestEntry> iterator = syncList.iterator(); iterator
					.hasNext();) {
				RequestEntry entry = iterator.next();
				if (url.equals(entry.url)) {
					sameUrlRequest.add(entry.callback);
					iterator.remove();
				}
			}
			// Removing the url ends its in-flight state, so later requests for it start fresh.
			requestList.remove(url);
		}
		// Only parked callbacks are notified here; the callback of the thread that ran the
		// download is called by doRequest itself.
		for (DownloadCallback downloadCallback : sameUrlRequest) {
			downloadCallback.onFailed(responseCode, string);
		}
	}

	/**
	 * 图片下载成功，释放及回调等待在该url上的请求（包括在请求列表中它自身）
	 * 
	 * @param url
	 * @param filePath
	 */
	private static void onSuccess(String url, String filePath) {
		List<DownloadCallback> sameUrlRequest = new ArrayList<DownloadCallback>();
		synchronized (listLock) {
			for (Iterator<RequestEntry> iterator = syncList.iterator(); iterator
					.hasNext();) {
				RequestEntry entry = iterator.next();
				if (url.equals(entry.url)) {
					sameUrlRequest.add(entry.callback);
					iterator.remove();
				}
			}
			// Same order as onFailed: waiters are drained and the url cleared inside the lock, and
			// they are notified outside it.
			requestList.remove(url);
		}
		for (DownloadCallback downloadCallback : sameUrlRequest) {
			downloadCallback.onSuccess(filePath);
		}
	}

	/**
	 * 获取下载图片的本地路径：图片数据库中已保存图片且图片存在的情况下，返回该路径否则返回null
	 * 
	 * @param url
	 * @return
	 */
	public static String getLocalPath(String url) {
		// The lookup time is only logged, converted from nanoseconds to milliseconds.
		long t = System.nanoTime();
		String filePath = CachesDB.queryUrl(url);
		Log.i("ImageLoader", "get localPath nano: " + (System.nanoTime() - t)/1000000);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode reads the header without allocating pixels, which is enough to tell
		// a readable image from a missing or broken file.
		options.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeFile(filePath, options);
			// decodeFile 读不到图片时不抛异常：解码失败时 outWidth 为 -1，文件打不开时仍为 0
			if (filePath != null && options.outWidth <= 0) {
				throw new RuntimeException("缓存图片无法读取: " + filePath);
			}
		} catch (Exception e) { 
			// 防止图片可能被删除等等之类的问题，删除数据库中记录
			CachesDB.delete(url);
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
			// Returning null makes downLoad treat the url as uncached and download it again.
			return null;
		}
		// A null filePath (no record) skips the width check and is returned here unchanged.
		return filePath;
	}

	private static void doRequest(final DownloadCallback callback,
			final String url) {
		downloadPublicResource(url, new HttpCallback() {

			@Override
			public void onResponse(int responseCode, byte[] responseBody) {
				// Any status from 200 to 300 inclusive counts as success; the network-error path
				// reports 0 and lands in the else branch.
				if (responseCode >= 200 && responseCode <= 300) {
					String imageType = null;
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						// Only an exception here counts as a parse error; the decoded size and
						// type are used only for logging and passed on to getFileName.
						BitmapFactory.decodeByteArray(responseBody, 0,
								responseBody.length, options);
						imageType = options.outMimeType;
						BriraRaInternal.log("ForTest", "download success   "
								+ "w : " + options.outWidth + "   h : "
								+ options.outHeight + "  type : " + imageType);
					} catch (Exception e) {
						callback.onFailed(responseCode, "图片解析出错");
						onFailed(responseCode, responseBody, url, "图片解析出错");
						return;
					}
					// 保存图片到本地
					String filePath = saveBitmap2Local(url, responseBody,
							imageType);
					if (filePath != null) {
						// The requester's callback runs first, then parked callbacks for the same
						// url are released.
						callback.onSuccess(filePath);
						onSuccess(url, filePath);
					} else {
						callback.onFailed(responseCode, "图片保存失败");
						onFailed(responseCode, responseBody, url, "图片保存失败");
					}
				} else {
					callback.onFailed(responseCode, "图片请求失败");
					onFailed(responseCode, responseBody, url, "图片请求失败");
				}
			}
		});
	}

	/**
	 * Writes the bytes to a fresh random path and records url to path in CachesDB. On any failure
	 * it removes the file and the record and returns null, which doRequest reports as a save
	 * failure.
	 */
	private static String saveBitmap2Local(String url, byte[] responseBody,
			String imageType) {
		String filePath = getFileName(imageType);
		try {
			ResourceStorage.saveResource(filePath, responseBody);
			CachesDB.insert(url, filePath);
			return filePath;
		} catch (Exception e) {
			e.printStackTrace();
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
			CachesDB.delete(url);
			return null;
		}
	}

	private static String getFileName(String imageType) {
		// The low 64 bits of a random UUID as a signed decimal string; e.g. "-4512" splits to ["",
		// "4512"] and keeps "4512", while "4512" splits to ["4512"].
		String uuid = UUID.randomUUID().getLeastSignificantBits() + "";
		// 负数时去掉前面的负号
		String[] split = uuid.split("-");
		if (split.length > 1) {
			uuid = split[1];
		} else {
			uuid = split[0];
		}
		String postfix = "";
		// Files go under CachesDB.rootPath in downloadimages/ with no extension, since postfix
		// stays empty.
		return CachesDB.rootPath + "downloadimages/"
				+ uuid + postfix;
	}

	/**
	 * Implemented by callers of downLoad; on each completion path exactly one of the two methods
	 * is called for a request.
	 */
	public interface DownloadCallback {

		void onSuccess(String filePath);

		void onFailed(int responseCode, String message);
	}

	/**
	 * Pairs a parked callback with the url it is waiting on.
	 */
	private static class RequestEntry {
		String url;
		DownloadCallback callback;

		RequestEntry(String url, DownloadCallback downloadCallback) {
			this.url = url;
			this.callback = downloadCallback;
		}
	}

	/**
	 * 下载公共资源
	 * 
	 * @param uri
	 * @param httpCallback
	 */
	public static void downloadPublicResource(final String uri,
			final HttpCallback httpCallback) {
		// Each call spawns its own thread and client; the callback runs on that thread, and the
		// client is shut down only after the callback returns.
		new Thread() {

			public void run() {

				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					// Only plain http urls are accepted; any other uri throws here, falls into the
					// generic catch and is reported with code 0.
					if (!uri.startsWith("http://")) {
						throw new RuntimeException("公共资源下载失败，uri: " + uri);
					}
					HttpGet httpGet = new HttpGet(uri);
					HttpResponse response = ((HttpClient) httpClient).execute(httpGet);
					int statusCode = response.getStatusLine().getStatusCode();
					byte[] data = EntityUtils.toByteArray(response.getEntity());
					httpCallback.onResponse(statusCode, data);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					// Network failures are reported as code 0 with a ServerException's string as
					// the body, so callers see them as non-2xx responses.
					httpCallback.onResponse(0, new ServerException(
							"NetworkException", "").toString().getBytes());
				} catch (IOException e) {
					e.printStackTrace();
					httpCallback.onResponse(0, new ServerException(
							"NetworkException", "").toString().getBytes());
				} catch (Exception e) {
					Log.i("OFHttpProxy", String.valueOf(e.getMessage()));
					e.printStackTrace();
					httpCallback.onResponse(0, new ServerException(
							"NetworkException", e.toString() == null ? "" : e
									.getMessage()).toString().getBytes());
				}
				httpClient.getConnectionManager().shutdown();
			}

		}.start();
	}
}
