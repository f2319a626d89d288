/*
 * Robolectric tests of the share screen MFSnsUploadActivity and its login flow, run against a
 * local PlatformServer that setUp points every MFSnsConfig URL at. Helpers find views by resource
 * name and read each row as drawable names. tapAndLogin drives MFSnsAuthActivity by hand, fetching
 * the authorize URL and feeding its redirect to the WebViewClient. A recording share listener and
 * the server's posts list let each test check which platforms succeeded, in what order and with
 * which fields.
 */
package com.velrelin.android.develop.sns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velrelin.android.develop.sns.activity.MFSnsAuthActivity;
import com.velrelin.android.develop.sns.activity.MFSnsUploadActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import platforms.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class MFSnsUploadActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> calls = new ArrayList<>();
	private PlatformServer server;

	@Before
	public void setUp() throws Exception {
		server = new PlatformServer();
		// Fixed keys let the login test find them as client_id, and the WeChat app id comes back
		// in the broadcast intent.
		MFSnsConfig.CONSUMER_WEIXIN_APPID = "wx-app";
		MFSnsConfig.CONSUMER_SINA_APPKEY = "sina-key";
		MFSnsConfig.CONSUMER_TENCENT_APPKEY = "tencent-key";
		MFSnsConfig.CONSUMER_RENREN_APPKEY = "renren-key";
		// MFSnsConfig holds statics, so every URL is set again for each test's new server port.
		MFSnsConfig.CONSUMER_REDIRECT_URL = server.url("/callback");
		MFSnsConfig.CONSUMER_SINA_AUTHORIZE_URL = server.url("/sina/authorize");
		MFSnsConfig.CONSUMER_TENCENT_AUTHORIZE_URL = server.url("/tencent/authorize");
		MFSnsConfig.CONSUMER_RENREN_AUTHORIZE_URL = server.url("/renren/authorize");
		MFSnsConfig.CONSUMER_SINA_UPDATE_URL = server.url("/sina/update");
		MFSnsConfig.CONSUMER_SINA_UPLOAD_URL = server.url("/sina/upload");
		MFSnsConfig.CONSUMER_TENCENT_ADD_T_URL = server.url("/t/add_t");
		MFSnsConfig.CONSUMER_TENCENT_ADD_PIC_T_URL = server.url("/t/add_pic_t");
		MFSnsConfig.CONSUMER_QZONE_ADD_SHARE_URL = server.url("/share/add_share");
		MFSnsConfig.CONSUMER_RENREN_SHARE_URL = server.url("/renren/share");
		// Each success is recorded by platform name, so calls gives both the set and the order of
		// successful shares.
		MFSnsUploadActivity.setShareListener(new MFSnsShareListener() {
			public void onSinaSucceeded(Context c) { calls.add("sina"); }
			public void onTencentWeiBoSucceeded(Context c) { calls.add("qq_weibo"); }
			public void onTencentQzoneSucceeded(Context c) { calls.add("qq_qzone"); }
			public void onRenrenSucceeded(Context c) { calls.add("renren"); }
			public void onWeiXinSucceeded(Context c) { calls.add("weixin"); }
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private MFSnsShareContent content(String text, String image) {
		MFSnsShareContent content = new MFSnsShareContent();
		content.setContent(text);
		content.setImage(image);
		// Every test's content carries both hidden texts. " #hide#" is seven half-width characters
		// and " @腾讯 " is two half-width and two full-width ones; lengthOfQuanJiao counts each as
		// 4.
		content.setHideContent(" #hide#");
		content.setQqWeiboHideContent(" @腾讯 ");
		content.setTitle("标题");
		content.setUrl("http://example.com/a");
		content.setDescription("描述");
		return content;
	}

	private MFSnsUploadActivity open(MFSnsShareContent content) {
		// setup() takes the screen through create, start and resume, so its views can be read at
		// once.
		return Robolectric.buildActivity(MFSnsUploadActivity.class,
				new Intent(context, MFSnsUploadActivity.class).putExtra("content", content)).setup().get();
	}

	private static String text(Activity activity, String name) {
		return ((TextView) activity.findViewById(MFSnsConfig.getIdByReflection(activity, "id", name))).getText().toString();
	}

	private static void click(Activity activity, String name) {
		activity.findViewById(MFSnsConfig.getIdByReflection(activity, "id", name)).performClick();
	}

	/** The drawables that a platform's row shows, as "icon/selection". */
	private static String row(Activity activity, String platform) {
		// For example, an authorized and selected Sina row reads sina_auth/platform_selected.
		return drawable(activity, "velrelin_" + platform + "_img") + "/" + drawable(activity, "velrelin_" + platform + "_selected_img");
	}

	private static String drawable(Activity activity, String name) {
		ImageView view = activity.findViewById(MFSnsConfig.getIdByReflection(activity, "id", name));
		// Robolectric records the resource a drawable was created from; its entry name, less the
		// velrelin_ prefix, is what the row assertions compare.
		return activity.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId()).replace("velrelin_", "");
	}

	private static String toast() {
		// Only the latest toast is read, so each assertion must follow the action that raised it.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps the row, then plays the browser: hands the stand-in's redirect to the login screen; returns the URL it loaded. */
	private String tapAndLogin(MFSnsUploadActivity activity, String platform, boolean refuse) throws Exception {
		// Tapping a row that has no token starts MFSnsAuthActivity, and building it from that
		// intent passes on the platform extra.
		click(activity, "velrelin_" + platform + "_layout");
		MFSnsAuthActivity login = Robolectric.buildActivity(MFSnsAuthActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// onCreate sets the WebView as the content view, so it is the content frame's only child.
		WebView webView = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		String authorizeUrl = shadowOf(webView).getLastLoadedUrl();
		HttpURLConnection connection = (HttpURLConnection) new URL(authorizeUrl).openConnection();
		// With redirects off, the 302 from the authorize path is read rather than followed,
		// leaving its Location header: the callback address with the token after #.
		connection.setInstanceFollowRedirects(false);
		// A refusal skips the server and hands over the callback address with an error and no
		// token.
		String redirect = refuse ? MFSnsConfig.CONSUMER_REDIRECT_URL + "?error=access_denied" : connection.getHeaderField("Location");
		// True means the URL started with CONSUMER_REDIRECT_URL and onRedirect handled it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
		// Both the success path and the refusal path must leave the login screen finishing.
		assertTrue(login.isFinishing());
		return authorizeUrl;
	}

	private static void waitUntilFinishing(Activity activity) throws InterruptedException {
		// Polls up to 1000 times at 10 ms, about ten seconds, idling the paused main looper so
		// work queued there runs. It returns quietly on timeout, and the assertions after it then
		// fail.
		for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private File picture(int width, int height) throws Exception {
		File file = new File(context.getCacheDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void opensWithTextCounterAndStoredRowStates() {
		// Sina has a token and a stored on, Renren only a token and Tencent Weibo nothing, which
		// gives the three row states asserted below.
		MFSnsUtil.saveOpenUser(context, 1, new MFSnsUser("t1", "o1"));
		MFSnsUtil.savePlatformSelected(context, 1, "on");
		MFSnsUtil.saveOpenUser(context, 4, new MFSnsUser("t4", "o4"));
		MFSnsUploadActivity activity = open(content("你好ab", null));

		assertEquals("你好ab", text(activity, "velrelin_weibo_share_activity_content"));
		// 140 - 4 for " @腾讯 " (three half-width characters count two, rounded up) - 4 typed
		assertEquals("还可以输入132字", text(activity, "velrelin_weibo_share_count"));
		assertEquals("sina_auth/platform_selected", row(activity, "sina"));
		assertEquals("renren_auth/platform_unselected", row(activity, "renren"));
		assertEquals("qq_weibo_unauth/platform_unselected", row(activity, "qq_weibo"));
	}

	@Test
	public void typingUpdatesCounterAndTurnsRedPastTheLimit() {
		// Empty content and no Tencent-only text, so only " #hide#", worth 4, counts before
		// typing.
		MFSnsShareContent content = content("", null);
		content.setQqWeiboHideContent(null);
		MFSnsUploadActivity activity = open(content);
		EditText editText = activity.findViewById(MFSnsConfig.getIdByReflection(activity, "id", "velrelin_weibo_share_activity_content"));
		TextView count = activity.findViewById(MFSnsConfig.getIdByReflection(activity, "id", "velrelin_weibo_share_count"));

		// By these assertions typed text counts one per character: 136 + 4 = 140 leaves 0, and 138
		// + 4 = 142 is over by 2.
		editText.setText("x".repeat(136));
		assertEquals("还可以输入0字", count.getText().toString());
		editText.setText("x".repeat(138));
		assertEquals("已超过2字", count.getText().toString());
		assertEquals(0xFFCF1111, count.getCurrentTextColor());
	}

	@Test
	public void tappingAnAuthorizedRowSelectsAndDeselectsIt() {
		MFSnsUtil.saveOpenUser(context, 4, new MFSnsUser("t4", "o4"));
		// Renren already has a token, so the tap selects the row at once with no login.
		click(open(content("文字", null)), "velrelin_renren_layout");
		assertEquals("已绑定分享到人人网", toast());

		// A fresh screen shows the row still selected, so the choice was stored and not only
		// drawn.
		MFSnsUploadActivity reopened = open(content("文字", null));
		assertEquals("renren_auth/platform_selected", row(reopened, "renren"));
		click(reopened, "velrelin_renren_layout");
		assertEquals("已取消分享到人人网", toast());
		assertEquals("renren_auth/platform_unselected", row(reopened, "renren"));
	}

	@Test
	public void submitRefusesWithItsOwnToasts() {
		MFSnsUploadActivity activity = open(content("", null));
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		click(activity, "velrelin_weibo_share_activity_submit");
		assertEquals("没有找到可用网络", toast());

		// The checks run in order: network, at least one platform, non-empty text, then length.
		// Each later toast needs the earlier checks to pass.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		click(activity, "velrelin_weibo_share_activity_submit");
		assertEquals("请至少选择一个分享平台", toast());

		// The token is saved after the screen opened, yet the next tap selects Sina without a
		// login, so the row reads the token at tap time.
		MFSnsUtil.saveOpenUser(context, 1, new MFSnsUser("t1", "o1"));
		click(activity, "velrelin_sina_layout");
		click(activity, "velrelin_weibo_share_activity_submit");
		assertEquals("内容不能为空", toast());

		((EditText) activity.findViewById(MFSnsConfig.getIdByReflection(activity, "id", "velrelin_weibo_share_activity_content"))).setText("x".repeat(137));
		// 137 typed characters plus 4 for " @腾讯 " make 141, one over 140.
		click(activity, "velrelin_weibo_share_activity_submit");
		assertEquals("字数超过限制", toast());
		assertTrue(calls.isEmpty());
	}

	@Test
	public void weixinRowSendsTitleDescriptionThumbnailAndPicture() throws Exception {
		// At 600x300 the picture is larger than the thumbnail bound, so a scaled-down thumbnail
		// must be sent.
		File picture = picture(600, 300);
		// WeChat needs no login, so one tap sends at once.
		click(open(content("文字", picture.getPath())), "velrelin_weixin_layout");

		// Robolectric records sent broadcasts, so the hand-off to WeChat is read back as an
		// Intent.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.tencent.mm", sent.getPackage());
		assertEquals("wx-app", sent.getStringExtra("appId"));
		assertEquals("标题", sent.getStringExtra("title"));
		assertEquals("描述", sent.getStringExtra("description"));
		assertArrayEquals(Files.readAllBytes(picture.toPath()), sent.getByteArrayExtra("fileData"));
		byte[] thumbData = sent.getByteArrayExtra("thumbData");
		Bitmap thumb = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length);
		assertTrue(thumb.getWidth() <= 150 && thumb.getHeight() <= 150);
		assertEquals(List.of("weixin"), calls);
	}

	@Test
	public void webImageIsDownloadedOnceAndReused() throws Exception {
		byte[] image = Files.readAllBytes(picture(20, 20).toPath());
		// The image server holds each request until released, so the download is still running
		// while the test taps; downloads counts requests.
		CountDownLatch release = new CountDownLatch(1);
		AtomicInteger downloads = new AtomicInteger();
		HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		images.createContext("/", exchange -> {
			downloads.incrementAndGet();
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			exchange.sendResponseHeaders(200, image.length);
			exchange.getResponseBody().write(image);
			exchange.close();
		});
		images.start();
		String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/share.png";
		// The loop below relies on this list growing as broadcasts are sent.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		try {
			MFSnsUploadActivity activity = open(content("文字", url));
			MFSnsUtil.saveOpenUser(context, 1, new MFSnsUser("t1", "o1"));
			click(activity, "velrelin_sina_layout");
			click(activity, "velrelin_weibo_share_activity_submit");
			// Both posting and WeChat refuse while the picture is still downloading.
			assertEquals("图片尚未下载完成，请稍等", toast());
			click(activity, "velrelin_weixin_layout");
			assertEquals("图片尚未下载完成，请稍等", toast());

			release.countDown();
			// After release the download may finish at any time, so the test idles the main looper
			// and taps WeChat again until a broadcast goes out.
			for (int i = 0; i < 1000 && sent.isEmpty(); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
				click(activity, "velrelin_weixin_layout");
			}
			assertArrayEquals(image, sent.get(0).getByteArrayExtra("fileData"));

			// A second screen for the same URL sends the picture too, yet the server saw only one
			// request, so the downloaded file is reused.
			click(open(content("文字", url)), "velrelin_weixin_layout");
			assertArrayEquals(image, sent.get(1).getByteArrayExtra("fileData"));
			assertEquals(1, downloads.get());
		} finally {
			images.stop(0);
		}
	}

	@Test
	public void loggingInFromEachRowSelectsIt() throws Exception {
		MFSnsUploadActivity activity = open(content("文字", null));
		// Each row gives the row name, the name shown in the toast, and the authorize path with
		// the expected client_id.
		String[][] rows = { { "sina", "新浪微博", "/sina/authorize?client_id=sina-key" },
				{ "qq_weibo", "腾讯微博", "/tencent/authorize?client_id=tencent-key" },
				{ "renren", "人人网", "/renren/authorize?client_id=renren-key" } };
		for (String[] row : rows) {
			assertTrue(tapAndLogin(activity, row[0], false).startsWith(server.url(row[2])));
			assertEquals("登录成功，已绑定分享到" + row[1], toast());
			assertEquals(row[0] + "_auth/platform_selected", row(activity, row[0]));
		}
		// The Tencent login serves QQ Zone too.
		assertEquals("qq_qzone_auth/platform_unselected", row(activity, "qq_qzone"));
	}

	@Test
	public void refusedLoginLeavesTheRowAsItWas() throws Exception {
		MFSnsUploadActivity activity = open(content("文字", null));
		// A refused QQ Zone login saves nothing, so neither Tencent row turns authorized, since
		// the two share one token.
		tapAndLogin(activity, "qq_qzone", true);
		assertEquals("授权失败", toast());
		assertEquals("qq_qzone_unauth/platform_unselected", row(activity, "qq_qzone"));
		assertEquals("qq_weibo_unauth/platform_unselected", row(activity, "qq_weibo"));
	}

	@Test
	public void submitPostsToEverySelectedPlatform() throws Exception {
		File picture = picture(40, 30);
		byte[] pictureBytes = Files.readAllBytes(picture.toPath());
		MFSnsUploadActivity activity = open(content("分享", picture.getPath()));
		// Logging in from a row selects it, so these three are chosen. QQ Zone then has the shared
		// Tencent token, and one tap selects it.
		tapAndLogin(activity, "sina", false);
		tapAndLogin(activity, "qq_weibo", false);
		tapAndLogin(activity, "renren", false);
		click(activity, "velrelin_qq_qzone_layout");
		click(activity, "velrelin_weibo_share_activity_submit");
		// The test waits for the screen to finish before reading the toast, the calls and the
		// server's posts.
		waitUntilFinishing(activity);

		assertEquals("分享成功", toast());
		// Successes and server posts both arrive in the order Tencent Weibo, QQ Zone, Sina,
		// Renren, so the posts are indexed by that order.
		assertEquals(List.of("qq_weibo", "qq_qzone", "sina", "renren"), calls);
		Map<String, Object> tencent = server.posts.get(0), qzone = server.posts.get(1), sina = server.posts.get(2), renren = server.posts.get(3);
		assertEquals("/t/add_pic_t", tencent.get("path"));
		// Tencent Weibo gets the Tencent-only text, without its trailing space, in place of "
		// #hide#", which the other platforms get.
		assertEquals("分享 @腾讯", tencent.get("content"));
		// With a picture both weibos post multipart, and the server keeps the bytes of the pic
		// part.
		assertArrayEquals(pictureBytes, (byte[]) tencent.get("pic"));
		assertEquals("/share/add_share", qzone.get("path"));
		assertEquals("分享 #hide#", qzone.get("summary"));
		assertEquals("分享", qzone.get("comment"));
		assertEquals("标题", qzone.get("title"));
		assertEquals("http://example.com/a", qzone.get("url"));
		assertEquals("/sina/upload", sina.get("path"));
		assertEquals("分享 #hide#", sina.get("status"));
		assertArrayEquals(pictureBytes, (byte[]) sina.get("pic"));
		assertEquals("/renren/share", renren.get("path"));
		assertEquals("分享 #hide#", renren.get("comment"));
		assertEquals("http://example.com/a", renren.get("url"));
	}

	@Test
	public void aRefusedPostIsNamedInTheToast() throws Exception {
		MFSnsUploadActivity activity = open(content("分享", null));
		tapAndLogin(activity, "sina", false);
		// The server never issued this token, so Renren answers with an error, which share returns
		// instead of mf_share_success.
		MFSnsUtil.saveOpenUser(context, 4, new MFSnsUser("never-issued", null));
		click(activity, "velrelin_renren_layout");
		click(activity, "velrelin_weibo_share_activity_submit");
		waitUntilFinishing(activity);

		assertEquals(" 人人网 分享失败", toast());
		// Sina still succeeds, and without a picture it used the update endpoint.
		assertEquals(List.of("sina"), calls);
		assertEquals("/sina/update", server.posts.get(0).get("path"));
	}

	@Test
	public void tencentWeiboWithoutItsOwnHiddenTextPostsTheCommonOne() throws Exception {
		MFSnsShareContent content = content("分享", null);
		// Without a Tencent-only text, Tencent Weibo gets the common " #hide#", and with no
		// picture it posts to add_t.
		content.setQqWeiboHideContent(null);
		MFSnsUploadActivity activity = open(content);
		tapAndLogin(activity, "qq_weibo", false);
		click(activity, "velrelin_weibo_share_activity_submit");
		waitUntilFinishing(activity);

		assertEquals("分享成功", toast());
		assertEquals("/t/add_t", server.posts.get(0).get("path"));
		assertEquals("分享 #hide#", server.posts.get(0).get("content"));
	}
}
