package com.brirara.actionCollection;

/**
 * 符号接口类
 * 实现该接口的类共用其中定义的常量
 * */
public interface Symbol {
	/** 规划性测试代码使用标记 */
	static final boolean test = true;
	/** 接口名作为类标签 */
	static final String TAG = "Symbol";
	/** 字段之间的连接符 如：世纪,21 */
	public final String COL_SEPERATOR = ",";
	/** 日期格式之间的连接符 如：yyyy-MM-dd */
	public final String DATE_SEPERATOR = "-";
	/** 时间格式之间的连接符 如：HH:mm:ss */
	public final String TIME_SEPERATOR = ":";
	/** 文件行之间的分割符 */
	public final String ROW_SEPERATOR = "@";

	/** 游戏状态 进入继续状态 onResume() */
	public final String ONRESUME = "true";
	/** 游戏状态 进入暂停状态 onPause() */
	public final String ONPAUSE = "false";

    /** 暂停后恢复的最大间隔（毫秒），超过则另记一次会话 */
    final public static int MAXINTERVAL = 30000;
	/** 保存游戏时长的键 */
	public final String LASTTIME = "lastTime";
	/** 保存启动时间的键 */
	public final String CREATETIME = "createTime";
	
	// 一次上传的本地数据个数上限
	public final int MAXCOUNT=100;
}
