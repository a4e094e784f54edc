package com.calretro.busquerysystemkee;

import android.content.Context;

public class DBResource {

	/**
	 * The app's name in the language: R.string.app_name for English, else its Chinese name.
	 */
	public static String getAppName(Context context, String lang) {
		// Arguments go in Chinese-then-English order, as Translation.translation takes them.
		return Translation.translation(lang, context.getString(R.string.app_name_zh), context.getString(R.string.app_name));
	}
}
