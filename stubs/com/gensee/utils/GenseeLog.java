/* Plain stand-in for the live-class platform SDK's log: hands on to android.util.Log. */
package com.gensee.utils;

import android.util.Log;

public class GenseeLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
