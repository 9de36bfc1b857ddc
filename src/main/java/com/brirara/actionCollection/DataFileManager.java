/*
 * Tracks play time across activity resume and pause calls, stores each finished session as one
 * comma-joined row in a local database, and uploads stored rows. initialize must run first: it
 * stores the settings, the context and the DBHelper that the save, load and delete paths use, and
 * it uploads rows left from earlier runs. resume and pause feed commitData, which adds elapsed
 * time to lastTime and writes it to SharedPreferences on each pause, so checkLast can still save
 * it after an abnormal exit. uploadData reads at most MAXCOUNT rows and records their count in
 * delcount, and ActionRequest deletes that many rows after a successful reply.
 */
package com.brirara.actionCollection;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.brirara.api.BriraRaSettings;
import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.request.OrderedArgList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 自动收集数据对外提供Api类 
 * 考虑了异常退出：首次启动时直接处理遗留数据，不参与间隔计算
 * 状态异常（如 false ->false）时强制修正为true
 * */
public class DataFileManager implements Symbol{
	static final boolean useSql = true;

	private static String TAG = "DataFileManager";

	/** 游戏配置状态 */
	private static BriraRaSettings settings = null;

	/**
	 * Set only at the end of initialize; commitData ignores resume and pause calls until then.
	 */
	private static boolean isInitialized = false;
	/** 活动的环境 用来获取资源 一般为当前activty */
	private static Context mContext = null;

	/**
	 * Created in initialize; saveData, loadData and onResponseSucceed use it directly, so none of
	 * them may run before initialize.
	 */
	private static DBHelper helper = null ;
	
	/** 
	 * 游戏状态 默认false 表示没有启动。 初始化数据之后通常进入true ，表示启动
	 */
	private static boolean gameState = false;
	/** 上一个状态所记载的 游戏时间 单位毫秒 游戏状态改变后 更新*/
	private static long lastTime = 0;
	/** 上一个状态计时开始的时间点 单位毫秒 游戏状态改变后更新*/
	private static long preTime = -1;

	/** 启动的时间 */
	private static String createTime = null;

	/** 本次读取的记录数  
	 * 收到response之后按此数删除已上传的记录
	 * */
	private static int delcount = 0;

	/** 
	 * 对外初始化方法
	 * 保存配置，建立数据库并上传遗留数据
	 * @param c 启动用
	 * @param settings 数据收集基本配置
	 * */
	static public void initialize(Context c, BriraRaSettings settings) {
		setSettings(settings);
		mContext = c;
		helper = new DBHelper(c);
		// Runs before isInitialized is set, so rows stored by an earlier run are sent even though
		// timing has not started yet.
		uploadData();
		isInitialized = true;
	}

	public static void Open(){
		uploadData();
	}
	
	public static void uploadData(){
		Log.d(TAG,"UPLOAD DATA");
		OrderedArgList args = new OrderedArgList();
		StringBuffer sb = new StringBuffer();
		// loadData also sets delcount to the number of rows it returns, which onResponseSucceed
		// later uses as the count to delete.
		List<String> s = loadData(mContext, null) ;
		Iterator<String> it = s.iterator(); 
		// Each row is followed by ROW_SEPERATOR, so rows A and B become "A@B@". No request is sent
		// when nothing was read.
		if(it.hasNext()){
			while(it.hasNext()){
				sb.append(it.next());
				sb.append(ROW_SEPERATOR);
			} 	
			args.put("arg0",sb.toString());
			Log.e("uploader","my_arg ="+sb.toString());
			ActionRequest request = new ActionRequest(args);
			request.launch();
			
		}else{
			Log.e("uploader"," my_arg no_data");
		}
		 
	}

	/**
	 * @param settings 置入收集器中的游戏配置
	 * */
	public static void setSettings(BriraRaSettings settings) {
		DataFileManager.settings = settings;
	}

	/** 
	 * 每次切换到activity窗口之后 处理记时行为
	 * @param c 当前activity 
	 * */	
	static public void resume(Context c) {
		commitData(c, ONRESUME);
	}
	/** 
	 * 每次离开activity窗口时 处理记时行为
	 * @param c 当前activity 
	 * */	
	static public void pause(Context c) {
		commitData(c, ONPAUSE);
	}

	/** 
	 * @param c 活动环境 获取资源的。一般为当前的激活的activity
	 * @param state 当前游戏状态   ONRESUME||ONPAUSE
	 */
	private static void commitData(Context c, String state) {
		/* 未初始化时不处理 */
		if (!isInitialized) {
			Log.d(TAG, "DataFileManager has not been initialized ");
			return;
		}
		// corState is the call expected next: after an accepted resume (gameState true) only pause
		// is accepted, and otherwise only resume is accepted.
		String corState = gameState ? ONPAUSE : ONRESUME;

		if (corState.equals(state)) {
			Log.d(TAG, "StateCorrect State = " + state);
			/* 准备参量 */
			Long curTime = System.currentTimeMillis();
			/* 首次启动 */
			if (preTime == -1) {
				// preTime is -1 after startup or after resetData. The first accepted resume
				// therefore only opens a session: checkLast saves any leftover time, and the clock
				// starts without adding an interval.
				Log.d(TAG, "FirstTime,setPreTime");
				/* 检查上次未保存的数据 */
				checkLast(c);
				createTime = getFormatTimeString();				
				if (gameState) {
					Log.d(TAG, "ErrorState,gameState = true");
				}
              /* 状态重置 */
				gameState = (true == test);
			} else {
				/* 已经启动处理计时 */
				int interval = (int) (curTime - preTime);
				// interval is the time since the previous accepted call. On a resume it is the
				// paused time, and on a pause it is the played time.
				if (false == gameState) {
					Log.d(TAG, "false->true,");
					// A pause shorter than MAXINTERVAL still counts toward the session, so 12000
					// ms paused adds 12000 to lastTime. A pause of 30000 ms or more saves the
					// session under its old createTime and starts a new one.
					if (interval < MAXINTERVAL) {
						Log.d(TAG, "interval ok :" + interval);
						lastTime += interval;
					} else {
						/* 最后数据处理 */
						Log.d(TAG, "interval too long :" + interval + "  savedata");
						saveData(c, state);
						resetData(c);
						createTime = getFormatTimeString();
					}
					/* 状态重置 */
					gameState = (true == test);
				} else {
					// The played interval is added to lastTime, and lastTime and createTime are
					// persisted so that checkLast can recover them if the process ends before the
					// session row is written.
					Log.d(TAG, "true->false SaveLastTime");
					/* true->false */
					lastTime += interval;
					/* 保存 */
					SharedPreferences sp = c.getSharedPreferences(TAG,
							Context.MODE_PRIVATE);
					SharedPreferences.Editor se = sp.edit();
					se.putLong(LASTTIME, lastTime).commit();
					se.putString(CREATETIME, createTime).commit();
					/* 状态重置 */
					gameState = (true != test);
				}

			}
			/* 数据更新 */
			preTime = curTime;
		} else {
			/* 状态异常 按首次启动处理 */
			Log.d(TAG, "errorState State = " + state);
			/* 状态重置 */
			gameState = (true == test);
			if (true != false) {
				// An unexpected call drops the accumulated time without saving it and starts over:
				// the new session starts now.
				resetData(c);
				gameState = (true == test);				
				createTime = getFormatTimeString();
				preTime = System.currentTimeMillis();
			} else {
				resetData(c);
			}
	
		}
	}

	/** 游戏启动时候，执行的遗留数据检查 */
	private static void checkLast(Context c) {
		SharedPreferences sp = c.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		// resetData writes 0 to LASTTIME, so only a nonzero stored value means there is an unsaved
		// session to turn into a row.
		Long last = sp.getLong(LASTTIME, 0);
		if (last != 0) {
			lastTime = last;
			createTime = sp.getString(CREATETIME, null);
			Log.d(TAG, "find unsaved Data ,daveData:" + createTime);
			// The state argument is not used by saveData; only lastTime and the restored
			// createTime shape the row.
			saveData(c, TAG);
			resetData(c);
		}
	}

	/** 重置各种状态参数 */
	private static void resetData(Context c) {
		Log.d(TAG, "resteData");
		gameState = (true != test);
		lastTime = 0;
		preTime = -1;
		createTime = null;
		SharedPreferences sp = c.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor se = sp.edit();
		// Only LASTTIME is cleared. A stale CREATETIME is harmless, because checkLast reads it
		// only when LASTTIME is nonzero.
		se.putLong(LASTTIME, lastTime).commit();

	}

	/** 数据处理统一 , 收尾工作在在里调用 */
	private static void saveData(Context c, String state) {
		// createTime has the form date,time, so the split yields the date and the time. The row is
		// date, settings id, device id, time and whole seconds; for example, 95500 ms of lastTime
		// is written as 95.
		String[] s = createTime.split(COL_SEPERATOR);
		String sData = s[0] + COL_SEPERATOR + settings.id + COL_SEPERATOR
				+ getDeviceID(c) + COL_SEPERATOR + s[1] + COL_SEPERATOR
				+ (lastTime / 1000);
		/* 存储函数 */
		Log.d(TAG, "saveOneSession:" + sData);

		saveData(c, s[0], sData);
	}

	/**
	 * 获取唯一的设备号，标记设备的唯一性。
	 * @param c 未使用
	 * @return 设备号
	 * */
	public static String getDeviceID(Context c) {
		// The context argument is ignored; the id comes from the shared internal instance.
		return BriraRaInternal.getInstance().getUDID();
	}

	/** 获取yyyy-MM-dd,HH:mm:ss 格式的时间 */
	public static String getFormatTimeString() {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy" + DATE_SEPERATOR + "MM" + DATE_SEPERATOR + "dd"
						+ COL_SEPERATOR + "HH" + TIME_SEPERATOR + "mm"
						+ TIME_SEPERATOR + "ss");
		Date curDate = new Date(System.currentTimeMillis());
		String strCurrentTime = formatter.format(curDate);
		return strCurrentTime;
	}

	/** 获取yyyy-MM-dd 格式的时间 */
	public static String getFormatTimeOndayString() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy" + DATE_SEPERATOR
				+ "MM" + DATE_SEPERATOR + "dd");
		Date curDate = new Date(System.currentTimeMillis());
		String strCurrentTime = formatter.format(curDate);
		return strCurrentTime;
	}

	/** 获取4小时之后的yyyy-MM-dd 格式的日期 */
	public static String getFormatTimeOndayLastString() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy" + DATE_SEPERATOR
				+ "MM" + DATE_SEPERATOR + "dd");
		// Adds four hours (14,400,000 ms) before formatting, so from 20:00 onward the result is
		// the next day's date.
		Date curDate = new Date(System.currentTimeMillis()+4*60*60*1000);
		String strCurrentTime = formatter.format(curDate);
		return strCurrentTime;
	}
	/**
     * 增加或减少天数
     * @param delay 天数
     * @return yyyy-MM-dd 格式的日期，出错时为空串
	 */
	public static String getNextDay(String delay) {

		try{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy" + DATE_SEPERATOR
				+ "MM" + DATE_SEPERATOR + "dd");
		String mdate = "";

		
		Date d = new Date(System.currentTimeMillis());
		// The calculation works in seconds, so a delay of "-1" subtracts 86400. A non-numeric
		// delay makes parseInt throw; the exception is caught and the method returns an empty
		// string.
		long myTime = (d.getTime() / 1000) + Integer.parseInt( delay ) * 24 * 60 * 60;
		d.setTime(myTime * 1000);
		mdate = formatter.format(d);
	
		return mdate;
		}
		catch (Exception e){

		
		}
		return "";
		
	}
	/** 数据存储方法 */
	static public void saveData(Context c, String path, String sData) {
		// The path argument is ignored. Each call inserts one row that holds sData in the name
		// column.
		ContentValues values= new ContentValues();
		values.put("name", sData);
		helper.insert(values);
		
	}

	/**
	 * 读入数据
	 * @param c
	 * @param path 无效参数
	 * */
	static public List<String> loadData(Context c,String path) {
		List<String> ls = new ArrayList<String>();
		Cursor dbc = helper.query();
		delcount = 0;
		// delcount is reset first and counts each row added, so it always equals the size of the
		// returned list. At most MAXCOUNT (100) rows are read, taking the text from column 1.
		while(dbc.moveToNext()&&delcount<MAXCOUNT){	
			delcount++;
			ls.add(dbc.getString(1));
		}
		dbc.close();
		return ls;
	}

	/*
	 * 只有在收到response之后， 才会执行这个删除方法
	 * 防止上传失败的情况下，只有收到response之后，才会执行删除方法。
	 * 如果失败，下次在采用读取的方式，读取本地保存上次退出时没有上传成功的情况下上次已经收集到得数据
	 * */
	static public void onResponseSucceed (){
		// Uses the count from the latest loadData and clears it, so a second reply for the same
		// rows (two uploads in flight) deletes nothing more; zero means nothing was read.
		if(delcount>0){
			Log.d(TAG, "delcount="+delcount);
			helper.delAll(delcount);
			delcount = 0;
		}
	}
}
