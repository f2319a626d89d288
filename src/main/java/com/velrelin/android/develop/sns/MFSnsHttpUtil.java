/*
 * Blocking HTTP helpers over HttpURLConnection and the connectivity service. get fetches a URL's
 * bytes, while post builds a form or multipart body in memory, sends it, and returns the reply as
 * UTF-8 text. Both drain and close their streams through read, and each call blocks until the
 * reply is read.
 */
package com.velrelin.android.develop.sns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络相关的工具
 */
public class MFSnsHttpUtil {

	/**
	 * 当前网络是否已连接
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The result is null when no network is active, which counts as unavailable.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 下载url的内容
	 */
	public static byte[] get(String url) throws IOException {
		return read(new URL(url).openStream());
	}

	/**
	 * 以POST提交表单，pic不为空时以multipart提交并带上图片，返回服务器的应答
	 */
	public static String post(String url, Map<String, String> params, File pic) throws IOException {
		// The boundary only has to differ from the body's content, and the timestamp makes it new
		// for each call.
		String boundary = "mfsns" + System.currentTimeMillis();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (pic == null) {
				// Without a picture the body is urlencoded, with the & placed before every pair
				// but the first, e.g. {a=1, b=x y} gives a=1&b=x+y.
				body.write(((body.size() > 0 ? "&" : "") + param.getKey() + "=" + URLEncoder.encode(param.getValue(), "UTF-8")).getBytes("UTF-8"));
			} else {
				// Multipart values go in as raw UTF-8, with no encoding.
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("UTF-8"));
			}
		}
		if (pic != null) {
			// The file part is always named pic, whatever the platform.
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"" + pic.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			body.write(read(new FileInputStream(pic)));
			// The closing boundary is written only in the multipart case.
			body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", pic == null ? "application/x-www-form-urlencoded" : "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		out.write(body.toByteArray());
		out.close();
		// An HTTP error status makes getInputStream throw, so the caller gets an IOException
		// rather than the error body.
		return new String(read(conn.getInputStream()), "UTF-8");
	}

	/**
	 * Reads to the end of the stream and closes it even when reading fails.
	 */
	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
