/*
 * Host callbacks, one per platform, fired after each successful share; the WeChat one fires once
 * its message is handed off.
 */
package com.velrelin.android.develop.sns;

import android.content.Context;

/**
 * 分享成功的回调，由宿主应用实现
 */
public interface MFSnsShareListener {

	void onSinaSucceeded(Context context);

	void onTencentWeiBoSucceeded(Context context);

	void onTencentQzoneSucceeded(Context context);

	void onRenrenSucceeded(Context context);

	void onWeiXinSucceeded(Context context);
}
