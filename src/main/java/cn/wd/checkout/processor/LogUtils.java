/*
 * Thin static wrappers over android.util.Log. Both log and debug write at debug level, and logData
 * writes at verbose level.
 */
package cn.wd.checkout.processor;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtils {

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	/**
	 * 请求与返回数据
	 */
	public static void logData(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
