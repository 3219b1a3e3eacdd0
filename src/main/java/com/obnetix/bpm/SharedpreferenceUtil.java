package com.obnetix.bpm;

import android.content.Context;

/**
 * Reads and writes single values of a named preferences file; the values written are counts.
 */
public class SharedpreferenceUtil {

	public static Object getParam(Context context, String fileName, String key, Object defaultObject) {
		Object value = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getAll().get(key);
		return value == null ? defaultObject : value;
	}

	public static void setParam(Context context, String fileName, String key, Object object) {
		context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putInt(key, (Integer) object).commit();
	}
}
