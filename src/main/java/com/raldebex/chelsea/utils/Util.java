/*
 * Static helpers that read device settings and stored preferences for server calls.
 */
package com.raldebex.chelsea.utils;

import android.content.Context;

public class Util {
	
	/*
	 * Return the language code of the device, sent to the server
	 */
	public static String getLanguage(Context context) {
		// Locale.getLanguage gives the lowercase ISO code, such as en.
		return context.getResources().getConfiguration().locale.getLanguage();
	}
	
	/*
	 * Return the session cookie kept by the account screen, empty when not logged in
	 */
	public static String getCookie(Context context) {
		return context.getSharedPreferences("BluesNewsPrefsFile", Context.MODE_PRIVATE).getString("cookie", "");
	}
}
