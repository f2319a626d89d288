/*
 * Sits between the screens and the platform APIs: it counts text, stores row states and login
 * tokens in SharedPreferences, reads and scales images, and turns each platform's share into a
 * form post. The share helper reduces the JSON reply to "mf_share_success" or the raw answer.
 * Tokens are keyed so that QQ Zone reads Tencent Weibo's, and every request helper blocks on the
 * network.
 */
package com.velrelin.android.develop.sns;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 分享的工具：字数、平台状态、授权用户、图片和各个平台的分享接口
 * 平台编号 1新浪微博 2腾讯微博 3QQ空间 4人人网
 */
public class MFSnsUtil {

	/**
	 * 按平台的方式计算字数：全角字符算1个，半角字符算半个，不足1个按1个计
	 */
	public static int lengthOfQuanJiao(String text) {
		// Counts in half units: a character under 128 is one half and anything else two, then the
		// total rounds up. "你好a" gives 2+2+1=5 halves and (5+1)/2=3, while "" gives 0; a surrogate
		// pair counts as two full characters.
		int half = 0;
		for (int i = 0; i < text.length(); i++) {
			half += text.charAt(i) < 128 ? 1 : 2;
		}
		return (half + 1) / 2;
	}

	/** 保存平台的选中状态 "on"或"off" **/
	public static void savePlatformSelected(Context context, int platform, String state) {
		// Each platform has its own key, so selecting Tencent Weibo doesn't select QQ Zone; commit
		// writes synchronously.
		context.getSharedPreferences("platform_state", Activity.MODE_PRIVATE).edit().putString("platform_state" + platform, state).commit();
	}

	/** 腾讯微博和QQ空间共用腾讯的授权 **/
	private static SharedPreferences userPreferences(Context context) {
		return context.getSharedPreferences("open_user", Activity.MODE_PRIVATE);
	}

	private static int userKey(int platform) {
		// Platform 3 maps to 2, and every other number keys itself.
		return platform == 3 ? 2 : platform;
	}

	/** 保存授权后的用户 **/
	public static void saveOpenUser(Context context, int platform, MFSnsUser user) {
		userPreferences(context).edit().putString("access_token" + userKey(platform), user.getAccessToken())
				.putString("open_id" + userKey(platform), user.getOpenId()).commit();
	}

	public static MFSnsUser getOpenUser(Context context, int platform) {
		SharedPreferences preferences = userPreferences(context);
		// Never returns null: a platform that was never logged in yields a user whose token and
		// openid are null.
		return new MFSnsUser(preferences.getString("access_token" + userKey(platform), null),
				preferences.getString("open_id" + userKey(platform), null));
	}

	public static boolean isAuthorized(Context context, int platform) {
		// Only the token decides, so a null openid still counts as authorized.
		return getOpenUser(context, platform).getAccessToken() != null;
	}

	/**
	 * 从offset读取length个字节，length为-1时读到文件末尾，读取失败返回null
	 */
	public static byte[] readFromFile(String path, int offset, int length) {
		try {
			RandomAccessFile file = new RandomAccessFile(path, "r");
			try {
				// Example: a 100-byte file with offset 10 and length -1 reads 90 bytes. If fewer
				// bytes remain than asked, readFully throws EOFException and the method returns
				// null; only IOException is turned into null.
				byte[] data = new byte[length == -1 ? (int) file.length() - offset : length];
				file.seek(offset);
				file.readFully(data);
				return data;
			} finally {
				file.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 把图片缩放到height x width之内，crop为true时铺满并裁去多出的部分
	 */
	public static Bitmap extractThumbNail(String path, int height, int width, boolean crop) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return null;
		}
		float scaleX = (float) width / bitmap.getWidth();
		float scaleY = (float) height / bitmap.getHeight();
		// Example with a 600x300 image in a 150x150 box: scaleX is 0.25 and scaleY 0.5. Fitting
		// takes 0.25 for 150x75, while cropping takes 0.5 for 300x150.
		float scale = crop ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		if (!crop) {
			return scaled;
		}
		int w = Math.min(width, scaled.getWidth());
		int h = Math.min(height, scaled.getHeight());
		// Cuts out the centre: for 300x150 cut to 150x150 the offsets are (300-150)/2=75 and 0.
		return Bitmap.createBitmap(scaled, (scaled.getWidth() - w) / 2, (scaled.getHeight() - h) / 2, w, h);
	}

	/**
	 * 下载图片到分享页面读取的缓存文件
	 */
	public static File saveImage(Context context, String url) {
		File file = new File(context.getDir("cacheImg", Activity.MODE_PRIVATE), "shareImg.cache");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(MFSnsHttpUtil.get(url));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// On failure the partial file is deleted but the same File is still returned, so
			// callers must check that it exists.
			file.delete();
		}
		return file;
	}

	/** 新浪微博或腾讯微博发表文字 **/
	public static String upload(int platform, String text, String accessToken, String openId) {
		return uploadWithPic(platform, text, accessToken, openId, null);
	}

	/** 新浪微博或腾讯微博发表带图片的文字，pic为空时只发文字 **/
	public static String uploadWithPic(int platform, String text, String accessToken, String openId, File pic) {
		// Platform 1 is Sina and any other number goes to Tencent Weibo. The picture decides the
		// endpoint: update or add_t without one, upload or add_pic_t with one.
		if (platform == 1) {
			return share(pic == null ? MFSnsConfig.CONSUMER_SINA_UPDATE_URL : MFSnsConfig.CONSUMER_SINA_UPLOAD_URL,
					params("access_token", accessToken, "status", text), pic);
		}
		return share(pic == null ? MFSnsConfig.CONSUMER_TENCENT_ADD_T_URL : MFSnsConfig.CONSUMER_TENCENT_ADD_PIC_T_URL,
				tencentParams(accessToken, openId, "content", text), pic);
	}

	/** 分享到QQ空间 **/
	public static String addShare(String text, String accessToken, String openId, String image, String title, String url, String comment) {
		Map<String, String> params = tencentParams(accessToken, openId, "summary", text);
		// putAll appends these after the Tencent fields, and params drops null arguments, so a
		// share without an image or title sends no such field.
		params.putAll(params("title", title, "url", url, "comment", comment, "images", image));
		return share(MFSnsConfig.CONSUMER_QZONE_ADD_SHARE_URL, params, null);
	}

	/** 分享链接到人人网 **/
	public static String shareToRenRen(String accessToken, String text, String url) {
		return share(MFSnsConfig.CONSUMER_RENREN_SHARE_URL, params("access_token", accessToken, "comment", text, "url", url), null);
	}

	private static Map<String, String> tencentParams(String accessToken, String openId, String textName, String text) {
		return params("access_token", accessToken, "oauth_consumer_key", MFSnsConfig.CONSUMER_TENCENT_APPKEY,
				"openid", openId, "format", "json", textName, text);
	}

	/** 由名字和值依次组成表单，值为空的略去 **/
	private static Map<String, String> params(String... namesAndValues) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			// Names and values must come in pairs, since an odd count throws at i + 1. Only null
			// values are dropped; empty strings are kept.
			if (namesAndValues[i + 1] != null) {
				params.put(namesAndValues[i], namesAndValues[i + 1]);
			}
		}
		return params;
	}

	/**
	 * 提交分享，平台的应答没有错误码（腾讯的ret为0）时返回"mf_share_success"，否则返回应答或错误信息
	 */
	private static String share(String url, Map<String, String> params, File pic) {
		try {
			String answer = MFSnsHttpUtil.post(url, params, pic);
			JSONObject json = new JSONObject(answer);
			// All three conditions must hold: e.g. {"id":3} passes, while {"ret":1} or
			// {"error":"x"} fails and is returned whole.
			if (!json.has("error_code") && !json.has("error") && json.optInt("ret", 0) == 0) {
				return "mf_share_success";
			}
			return answer;
		} catch (Exception e) {
			// Network failures and non-JSON replies come back as the exception's text, so callers
			// can tell success only by comparing with mf_share_success.
			return String.valueOf(e);
		}
	}
}
