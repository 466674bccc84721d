/* Plain stand-in for the live-class platform SDK's chat resources (emoji), which nothing here shows. */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {
	public static void initChatResource(Context context) {
	}
}
