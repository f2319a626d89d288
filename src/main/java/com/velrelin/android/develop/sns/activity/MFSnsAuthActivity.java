/*
 * Runs a token login in a WebView. onCreate loads the chosen platform's authorize page, and the
 * WebViewClient lets every page load except the redirect address. onRedirect then pulls the token
 * out of that address, saves it through MFSnsUtil and hands it to the listener that MFSnsService
 * kept.
 */
package com.velrelin.android.develop.sns.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velrelin.android.develop.sns.MFSnsConfig;
import com.velrelin.android.develop.sns.MFSnsService;
import com.velrelin.android.develop.sns.MFSnsUser;
import com.velrelin.android.develop.sns.MFSnsUtil;

import java.net.URLEncoder;

/**
 * 平台授权页面，在WebView中打开平台的授权页，跳转到回调地址时取出access_token和openid
 */
public class MFSnsAuthActivity extends Activity {

	private int platform;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra the platform is 1, and any number other than 2, 3 or 4 also falls
		// through to Sina below.
		platform = getIntent().getIntExtra("platform", 1);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(MFSnsConfig.CONSUMER_REDIRECT_URL)) {
					// Returning false lets the WebView load the platform's own pages.
					return false;
				}
				onRedirect(url);
				return true;
			}
		});
		setContentView(webView);
		String authorizeUrl = MFSnsConfig.CONSUMER_SINA_AUTHORIZE_URL;
		String appKey = MFSnsConfig.CONSUMER_SINA_APPKEY;
		if (platform == 2 || platform == 3) {
			authorizeUrl = MFSnsConfig.CONSUMER_TENCENT_AUTHORIZE_URL;
			appKey = MFSnsConfig.CONSUMER_TENCENT_APPKEY;
		} else if (platform == 4) {
			authorizeUrl = MFSnsConfig.CONSUMER_RENREN_AUTHORIZE_URL;
			appKey = MFSnsConfig.CONSUMER_RENREN_APPKEY;
		}
		// response_type=token asks for the token itself in the redirect's fragment rather than a
		// code to exchange.
		webView.loadUrl(authorizeUrl + "?client_id=" + appKey + "&redirect_uri="
				+ URLEncoder.encode(MFSnsConfig.CONSUMER_REDIRECT_URL) + "&response_type=token");
	}

	/**
	 * 授权结果在回调地址的参数或#之后
	 */
	private void onRedirect(String url) {
		// Uri doesn't parse the fragment as a query, so the first # becomes a query separator. For
		// example, cb#access_token=T&openid=O becomes cb?access_token=T&openid=O, and
		// cb?x=1#access_token=T becomes cb?x=1&access_token=T.
		Uri uri = Uri.parse(url.replaceFirst("#", url.contains("?") ? "&" : "?"));
		String accessToken = uri.getQueryParameter("access_token");
		// A refusal such as ?error=access_denied carries no token, so nothing is saved and the
		// listener isn't called.
		if (accessToken == null) {
			Toast.makeText(this, "授权失败", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		MFSnsUser user = new MFSnsUser(accessToken, uri.getQueryParameter("openid"));
		// The token is saved before the callback, so a listener that checks isAuthorized sees the
		// new login.
		MFSnsUtil.saveOpenUser(this, platform, user);
		MFSnsService.getAuthListener().onSucceeded(this, user);
	}
}
