/*
 * Public start-up entry. initialize creates the BriraRaInternal singleton first, because every
 * later step reads it. It then prepares the UserDB and CachesDB folders and databases, copies
 * paths and the screen size into WebNav's static fields, and starts data collection. When no user
 * is logged in, it opens NewIntroFlow.
 */
package com.brirara.api;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;

import com.brirara.actionCollection.DataFileManager;
import com.brirara.api.resource.User;
import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.db.CachesDB;
import com.brirara.internal.db.UserDB;
import com.brirara.internal.ui.NewIntroFlow;
import com.brirara.internal.ui.WebNav;

import java.io.File;

/**
 * SDK入口：游戏启动时调用 initialize
 */
public class BriraRa {

	/**
	 * 初始化SDK：数据库、目录、数据收集，未登录时打开启动页面
	 */
	public static void initialize(Activity activity, BriraRaSettings settings) {
		BriraRaInternal.initialize(activity, settings);

		UserDB.initPath(activity);
		new File(UserDB.rootPath).mkdirs();
		UserDB.init(activity);
		UserDB.getWriteableDatabase();

		CachesDB.initPath(activity);
		new File(CachesDB.rootPath).mkdirs();
		CachesDB.init(activity);
		CachesDB.getWriteableDatabase();

		// Drops the last character of CachesDB.rootPath, e.g. "/a/b/" becomes "/a/b", so this must
		// come after CachesDB.initPath has set that path.
		WebNav.rootPath = CachesDB.rootPath.substring(0, CachesDB.rootPath.length() - 1);
		WebNav.packageName = activity.getPackageName();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		WebNav.WIDTH = dm.widthPixels;
		WebNav.HEIGHT = dm.heightPixels;

		DataFileManager.initialize(activity, settings);

		if (!BriraRaInternal.getInstance().isUserLoggedIn()) {
			activity.startActivity(new Intent(activity, NewIntroFlow.class));
		}
	}

	public static User getCurrentUser() {
		return BriraRaInternal.getInstance().getCurrentUser();
	}
}
