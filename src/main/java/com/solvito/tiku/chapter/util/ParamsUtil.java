package com.solvito.tiku.chapter.util;

import java.util.Locale;

public class ParamsUtil {
	/** 字节数转为 M, 两位小数 */
	public static String byteToM(double bytes) {
		// Locale.US keeps the decimal dot: 1,572,864 bytes gives "1.50".
		return String.format(Locale.US, "%.2f", bytes / 1024 / 1024);
	}

	/** 字节数转为 K, 两位小数 */
	public static String byteToKb(double bytes) {
		return String.format(Locale.US, "%.2f", bytes / 1024);
	}
}
