/*
 * Formats the current system time with a caller-supplied SimpleDateFormat pattern.
 */
package pers.vinken.appiumUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class formatUtil {
	/** 按给定格式返回当前系统时间 */
	public static String getSystemTime(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
