/*
 * Callback a caller passes to MFSnsService.auth, run after a successful login.
 */
package com.velrelin.android.develop.sns;

import android.content.Context;

/**
 * 授权结果的回调，context为授权页面
 */
public interface MFSnsAuthListener {

	void onSucceeded(Context context, MFSnsUser openUser);
}
