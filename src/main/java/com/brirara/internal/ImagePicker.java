/*
 * Static helpers for picked and captured pictures. The request codes let an activity's result
 * handler tell which pick or capture a result belongs to. show_instantMessagePicture stores the
 * receiver in a static field for that handler to read back. compressAndUpload turns a bitmap into
 * a JPEG upload, while getMBitmap and saveFile scale and write images. Because this state is
 * static, only one pending receiver is remembered at a time.
 */
package com.brirara.internal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.brirara.internal.request.BlobPostRequest;
import com.brirara.internal.request.IRawRequestDelegate;
import com.brirara.internal.request.multipart.PartSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 选图、拍照、上传和保存图片
 */
public class ImagePicker {
	/** 相册选头像 */
	private static final int REQUEST_PEOPLE_IMAGE = 3;
	/** 拍照头像 */
	private static final int REQUEST_TAKE_PEOPLE_PICTURE = 4;
	/** 相册选图发送给好友，结果交给 WebNav */
	public static final int REQUEST_INSTANT_MESSAGE_PICTURE = 5;

	private static String fileName;
	/**
	 * Each show_instantMessagePicture call overwrites this; getreceiver_id returns the latest
	 * value.
	 */
	private static String receiver_id;

	public static boolean isGetPeopleImage(int requestCode) {
		return requestCode == REQUEST_PEOPLE_IMAGE;
	}

	public static boolean isTakePeoplePicture(int requestCode) {
		return requestCode == REQUEST_TAKE_PEOPLE_PICTURE;
	}

	/** 拍照的输出文件 */
	public static String getfileName() {
		return fileName;
	}

	public static void setfileNameNull() {
		fileName = null;
	}

	public static String register_userid() {
		return BriraRaInternal.getInstance().getUserID();
	}

	public static String getreceiver_id() {
		return receiver_id;
	}

	/**
	 * 打开相册选择要发送给 receiver_id 的图片
	 */
	public static void show_instantMessagePicture(Activity activity, String rootPath, String receiver_id) {
		ImagePicker.receiver_id = receiver_id;
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		activity.startActivityForResult(intent, REQUEST_INSTANT_MESSAGE_PICTURE);
	}

	/**
	 * 压缩为JPEG并上传到 apiPath，结果在主线程交给 delegate
	 */
	public static void compressAndUpload(Bitmap bitmap, String apiPath, final BriraRaInternal.IUploadDelegate delegate) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG quality 80 of 100. The whole image is kept in memory so the PartSource can give a
		// fresh stream and an exact length on every call.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		final byte[] data = out.toByteArray();
		PartSource source = new PartSource() {
			public InputStream createInputStream() {
				return new ByteArrayInputStream(data);
			}

			public String getFileName() {
				// The part is always named avatar.jpg, whatever apiPath is.
				return "avatar.jpg";
			}

			public long getLength() {
				return data.length;
			}
		};
		BlobPostRequest request = new BlobPostRequest(apiPath, source, "image/jpeg");
		request.setDelegate(new IRawRequestDelegate() {
			public void onResponse(int responseCode, String url) {
				// Any 2xx code counts as success; the string the request delegate receives is
				// passed on as the URL.
				delegate.fileUploadedTo(url, responseCode >= 200 && responseCode < 300);
			}
		});
		request.launch();
	}

	/**
	 * 按 w×h 缩小解码图片文件
	 */
	public static Bitmap getMBitmap(int w, int h, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample size until both scaled dimensions fit. For example, a 4000×3000 file
		// with w=h=1000 tries 1, then 2, then settles on 4, decoding at about 1000×750.
		while (options.outWidth / sample > w || options.outHeight / sample > h) {
			sample *= 2;
		}
		// Fresh options turn inJustDecodeBounds off, so the second decode returns pixels.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 以PNG保存到相册目录 DCIM/Wo
	 */
	public static void saveFile(Bitmap bitmap, String name) throws IOException {
		// Writes under public external storage, creating the folders. An existing file of the same
		// name is overwritten.
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Wo");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
