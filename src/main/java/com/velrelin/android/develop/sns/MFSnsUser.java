/*
 * Token and openid pair for one platform. getOpenUser builds one with null fields when nothing was
 * saved.
 */
package com.velrelin.android.develop.sns;

/**
 * 某个平台授权后的用户
 */
public class MFSnsUser {

	private String accessToken;
	private String openId;

	public MFSnsUser(String accessToken, String openId) {
		this.accessToken = accessToken;
		this.openId = openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getOpenId() {
		return openId;
	}
}
