/*
 * Starts a login by keeping the caller's listener in a static field and opening MFSnsAuthActivity.
 * That screen reads the listener back through getAuthListener once a token arrives.
 */
package com.velrelin.android.develop.sns;

import android.content.Context;
import android.content.Intent;

import com.velrelin.android.develop.sns.activity.MFSnsAuthActivity;

/**
 * 打开各个平台的授权页面
 */
public class MFSnsService {

	private static MFSnsAuthListener authListener;

	/**
	 * 打开授权页面，授权成功后回调listener
	 * 
	 * @param platform 1新浪微博 2腾讯微博 3QQ空间 4人人网
	 */
	public static void auth(Context context, int platform, MFSnsAuthListener listener) {
		// Only one listener is kept, so a new call replaces the last one.
		authListener = listener;
		context.startActivity(new Intent(context, MFSnsAuthActivity.class).putExtra("platform", platform));
	}

	public static MFSnsAuthListener getAuthListener() {
		return authListener;
	}
}
