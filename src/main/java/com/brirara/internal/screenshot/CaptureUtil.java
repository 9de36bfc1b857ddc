/*
 * Captures the pixels of an activity or dialog window into a PNG file, and adds helpers that save
 * a capture under external storage, upload a picture and send a capture broadcast. Each capture
 * overload builds a bitmap from the window's decor view drawing cache and hands it to bitmap2File.
 * capture2album runs the activity capture later on the caller's Handler and reports the path or an
 * error through ScreenShotCallback.
 */
package com.brirara.internal.screenshot;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.brirara.internal.ImagePicker;
import com.brirara.internal.BriraRaInternal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CaptureUtil {

	private static final String TAG = "CaptureUtil";
	/**
	 * 截图（去掉状态栏）
	 */
	private static Bitmap getDrawingCache(Activity activity)
	{
		View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap b = view.getDrawingCache();
        Rect frame = new Rect();
        activity.getWindow().getDecorView()
        .getWindowVisibleDisplayFrame(frame);
       // frame.top is where the visible window area starts, which is the status bar height, so the
       // crop starts there. For a 1080x1920 display with a 63 px status bar, the result is
       // 1080x1857 taken from y=63.
       int statusBarHeight = frame.top;
        // The size comes from the default display, not from the cache; createBitmap throws
        // IllegalArgumentException if the region exceeds the cached bitmap.
        int of_width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int of_height = activity.getWindowManager().getDefaultDisplay().getHeight();
        Bitmap bitmap = Bitmap.createBitmap(b, 0, statusBarHeight, of_width, of_height - statusBarHeight);
        view.destroyDrawingCache();
        if(b != null){
        	b.recycle();
        }
        return bitmap;

	}
	/**
	 * Writes a PNG; the quality value has no effect on this lossless format. A path that cannot be
	 * opened becomes CaptureException, and close errors are ignored.
	 */
	private static void bitmap2File(Bitmap bitmapb,String filePath) throws CaptureException
	{
		FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            if (fos != null) {
                bitmapb.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
        } catch (FileNotFoundException e) {
            throw new CaptureException("截图失败,文件路径错误");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
               
            }
        }
	}
	/**
	 * Captures the activity window without its status bar and writes it to filePath. A path that
	 * cannot be opened ends in CaptureException.
	 */
	public static void capture(Activity activity, String filePath)
			throws CaptureException {
		Log.v(TAG, "screenCapture to :" + filePath);
		Bitmap bitmapb = getDrawingCache(activity);
		bitmap2File(bitmapb, filePath);
	}

	/**
	 * 返回的异常
	 */
	public static class CaptureException extends Exception {
		private static final long serialVersionUID = 1L;
		private String message;

		public CaptureException(String message) {
			super(message);
			this.message = message;
		}

		@Override
		public String getMessage() {
			return message;
		}
	}

	/**
	 * 截图
	 */
	private static Bitmap getDrawingCache(Dialog activity)
	{
		View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap b = view.getDrawingCache();
        // Unlike the activity version, nothing is cropped: the copy has the full size of the
        // cached dialog decor view.
        Bitmap bitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth() , b.getHeight());
        view.destroyDrawingCache();
        if(b != null){
        	b.recycle();
        }
        return bitmap;

	}
	
	public static void capture2album(final Activity activity, final String fileName,final ScreenShotCallback screenShotCallback) throws CaptureException
	{
	    // new Handler() binds to the calling thread's Looper, so the caller needs a thread that
	    // has one. The capture runs after this method returns, so errors reach the callback and
	    // are not thrown here.
	    new Handler().post(new Runnable() {
	        public void run() {
	            try {
                if (!Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    screenShotCallback.onFailed("无法访问sdcard");
                    return;
                }
                String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                
                File dcimDir = new File(rootDir, "DCIM");
                //创建自己的目录名称
                File fsDir = new File(dcimDir, "Wo");
                if (!fsDir.exists()) {
                    fsDir.mkdir();
                }
                // The same path string is written and then reported, so onSuccess receives the
                // absolute file path under DCIM/Wo.
                capture(activity, rootDir+"/DCIM/Wo/" + fileName);
                screenShotCallback.onSuccess(rootDir+"/DCIM/Wo/" + fileName);
            } catch (Exception e) {
            	e.printStackTrace();
            	 screenShotCallback.onFailed("错误" +e.getMessage());
            }
	        }
	    });
	}
	public static void capture(Dialog activity, String filePath)
			throws CaptureException {
		Log.v(TAG, "screenCapture to :" + filePath);
		Bitmap b = getDrawingCache(activity);
		bitmap2File(b, filePath);
	}
	
	/**
	 * picPath is relative to the DCIM folder on external storage. A missing file is only logged,
	 * and nothing is uploaded.
	 */
	public static void uploadPic(String picPath)
	{
	    Bitmap image = null;
	    String fileRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
	    File f = new File(fileRoot + "/DCIM/" + picPath);
	    try {
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inSampleSize = 1;
	        image = BitmapFactory.decodeStream(new FileInputStream(f), null, o);
	        BriraRaInternal.log(TAG, "image old size "+ o.outWidth +"x"+ o.outHeight+image);
	    }
	    catch (FileNotFoundException e) {
	        BriraRaInternal.log(TAG, e.toString());
	    }
	    if(image!=null)
	    {
	        // The upload path is built from the registered user id; the delegate only logs the
	        // result flag.
	        String userPicUrl = "/xp/users/" + ImagePicker.register_userid() + "/profile_picture";
	        //调用底层接口上传图片
	        ImagePicker.compressAndUpload(image, userPicUrl, new BriraRaInternal.IUploadDelegate() {
	        public void fileUploadedTo(String backUrl, boolean ok) {
                BriraRaInternal.log(TAG, "retult"+ok);
	        };
	    });
	  }
	}
	
	/**
	 * Only sends a broadcast with this action and returns; no result comes back to the caller.
	 */
	public static void captureScreen(final Context context)
	{
	    Intent intent = new Intent("com.android.CAPTURE_SCREEN");
	    context.sendBroadcast(intent);
	}
}
