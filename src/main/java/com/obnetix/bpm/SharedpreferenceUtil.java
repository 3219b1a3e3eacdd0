package com.obnetix.bpm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes single values of a named preferences file.
 */
public class SharedpreferenceUtil {

	public static Object getParam(Context context, String fileName, String key, Object defaultObject) {
		Object value = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getAll().get(key);
		return value == null ? defaultObject : value;
	}

	public static void setParam(Context context, String fileName, String key, Object object) {
		SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
		if (object instanceof Integer) {
			editor.putInt(key, (Integer) object);
		} else {
			editor.putString(key, String.valueOf(object));
		}
		editor.commit();
	}
}
