/*
 * Carries account, password, device and web-state values as plain public strings.
 */
package com.obnetix.bpm.model;

public class UserInfo {
	public String userAccount;
	public String userPwd;
	public String deviceType;
	public String isAutoLogin;
	public String deviceLan;
	public String deviceToken;
	public String webState;
}
