/*
 * Holds the app keys, the redirect address and the platform endpoints as mutable statics that
 * every login and post reads at call time. The host must set the keys and the redirect address
 * before calling MFSnsService.auth or posting, and may point any URL elsewhere, as the tests do.
 * getIdByReflection finds resource ids by name in the app's R class.
 */
package com.velrelin.android.develop.sns;

import android.content.Context;

/**
 * 分享的配置，由宿主应用在打开分享页面之前设置
 */
public class MFSnsConfig {

	/** 各个平台申请的应用key **/
	public static String CONSUMER_WEIXIN_APPID = null;
	public static String CONSUMER_SINA_APPKEY = null;
	public static String CONSUMER_TENCENT_APPKEY = null;
	public static String CONSUMER_RENREN_APPKEY = null;
	/** 授权完成后跳转的地址，需与各个平台登记的一致 **/
	public static String CONSUMER_REDIRECT_URL = null;

	/** 授权页面，腾讯微博和QQ空间共用腾讯的授权 **/
	public static String CONSUMER_SINA_AUTHORIZE_URL = "https://api.weibo.com/oauth2/authorize";
	public static String CONSUMER_TENCENT_AUTHORIZE_URL = "https://graph.qq.com/oauth2.0/authorize";
	public static String CONSUMER_RENREN_AUTHORIZE_URL = "https://graph.renren.com/oauth/authorize";

	/** 各个平台的分享接口 **/
	public static String CONSUMER_SINA_UPDATE_URL = "https://api.weibo.com/2/statuses/update.json";
	public static String CONSUMER_SINA_UPLOAD_URL = "https://api.weibo.com/2/statuses/upload.json";
	public static String CONSUMER_TENCENT_ADD_T_URL = "https://graph.qq.com/t/add_t";
	public static String CONSUMER_TENCENT_ADD_PIC_T_URL = "https://graph.qq.com/t/add_pic_t";
	public static String CONSUMER_QZONE_ADD_SHARE_URL = "https://graph.qq.com/share/add_share";
	public static String CONSUMER_RENREN_SHARE_URL = "https://api.renren.com/v2/share/url/put";

	/**
	 * 按名字从应用包的R类中取资源id，找不到时返回0
	 */
	public static int getIdByReflection(Context context, String type, String name) {
		try {
			// Builds a class name such as "<package>.R$id" and reads the named static int. The R
			// class must sit in the package that getPackageName returns, and any failure, such as
			// an unknown name, gives 0.
			return Class.forName(context.getPackageName() + ".R$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
}
