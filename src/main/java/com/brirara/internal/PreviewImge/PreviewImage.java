/*
 * Builds dim, transparent dialogs for three image flows: sending a picked picture to a receiver as
 * a message, uploading a profile picture, and viewing a downloaded picture with drag, pinch-zoom
 * and save. Each factory creates the dialog and wires its buttons. Upload and download callbacks
 * are posted through a Handler, so their UI work runs on the thread that built the dialog. The
 * flows share static state: the working bitmap mbitmap, the rotation count, the handler, and, for
 * the viewer, the matrices, touch mode and gesture points. Opening another dialog resets or
 * replaces that state under any dialog already open.
 */
package com.brirara.internal.PreviewImge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.util.Base64;
import android.util.FloatMath;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.brirara.internal.ImagePicker;
import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.control.BaseCallback;
import com.brirara.internal.control.ImageLoader;
import com.brirara.internal.control.ResourceStorage;
import com.brirara.internal.control.Uploadimg;
import com.brirara.internal.ui.WebNav;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

public class PreviewImage {
	/**
	 * The touch mode stays NONE with no gesture, becomes DRAG on the first finger down, and
	 * becomes ZOOM when a second finger lands more than 10 px away.
	 */
	private static final int NONE = 0;//初始状态   
 	private static final int DRAG = 1;//拖动   
 	private static final int ZOOM = 2;//缩放  
	/**
	 * The bitmap that the send, upload and save actions act on; each rotation replaces it, so the
	 * uploaded image matches the displayed one.
	 */
	static Bitmap mbitmap;
	static Matrix matrix=null;
	static Matrix savedMatrix=null;
	/**
	 * Read on ACTION_MOVE to choose between translating and scaling the viewer matrix.
	 */
	static int mode=NONE;
	static PointF start = new PointF();//开始点   
    static PointF mid = new PointF();//两指中心点   
    static float oldDist;//两指间的长度   
    /**
     * Counts left-rotation taps downward from 0; postRotate turns it into a quarter-turn count
     * with count % 4.
     */
    private static int count=0;
    private static int scale=0;
    
    /**
     * Static and reassigned by both upload factories; the upload callbacks read it when they fire,
     * not when the dialog was created.
     */
    static Handler handler;

	/**
	 * dimAmount runs from 0 for no dimming to 1 for full black. The attributes must be written
	 * back with setAttributes for the change to apply.
	 */
	public static void setDimAmount(Dialog dialog, float dimAmount) {
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = dimAmount;
		dialog.getWindow().setAttributes(lp);
	}
	
	/**
	 * The send button first saves the current mbitmap as JPEG under fileName, then shows progress
	 * and uploads it for receiver_id. On success the returned message id is passed to the page
	 * script and both dialogs close. On failure an error dialog appears and the preview stays
	 * open, so the user can send again.
	 */
	public static Dialog CreatPictureDialog(final WebNav context, final Bitmap mBitmap, final String fileName,
			final String receiver_id, Display display) {
		count = 0;
		mbitmap = mBitmap;

		handler = new Handler();

		final Dialog dialog = new Dialog(context, BriraRaInternal.getInstance().getResource("@style/Transparent"));
		dialog.setContentView(BriraRaInternal.getInstance().getResource("@layout/wo_picture_message"));
		setDimAmount(dialog, 0.7f);
		final ImageView imageView = (ImageView) dialog.findViewById(BriraRaInternal.getInstance().getResource(
				"@id/of_pictrue_img"));
		imageView.setImageBitmap(mBitmap);

		final ProgressDialog progressDialog = LoadProgressDialog(context, "发送中...");
		Button button = (Button) dialog.findViewById(BriraRaInternal.getInstance().getResource("@id/of_picture_bt"));

		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				try {
					// An I/O failure here is only logged; the progress dialog and the upload still
					// follow.
					ResourceStorage.saveResource(fileName, Bitmap2Bytes(mbitmap));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				progressDialog.show();
				Uploadimg.getInstance().reqSetIcon(fileName, receiver_id, new BaseCallback() {

					@Override
					public void onSuccess(final Object model) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// The upload callback's model is cast to a String message id,
								// which is placed inside a single-quoted JavaScript string
								// literal.
								final String messageid = (String) model;
								WebNav
										.executeJavascript("try { OF.page.instantMessagePicture('" + messageid
												+ "'); } catch (e) {}");
								BriraRaInternal.log("ForTest", "messageid＝ " + messageid);

								dialog.dismiss();
								progressDialog.dismiss();
							}
						});
					}

					@Override
					public void onFailed(final Status status, final String message) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Only the progress dialog is closed, so the preview stays
								// available for another attempt.
								BriraRaInternal.getInstance().displayErrorDialog(message);
								progressDialog.dismiss();
							}
						});
					}

				}, new Uploadimg.ImageLoadCallback() {

					@Override
					public void Update(final Integer progress) {
						// Progress reported by the uploader is forwarded through the handler
						// before it reaches the progress dialog.
						handler.post(new Runnable() {
							@Override
							public void run() {

								progressDialog.setProgress(progress);
							}
						});
					}
				});
			}
		});

		// This one matrix is reused for every tap, and postRotate resets it each time. Each
		// rotation starts from the original mBitmap, not the already rotated mbitmap. After three
		// taps count is -3 and -3 % 4 is -3 in Java, so the angle is -90 * -3 = 270 degrees. After
		// four taps it is 0, which gives the original image.
		final Matrix matrix_t = new Matrix();
		Button bt_left = (Button) dialog.findViewById(BriraRaInternal.getInstance().getResource("@id/button1"));
		bt_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				count--;
				mbitmap = postRotate(matrix_t, mBitmap, imageView, -90.0f, count);
			}
		});

		Button bt_cancel = (Button) dialog.findViewById(BriraRaInternal.getInstance().getResource("@id/button3"));
		bt_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				progressDialog.dismiss();
				// Cancelling, whether by this button or by the back key in onCancel below, reopens
				// the picture picker for the same receiver.
				ImagePicker.show_instantMessagePicture(context, WebNav.rootPath, ImagePicker.getreceiver_id());
			}
		});
		dialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				ImagePicker.show_instantMessagePicture(context, WebNav.rootPath, ImagePicker.getreceiver_id());
			}
		});

		return dialog;

	}

	/**
	 * The upload button runs a timed progress animation next to the real upload of mbitmap to the
	 * user's profile picture endpoint. On success the page is told the new URL, the preview closes
	 * and a toast confirms the change. On failure only the progress dialog closes.
	 */
	public static Dialog CreatHeadPictureDialog(final Activity context, final Bitmap mBitmap,
			final String user_id) {
		count = 0;
		scale = 0;
		mbitmap = mBitmap;

		handler = new Handler();

		final Dialog dialog = new Dialog(context, BriraRaInternal.getInstance().getResource("@style/Transparent"));
		dialog.setContentView(BriraRaInternal.getInstance().getResource("@layout/wo_picture_message"));
		setDimAmount(dialog, 0.7f);
		final ImageView imageView = (ImageView) dialog.findViewById(BriraRaInternal.getInstance().getResource(
				"@id/of_pictrue_img"));
		imageView.setImageBitmap(mBitmap);

		final ProgressDialog progressDialog = LoadProgressDialog(context, "上传中...");
		final Button button = (Button) dialog.findViewById(BriraRaInternal.getInstance().getResource(
				"@id/of_picture_bt"));

		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button loses focus while the upload runs, and the upload callback restores
				// it.
				button.setFocusable(false);
				progressDialog.show();
				new Thread() {
					public void run() {
						// The bar advances from 0 to 100, one step every 50 ms (101 steps, about 5
						// seconds), whatever the state of the real upload.
						int m_count=0;
						while (m_count <= 100) {
							try {
								progressDialog.setProgress(m_count++);
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					};
				}.start();
				String apiPath = "/xp/users/" + user_id + "/profile_picture";
				ImagePicker.compressAndUpload(mbitmap, apiPath,
						new BriraRaInternal.IUploadDelegate() {

							@Override
							public void fileUploadedTo(String url, boolean succ) {
								// When the upload fails, only the progress dialog is dismissed and
								// the button restored; the preview stays open with no message.
								if (succ) {
									WebNav
											.executeJavascript("try { OF.page.onProfilePictureChanged('" + url
													+ "'); } catch (e) {}");
									dialog.dismiss();

									Toast.makeText(
											context,
											BriraRaInternal.getRString(BriraRaInternal.getInstance().getResource(
													"@string/of_profile_pic_changed")), Toast.LENGTH_SHORT).show();
									progressDialog.setProgress(100);
								}
								progressDialog.dismiss();
								button.setFocusable(true);
							}
						});
			}
		});

		final Matrix matrix_t = new Matrix();
		Button bt_left = (Button) dialog.findViewById(BriraRaInternal.getInstance().getResource("@id/button1"));
		bt_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				count--;
				mbitmap = postRotate(matrix_t, mBitmap, imageView, -90.0f, count);
			}
		});

		Button bt_cancel = (Button) dialog.findViewById(BriraRaInternal.getInstance().getResource("@id/button3"));
		bt_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				progressDialog.dismiss();
			}
		});

		return dialog;

	}

	/**
	 * Downloads Url, then on the handler's thread decodes the file at screen size, centres it, and
	 * wires the save button and the touch gestures. The close button uses the of_picture_bt id. If
	 * the download fails, only a toast is shown and the dialog stays open without an image.
	 */
	public static Dialog CreatPictureDialogShow(final Activity activity, final String Url,
			Display display) {
		count = 0;
		scale = 0;
		final Handler mHandler = new Handler();

		final Dialog dialog = new Dialog(activity, BriraRaInternal.getInstance().getResource("@style/Transparent"));
		dialog.setContentView(BriraRaInternal.getInstance().getResource("@layout/wo_picture_show"));
		setDimAmount(dialog, 0.7f);

		final ImageView imageView = (ImageView) dialog.findViewById(BriraRaInternal.getInstance().getResource(
				"@id/of_pictrue_img"));
		ImageLoader.downLoad(Url, new ImageLoader.DownloadCallback() {

			@Override
			public void onSuccess(final String filePath) {

				mHandler.post(new Runnable() {
					public void run() {

						Button bt_save = (Button) dialog.findViewById(BriraRaInternal.getInstance()
								.getResource("@id/of_picture_btsave"));
						matrix = new Matrix();
						savedMatrix = new Matrix();

						// getMBitmap is called twice: the first bitmap is displayed, the second is
						// kept in mbitmap for centring and saving.
						Bitmap bitmap = ImagePicker.getMBitmap(WebNav.WIDTH, WebNav.HEIGHT, filePath);
						mbitmap = ImagePicker.getMBitmap(WebNav.WIDTH, WebNav.HEIGHT, filePath);

						imageView.setImageBitmap(bitmap);

						// Translates by half the free space. A 600 px wide bitmap on a 720 px wide
						// screen moves right by (720 - 600) / 2 = 60 px. A bitmap larger than the
						// screen gets a negative offset and stays centred.
						matrix.postTranslate((WebNav.WIDTH - mbitmap.getWidth()) / 2, (WebNav.HEIGHT - mbitmap
								.getHeight()) / 2);
						imageView.setImageMatrix(matrix);

						bt_save.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								final AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle("保存图片").setMessage(
										"把照片保存到相册");
								b.setNegativeButton("取消", null);
								b.setPositiveButton("确定", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialogInterface, int which) {
										try{
											String uuid = "";
											// The least significant UUID bits form a signed long.
											// A value such as -123 gives "-123", which splits into
											// "" and "123", so parts[1] keeps the digits without
											// the sign. A positive value gives a single part.
											long lUUID = UUID.randomUUID().getLeastSignificantBits();
											String[] parts = String.valueOf(lUUID).split("-");
											uuid = parts.length > 1 ? parts[1] : parts[0];
											ImagePicker.saveFile(mbitmap, uuid + ".png");
											Toast.makeText(activity, "保存成功", Toast.LENGTH_SHORT).show();
										} catch(IOException e) {
											Toast.makeText(activity, "保存失败", Toast.LENGTH_SHORT).show();
											e.printStackTrace();
										}
										b.create();
									}
								});

								b.show();
							}
						});

						final FrameLayout frame = (FrameLayout) dialog.findViewById(BriraRaInternal.getInstance()
								.getResource("@id/frame"));
						imageView.setOnTouchListener(new OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {

								ImageView view = (ImageView) v;
								// ACTION_MASK strips the pointer index bits so that the
								// POINTER_DOWN and POINTER_UP cases match for any finger.
								switch (event.getAction() & MotionEvent.ACTION_MASK) {
								// 设置拖动模式
								case MotionEvent.ACTION_DOWN:
									// The matrix is saved at the start of the gesture so that each
									// move applies its offset to this snapshot. Without it, the
									// offsets would add up on every event.
									savedMatrix.set(matrix);
									start.set(event.getX(), event.getY());
									mode = DRAG;
									break;
								// 如果两个指头滑下后
								case MotionEvent.ACTION_POINTER_DOWN:
									oldDist = spacing(event);
									// Finger spreads of 10 px or less are ignored because oldDist
									// later becomes the divisor of the zoom ratio.
									if (oldDist > 10f) {
										savedMatrix.set(matrix);
										midPoint(mid, event);
										mode = ZOOM;
									}
									break;
								case MotionEvent.ACTION_UP:
								case MotionEvent.ACTION_POINTER_UP:
									mode = NONE;

									// Movement under 5 px on both axes counts as a tap, which
									// toggles the frame overlay between visible and gone.
									if (Math.abs((int) event.getX() - start.x) < 5 && Math.abs((int) event.getY() - start.y) < 5) {
										if (frame.getVisibility() == View.VISIBLE) {
											frame.setVisibility(View.GONE);
										} else {
											frame.setVisibility(View.VISIBLE);
										}
									}
									break;
								case MotionEvent.ACTION_MOVE:
									if (mode == DRAG) {
										matrix.set(savedMatrix);
										matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
									} else if (mode == ZOOM) {
										float newDist = spacing(event);
										if (newDist > 10f) {
											matrix.set(savedMatrix);
											// The ratio is taken against the spread at the second
											// touch. Fingers that start 100 px apart and move to
											// 150 px give a scale of 1.5 around the midpoint.
											float scale = newDist / oldDist;
											matrix.postScale(scale, scale, mid.x, mid.y);
										}
									}
									break;
								}
								// The matrix is applied after every event. Returning true consumes
								// the touch, which keeps the move and up events coming to this
								// listener.
								view.setImageMatrix(matrix);
								return true;
							}
						});
					}
				});
			}

			public void onFailed(int responseCode, String errorMessage) {
				mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});

		Button bt_cancel = (Button) dialog.findViewById(BriraRaInternal.getInstance().getResource(
				"@id/of_picture_bt"));
		bt_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		return dialog;

	}
	
	/**
	 * Rebuilds the bitmap rotated by rotate * (count % 4) with filtering. count % 4 keeps the sign
	 * of count, so the factor here runs from -3 to 0. The matrix is reset first, so earlier
	 * rotations do not add up. A new bitmap is created on every call and set on imageView.
	 */
	public static Bitmap postRotate(Matrix matrix, Bitmap mBitmap, ImageView imageView, float rotate, int count) {
		matrix.reset();
 		int flat=count%4;
 		matrix.postRotate(rotate*flat);
		mBitmap= Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
		imageView.setImageBitmap(mBitmap);
		return mBitmap;
	}
	
    public static void recycleBitmap(Bitmap bitmap)
    {
        // Skips null bitmaps and bitmaps that are already recycled, so calling this twice is
        // harmless.
        if(bitmap != null && !bitmap.isRecycled())
        {
            bitmap.recycle();
        }
    }
	
    public static Bitmap createScaledBitmap(Bitmap srcBitmap, int scaledWidth, int scaledHeight, Bitmap.Config config)
    {
        Bitmap localBitmap;
        // When the size already matches, a mutable copy is made in the requested config. Otherwise
        // the bitmap is scaled with filtering, and config plays no part.
        if (scaledWidth == srcBitmap.getWidth() && scaledHeight == srcBitmap.getHeight())
        {
            localBitmap = srcBitmap.copy(config, true);
        }else
        {
            localBitmap = Bitmap.createScaledBitmap(srcBitmap, scaledWidth, scaledHeight, true);
        }
        return localBitmap;
    }
    
    static byte[] Bitmap2Bytes(Bitmap bm){     
        ByteArrayOutputStream baos = new ByteArrayOutputStream();     
       // Encodes as JPEG at quality 60 into memory; this is what the send dialog saves before
       // uploading.
       bm.compress(Bitmap.CompressFormat.JPEG, 60, baos);     
       return baos.toByteArray();     
    } 
    
	
	/**  
	    * 计算两指之间的距离  
	    * @param event  
	    * @return 两指间的距离  
	    */  
	   static float spacing(MotionEvent event) {  
		   // Uses pointer indices 0 and 1, so the event must carry at least two pointers. Pointers
		   // at (0,0) and (3,4) give 5.
		   float x = event.getX(0) - event.getX(1);   
	       float y = event.getY(0) - event.getY(1);   
	       return FloatMath.sqrt(x * x + y * y);    
	   }  
	 
	   /**  
	    * 计算两指的中心点  
	    * @param point  
	    * @param event  
	    */   
	   static void midPoint(PointF point, MotionEvent event) {  
	       // Pointers at (10,20) and (30,60) give the midpoint (20,40).
	       float x = event.getX(0) + event.getX(1);   
	       float y = event.getY(0) + event.getY(1);   
	       point.set(x / 2, y / 2);    
       }   
	   /**
		 * 读取文件并进行Base64编码
		 * 
		 * @param fileName
		 * @return
		 */
		public static String httpPostBase64(String fileName) {

			String data = "";
			try {

				File file = new File(fileName);
				FileInputStream in = new FileInputStream(file);
				// Reads with a single read call into a buffer 100 bytes larger than the file, and
				// encodes only the count that call returns.
				byte[] buffer = new byte[(int) file.length() + 100];
				int length = in.read(buffer);
				in.close();
				data = Base64.encodeToString(buffer, 0, length, Base64.DEFAULT);

			} catch (Exception e) {
			}

			return data;
		}
		
		/**
		 * Builds a horizontal, determinate, cancelable progress dialog but does not show it; the
		 * callers show it when an upload starts.
		 */
		public static ProgressDialog LoadProgressDialog(Activity activity, String messege) {
			ProgressDialog xh_pDialog = new ProgressDialog(activity);

			// 页面加载精度条
			xh_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置对话框式样
			xh_pDialog.setTitle("提示");// 标题
			xh_pDialog.setMessage(messege);// 对话框显示的信息
			xh_pDialog.setIcon(android.R.drawable.ic_menu_upload);// 表明的图标
			xh_pDialog.setIndeterminate(false);// 设置进程条是精确显示还要模糊显示
			// The bar starts full. The profile upload thread resets it to 0, and the send flow
			// sets it from upload reports.
			xh_pDialog.setProgress(100);// 当前进度
			xh_pDialog.setCancelable(true);// 是否能够取消，也就是按返回键是否能够消失
			return xh_pDialog;

		}
	   
}
