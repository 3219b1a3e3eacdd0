/*
 * Wraps one private preferences file. Reads go straight to the stored values. Puts are staged in a
 * single editor that the constructor makes once, and they reach the file only when save() commits
 * them.
 */
package com.obnetix.bpm.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One preferences file; values put here are written when save() is called.
 */
public class BasePrefs {

	private final SharedPreferences prefs;
	private final SharedPreferences.Editor editor;

	protected BasePrefs(Context context, String prefsName) {
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	protected String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	protected void putString(String key, String value) {
		editor.putString(key, value);
	}

	public void save() {
		editor.commit();
	}
}
