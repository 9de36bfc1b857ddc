/*
 * Keeps a small draggable button floating above other apps and calls ScreenShotHelp.onClick() when
 * it is tapped. onCreate starts a ScanThread whose constructor builds the button window. The
 * thread polls the front task every 500 ms and calls show() or hide(). Those calls post the window
 * add and remove work to the Handler created in onCreate, while the scan thread also reads the
 * isShown flag they set. The WindowManager and LayoutParams are static, so every instance shares
 * them. Stopping the scan on unbind or destroy lets the thread end and hide the button.
 */
package com.brirara.internal.screenshot;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brirara.api.resource.ScreenShotHelp;
import com.brirara.internal.BriraRaInternal;

import java.util.List;

public class FloatingWindowService extends Service {

	private boolean isShown = false;
	private ScanThread thread;
	private ActivityManager activityManager;
	private  Handler handler;
	public static final String EXTRA_MOVEABLE = "moveable";
	LinearLayout layout;

	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (thread != null) {
			thread.stopScan();
		}
		Log.e("cxs", " onUnbind()");
		return super.onUnbind(intent);
	}

	public class MyBinder extends Binder {
		FloatingWindowService getService() {
			return FloatingWindowService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		activityManager = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);

		handler = new Handler();

		// The ScanThread constructor calls createFloatView(), so wm, params and layout exist before
		// onStart() uses params.
		if (thread == null) {
			thread = new ScanThread(this);
			thread.start();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 服务停止时结束扫描，扫描线程结束时隐藏悬浮按钮
		if (thread != null) {
			thread.stopScan();
		}

	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Moves the button back to the top-left corner; the new coordinates reach the window the
		// next time show() adds it.
		params.x = 0;
		params.y = 0;
		hide();
		show();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// super runs onStart; the system will not recreate this service after killing it.
		super.onStartCommand(intent, flags, startId);
		return START_NOT_STICKY;
	}

	private static WindowManager wm;
	private static WindowManager.LayoutParams params;

	private void createFloatView() {

		layout = new LinearLayout(this.getApplicationContext());

		btn_floatView = new Button(this.getApplicationContext());

		btn_floatView
				.setBackgroundResource(BriraRaInternal
						.getInstance().getResource("@drawable/wo_screen_shot_bt"));

		wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		// 设置LayoutParams(全局变量）相关参数
		params = new WindowManager.LayoutParams();

        // The window sits above ordinary app windows. NOT_TOUCH_MODAL sends touches outside the
        // button to the windows behind it, and NOT_FOCUSABLE keeps key input away from it.
        params.type = LayoutParams.TYPE_PRIORITY_PHONE; //设置window type
      params.format = PixelFormat.RGBA_8888; //设置图片格式，效果为背景透明
      //设置Window flag
      params.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                               | LayoutParams.FLAG_NOT_FOCUSABLE;
		
		// These sizes are in pixels, so the button's physical size varies with screen density.
		params.width = 78;
		params.height = 58;

		layout.addView(btn_floatView);

		btn_floatView.setOnTouchListener(new OnTouchListener() {
			// These hold the raw screen coordinates and the window position at touch-down; every
			// move is measured from them, not from the previous move.
			int lastX, lastY, paramX, paramY;

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastX = (int) event.getRawX();
					lastY = (int) event.getRawY();
					paramX = params.x;
					paramY = params.y;
					break;
				case MotionEvent.ACTION_MOVE:
					int dx = (int) event.getRawX() - lastX;
					int dy = (int) event.getRawY() - lastY;
					params.x = paramX + dx;
					params.y = paramY + dy; 

					// params already holds the new offset, but the window moves only once the
					// finger leaves a 10 px box around the start point. Starting at (200,300), a
					// move to (205,304) changes nothing on screen, while (215,300) shifts the
					// window 15 px right.
					if (Math.abs((int) event.getRawX() - lastX) < 10
							&& Math.abs((int) event.getRawY() - lastY) < 10) {
						break;
					}
					wm.updateViewLayout(layout, params);

					break;

				case MotionEvent.ACTION_UP:
					// A release within 5 px of the touch-down point on both axes counts as a tap;
					// a longer drag does nothing on release.
					if (Math.abs((int) event.getRawX() - lastX) < 5
							&& Math.abs((int) event.getRawY() - lastY) < 5) {
						ScreenShotHelp.onClick();
						break;
					}
				}
				return true; 
			}
		}); 
		params.x =  0;
		params.y = 0;
		// With TOP|LEFT gravity, x and y are offsets from the top-left corner of the screen.
		params.gravity = Gravity.TOP| Gravity.LEFT;

	}

	private class ScanThread extends Thread {
		private Context context;
		private boolean scaning = true;
		 
		public ScanThread(Context context) {
			this.context = context;
			createFloatView();
			Log.e("cxs", "初始化悬浮按钮");
		}

		@Override
		public void run() {
			while (scaning) {
				List<RunningTaskInfo> runningList = activityManager
						.getRunningTasks(1);
				// The button shows only while this package's task is in front, its top activity is
				// outside com.brirara, com.android and com.htc, and the preference allows it.
				if (runningList != null && runningList.size() > 0) {
					if (scaning) {
						RunningTaskInfo taskinfo = runningList.get(0);
						if (!taskinfo.baseActivity.getPackageName().equals(
								getPackageName())) {
							hide();

						} else {
							ComponentName cn = activityManager.getRunningTasks(
									1).get(0).topActivity;
							if (cn.getClassName().startsWith(
									"com.brirara")) {
								hide();
							} else if (cn.getClassName().startsWith(
									"com.android")
									|| cn.getClassName().startsWith("com.htc")) {
								hide();
							} else {
								if (getShotscreenState().equals("true")) {
									show();
								} else {
									hide();
								}
							}

						}
					}
				}

				// When scanning has stopped, the sleep is skipped, so the loop ends without one
				// more 500 ms wait.
				try {
					if (scaning) {
						sleep(500);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// The loop has ended; the final hide() removes the button if it is showing.
			FloatingWindowService.this.thread = null;
			hide();
		}

		void stopScan() {
			this.scaning = false;
		}

	}

	private Button btn_floatView;

	/**
	 * 显示悬浮按钮
	 */
	public void show() {
		if (isShown) {
			return;
		}
		handler.post(new Runnable() {
			public void run() {
				try {
					// Removing first means a layout that is still attached is not added twice;
					// errors from either call are ignored.
					wm.removeView(layout);
				} catch (Exception e) {
				}
				try {

					wm.addView(layout, params);
				} catch (Exception e) {
				}

				isShown = true;
			}
		});
	}

	/**
	 * 隐藏悬浮按钮
	 */
	public void hide() {
		if (!isShown) {
			return;
		}

		handler.post(new Runnable() {
			public void run() {
				try {
                    wm.removeView(layout);
                } catch (RuntimeException e) {
                }
				isShown = false;
			}
		});
	}

	public static final String OPERATION = "operation";
	public static final int OPERATION_SHOW = 100;
	public static final int OPERATION_HIDE = 101;

	/**
	 * Reads the user's switch from the private ShotscreenState preferences. An unset value counts
	 * as "true", and any other stored value keeps the button hidden.
	 */
	public String getShotscreenState() {

		SharedPreferences ShotscreenState = getSharedPreferences(
				"ShotscreenState", MODE_PRIVATE);
		String state = ShotscreenState.getString("ShotscreenState", "true");
		return state;

	}
	
}
