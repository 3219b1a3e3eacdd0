/*
 * Reads and writes the user's name, password, stored user info, domain and web state as strings in
 * the preference store named by PREFS_NAME. It does this through BasePrefs' putString and
 * getString.
 */
package com.obnetix.bpm.prefs;

import android.content.Context;

public class UserPrefs extends BasePrefs {

	private static final String PREFS_NAME = "UserPrefs";

	private final String USER_NAME = "user_name";
	private final String PASS_WORD = "password";
	private final String USER_INFO = "user_info";
	private final String DOMAIN = "domain";
	private final String WEB_STATE = "web_state";
	private UserPrefs(Context context) {
		super(context, PREFS_NAME);
	}

	/**
	 * Returns a fresh wrapper on every call; the only state is in the stored values.
	 */
	public static UserPrefs get(Context context) {
		return new UserPrefs(context);
	}

	public void setUserName(String value) {
		putString(USER_NAME, value);
	}

	public String getUserName() {
		// Each getter here passes an empty string as the fallback value.
		return getString(USER_NAME, "");
	}

	public void setPassword(String value) {
		putString(PASS_WORD, value);
	}

	public String getPassword() {
		return getString(PASS_WORD, "");
	}
	
	public String getUserInfo() {
		return getString(USER_INFO, "");
	}
	public void setUserInfo(String userInfo) {
		putString(USER_INFO, userInfo);
	}
	
	public void setDomain(String domain) {
		putString(DOMAIN, domain);
	}
	
	public String getDomain() {
		return getString(DOMAIN,"");
	}
	
	public void setWebState(String webState) {
		putString(WEB_STATE, webState);
	}
	
	public String getWebState() {
		return getString(WEB_STATE,"");
	}
}
