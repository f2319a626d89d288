/*
 * Shows a share screen: an editor pre-filled from the MFSnsShareContent passed as the "content"
 * intent extra, an optional image, one toggle for each of four posting platforms, and a WeChat
 * button. Each platform's state is computed by checkPlatformState from MFSnsUtil.isAuthorized and
 * the "platform_state" preferences, drawn by the matching init…State method, and cycled by the
 * matching click handler. Submitting checks the input, then starts sendThread, which posts to
 * every selected platform off the UI thread and stores one result string per platform. The
 * doresult Handler then reads those strings on the main thread, notifies the static shareListener,
 * shows a toast and finishes the activity.
 */
package com.velrelin.android.develop.sns.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrelin.android.develop.sns.MFSnsAuthListener;
import com.velrelin.android.develop.sns.MFSnsConfig;
import com.velrelin.android.develop.sns.MFSnsHttpUtil;
import com.velrelin.android.develop.sns.MFSnsService;
import com.velrelin.android.develop.sns.MFSnsShareContent;
import com.velrelin.android.develop.sns.MFSnsShareListener;
import com.velrelin.android.develop.sns.MFSnsUser;
import com.velrelin.android.develop.sns.MFSnsUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.io.File;

/**
 * 图文分享页面
 */
public class MFSnsUploadActivity extends Activity {

	/**
	 * Read from the intent in initView and used without a null check, so the launching intent must
	 * carry a "content" extra.
	 */
	private MFSnsShareContent contentMessage;
	/**
	 * Static, so it is shared by every instance and must be set through setShareListener before
	 * the screen starts; it may stay null, and every use checks for that.
	 */
	private static MFSnsShareListener shareListener;
	
	public static void setShareListener(MFSnsShareListener shareListener) {
		MFSnsUploadActivity.shareListener = shareListener;
	}
	
	private TextView title;
	private TextView submitButton;
	private EditText contentEditText = null;
	private TextView countTextView = null;
	private ProgressBar weiboShareProgressBar = null; // 提交分享时的进度条
	/**
	 * isHttpImage is set when the image string starts with "http"; imageDownDone becomes true on a
	 * cache hit or when DownloadTask finishes; together they block WeChat sharing and submit until
	 * a remote image is on disk.
	 */
	private boolean isHttpImage = false;
	private boolean imageDownDone = false;
	/** 各个分享平台当前的状态 **/
	private int qq_weibo_state = 0;
	private int qq_qzone_state = 0;
	private int renren_state = 0;
	private int sina_state = 0;
	/**
	 * Values returned by checkPlatformState: not authorized, authorized but not chosen, and
	 * authorized and chosen for posting.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_AUTHORIZE = 1;
	private static final int STATE_SELECTED = 2;

	/** 下面各个平台的布局和图标等 **/
	private ImageView qq_weibo_img = null;
	private ImageView qq_weibo_selected_img = null;
	private TextView qq_weibo_text = null;
	private RelativeLayout qq_weibo_layout = null;

	private ImageView qq_qzone_img = null;
	private ImageView qq_qzone_selected_img = null;
	private TextView qq_qzone_text = null;
	private RelativeLayout qq_qzone_layout = null;

	private ImageView sina_img = null;
	private ImageView sina_selected_img = null;
	private TextView sina_text = null;
	private RelativeLayout sina_layout = null;

	private ImageView renren_img = null;
	private ImageView renren_selected_img = null;
	private TextView renren_text = null;
	private RelativeLayout renren_layout = null;
	
	private RelativeLayout weixin_layout = null;
	
	/**
	 * Created and registered in onCreate, so WeiXinClick can rely on it being non-null.
	 */
	private IWXAPI api = null;

	/** 各个分享平台分享后返回的信息 **/
	private String qq_weibo_result = "";
	private String qq_qzone_result = "";
	private String renren_result = "";
	private String sina_result = "";
	
	/**
	 * Text budget left for the user after initView subtracts the full-width length of the hidden
	 * text; for example, hidden text measuring 20 leaves 140 - 20 = 120.
	 */
	private int contentlength = 140;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Layout, view and drawable ids are all looked up by name at runtime through
		// MFSnsConfig.getIdByReflection rather than through R constants.
		setContentView(MFSnsConfig.getIdByReflection(this, "layout", "velrelin_weibo_share_activity"));
		initView();
		// registerApp is done here, before any click can reach api.sendReq in WeiXinClick.
		api = WXAPIFactory.createWXAPI(this, MFSnsConfig.CONSUMER_WEIXIN_APPID,
				true);
		api.registerApp(MFSnsConfig.CONSUMER_WEIXIN_APPID);
	}

	/**
	 * 初始化界面
	 * 
	 */
	private void initView() {
		contentMessage = (MFSnsShareContent) getIntent().getSerializableExtra("content");
		// The budget is based on the Tencent-specific hidden text when one is set, otherwise on
		// the common hidden text, matching what sendToPlatform appends for platform 2.
		if (contentMessage.getQqWeiboHideContent() != null) {
			contentlength = contentlength - MFSnsUtil.lengthOfQuanJiao(contentMessage.getQqWeiboHideContent());
		} else {
			contentlength = contentlength - MFSnsUtil.lengthOfQuanJiao(contentMessage.getHideContent());
		}

		//设置标题和发表按钮的样式
		title = (TextView) findViewById(MFSnsConfig.getIdByReflection(this, "id", "velrelin_title"));
		submitButton = (TextView) findViewById(MFSnsConfig.getIdByReflection(this, "id", "velrelin_weibo_share_activity_submit"));
		

		contentEditText = (EditText) findViewById(MFSnsConfig.getIdByReflection(this, "id", "velrelin_weibo_share_activity_content"));
		weiboShareProgressBar = (ProgressBar) findViewById(MFSnsConfig.getIdByReflection(this, "id", "velrelin_weibo_share_refresh_loadprogress"));

		contentEditText.setText(contentMessage.getContent());
		// An image is only loaded when the string is both non-null and non-empty; setImage decides
		// between a local path and a download.
		if (contentMessage.getImage() != null && !"".equals(contentMessage.getImage())) {
			setImage(contentMessage.getImage());
		}
		//设置显示文字计数的控件
		countTextView = (TextView) findViewById(MFSnsConfig.getIdByReflection(this, "id", "velrelin_weibo_share_count"));
		// The counter uses the plain character count. With a budget of 120, 130 characters show
		// "exceeded 10" in one colour, and 100 characters show "20 left" in another.
		int textLength = contentEditText.getText().toString().length();
		if (contentlength - textLength < 0) {
			countTextView.setText("已超过" + (textLength - contentlength) + "字");
			countTextView.setTextColor(Color.parseColor("#CF1111"));
		} else {
			countTextView.setText("还可以输入"+ (contentlength - contentEditText.getText().toString().length()) + "字");
			countTextView.setTextColor(Color.parseColor("#B3B3B3"));
		}

		qq_weibo_img = (ImageView) findViewById( MFSnsConfig.getIdByReflection(this, "id", "velrelin_qq_weibo_img"));
		qq_weibo_selected_img = (ImageView) findViewById(MFSnsConfig.getIdByReflection(this,"id","velrelin_qq_weibo_selected_img"));
		qq_weibo_text = (TextView) findViewById(MFSnsConfig.getIdByReflection(this, "id","velrelin_qq_weibo_text"));
		qq_weibo_layout = (RelativeLayout) findViewById(MFSnsConfig.getIdByReflection(this, "id", "velrelin_qq_weibo_layout"));
		// The five platform rows and the submit button all share the single listener below, which
		// dispatches on the view id.
		qq_weibo_layout.setOnClickListener(listener);

		qq_qzone_img = (ImageView) findViewById( MFSnsConfig.getIdByReflection(this, "id", "velrelin_qq_qzone_img"));
		qq_qzone_selected_img = (ImageView) findViewById(MFSnsConfig.getIdByReflection(this,"id","velrelin_qq_qzone_selected_img"));
		qq_qzone_text = (TextView) findViewById(MFSnsConfig.getIdByReflection(this, "id","velrelin_qq_qzone_text"));
		qq_qzone_layout = (RelativeLayout) findViewById(MFSnsConfig.getIdByReflection(this, "id", "velrelin_qq_qzone_layout"));
		qq_qzone_layout.setOnClickListener(listener);

		sina_img = (ImageView) findViewById( MFSnsConfig.getIdByReflection(this, "id", "velrelin_sina_img"));
		sina_selected_img = (ImageView) findViewById(MFSnsConfig.getIdByReflection(this,"id","velrelin_sina_selected_img"));
		sina_text = (TextView) findViewById(MFSnsConfig.getIdByReflection(this, "id","velrelin_sina_text"));
		sina_layout = (RelativeLayout) findViewById(MFSnsConfig.getIdByReflection(this, "id", "velrelin_sina_layout"));
		sina_layout.setOnClickListener(listener);

		renren_img = (ImageView) findViewById( MFSnsConfig.getIdByReflection(this, "id", "velrelin_renren_img"));
		renren_selected_img = (ImageView) findViewById(MFSnsConfig.getIdByReflection(this,"id","velrelin_renren_selected_img"));
		renren_text = (TextView) findViewById(MFSnsConfig.getIdByReflection(this, "id","velrelin_renren_text"));
		renren_layout = (RelativeLayout) findViewById(MFSnsConfig.getIdByReflection(this, "id", "velrelin_renren_layout"));
		renren_layout.setOnClickListener(listener);
		
		weixin_layout = (RelativeLayout) findViewById(MFSnsConfig.getIdByReflection(this, "id", "velrelin_weixin_layout"));
		weixin_layout.setOnClickListener(listener);

		// Only afterTextChanged does any work; it repeats the initial counter rule, so a length
		// equal to the budget shows 0 remaining rather than an overflow.
		contentEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				int length = contentEditText.getText().toString().length();
				if (length > contentlength) {
					countTextView.setText("已超过"+ (length - contentlength) + "字");
					countTextView.setTextColor(Color.parseColor("#CF1111"));
				} else {
					countTextView.setText("还可以输入"+ (contentlength - length) + "字");
					countTextView.setTextColor(Color.parseColor("#B3B3B3"));
				}
			}

		});

		submitButton.setOnClickListener(listener);

		// Run last because each init…State method sets images and colours on the views found
		// above.
		initQQWeiboState();
		initQQQzoneState();
		initSinaState();
		initRenrenState();
	}

	/**
	 * The id for each candidate is resolved again by name on every click and compared in turn; a
	 * view that matches none of them is ignored.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id == MFSnsConfig.getIdByReflection(MFSnsUploadActivity.this, "id", "velrelin_qq_weibo_layout")){
				QQWeiBoClick();
			}else if(id ==  MFSnsConfig.getIdByReflection(MFSnsUploadActivity.this, "id", "velrelin_qq_qzone_layout")){
				QQQzoneClick();
			}else if(id ==  MFSnsConfig.getIdByReflection(MFSnsUploadActivity.this, "id", "velrelin_sina_layout")){
				SinaClick();
			}else if(id ==  MFSnsConfig.getIdByReflection(MFSnsUploadActivity.this, "id", "velrelin_renren_layout")){
				RenRenClick();
			}else if(id ==  MFSnsConfig.getIdByReflection(MFSnsUploadActivity.this, "id", "velrelin_weibo_share_activity_submit")){
				submit();
			}else if(id ==  MFSnsConfig.getIdByReflection(MFSnsUploadActivity.this, "id", "velrelin_weixin_layout")){
				WeiXinClick();
			}
			

		}

	};

	/**
	 * 初始化腾讯微博的状态
	 * 
	 * 
	 */
	private void initQQWeiboState() {
		// Platform numbers used throughout this class are 1 Sina Weibo, 2 Tencent Weibo, 3 QQ Zone
		// and 4 Renren. checkPlatformState returns STATE_NONE, STATE_AUTHORIZE or STATE_SELECTED.
		int qq_weibo_tag = checkPlatformState(2);
		// Each state gets its own icon, selection mark and text colour: NONE uses the unauthorized
		// icon and a lighter text, AUTHORIZE the authorized icon with an unselected mark, and
		// SELECTED the authorized icon with a selected mark.
		if (qq_weibo_tag == STATE_NONE) {
			qq_weibo_state = STATE_NONE;
			qq_weibo_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable", "velrelin_qq_weibo_unauth"));
			qq_weibo_selected_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable", "velrelin_platform_unselected"));
			qq_weibo_text.setTextColor(Color.parseColor("#9F9F9F"));
		} else if (qq_weibo_tag == STATE_AUTHORIZE) {
			qq_weibo_state = STATE_AUTHORIZE;
			qq_weibo_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable", "velrelin_qq_weibo_auth"));
			qq_weibo_selected_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable", "velrelin_platform_unselected"));
			qq_weibo_text.setTextColor(Color.parseColor("#404040"));
		} else if (qq_weibo_tag == STATE_SELECTED) {
			qq_weibo_state = STATE_SELECTED;
			qq_weibo_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable", "velrelin_qq_weibo_auth"));
			qq_weibo_selected_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable","velrelin_platform_selected"));
			qq_weibo_text.setTextColor(Color.parseColor("#404040"));
		}
	}

	/**
	 * 初始化腾讯Qzone的状态
	 * 
	 * 
	 */
	private void initQQQzoneState() {
		// Same pattern as the Tencent Weibo row, for platform 3 and the QQ Zone drawables.
		int qq_qzone_tag = checkPlatformState(3);
		if (qq_qzone_tag == STATE_NONE) {
			qq_qzone_state = STATE_NONE;
			qq_qzone_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable", "velrelin_qq_qzone_unauth"));
			qq_qzone_selected_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable", "velrelin_platform_unselected"));
			qq_qzone_text.setTextColor(Color.parseColor("#9F9F9F"));
		} else if (qq_qzone_tag == STATE_AUTHORIZE) {
			qq_qzone_state = STATE_AUTHORIZE;
			qq_qzone_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable", "velrelin_qq_qzone_auth"));
			qq_qzone_selected_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable", "velrelin_platform_unselected"));
			qq_qzone_text.setTextColor(Color.parseColor("#404040"));
		} else if (qq_qzone_tag == STATE_SELECTED) {
			qq_qzone_state = STATE_SELECTED;
			qq_qzone_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable", "velrelin_qq_qzone_auth"));
			qq_qzone_selected_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable","velrelin_platform_selected"));
			qq_qzone_text.setTextColor(Color.parseColor("#404040"));
		}
	}

	/**
	 * 初始化新浪微博的状态
	 * 
	 * 
	 */
	private void initSinaState() {
		// Same pattern for platform 1 and the Sina drawables.
		int sina_tag = checkPlatformState(1);
		if (sina_tag == STATE_NONE) {
			sina_state = STATE_NONE;
			sina_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable", "velrelin_sina_unauth"));
			sina_selected_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable", "velrelin_platform_unselected"));
			sina_text.setTextColor(Color.parseColor("#9F9F9F"));
		} else if (sina_tag == STATE_AUTHORIZE) {
			sina_state = STATE_AUTHORIZE;
			sina_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable", "velrelin_sina_auth"));
			sina_selected_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable", "velrelin_platform_unselected"));
			sina_text.setTextColor(Color.parseColor("#404040"));
		} else if (sina_tag == STATE_SELECTED) {
			sina_state = STATE_SELECTED;
			sina_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable", "velrelin_sina_auth"));
			sina_selected_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable","velrelin_platform_selected"));
			sina_text.setTextColor(Color.parseColor("#404040"));
		}
	}

	/**
	 * 初始化人人网状态
	 * 
	 * 
	 */
	private void initRenrenState() {
		// Same pattern for platform 4 and the Renren drawables.
		int renren_tag = checkPlatformState(4);
		if (renren_tag == STATE_NONE) {
			renren_state = STATE_NONE;
			renren_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable", "velrelin_renren_unauth"));
			renren_selected_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable", "velrelin_platform_unselected"));
			renren_text.setTextColor(Color.parseColor("#9F9F9F"));
		} else if (renren_tag == STATE_AUTHORIZE) {
			renren_state = STATE_AUTHORIZE;
			renren_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable", "velrelin_renren_auth"));
			renren_selected_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable", "velrelin_platform_unselected"));
			renren_text.setTextColor(Color.parseColor("#404040"));
		} else if (renren_tag == STATE_SELECTED) {
			renren_state = STATE_SELECTED;
			renren_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable", "velrelin_renren_auth"));
			renren_selected_img.setImageResource(MFSnsConfig.getIdByReflection(this, "drawable","velrelin_platform_selected"));
			renren_text.setTextColor(Color.parseColor("#404040"));
		}
	}

	/**
	 * 新浪微博选中
	 * 
	 * 
	 */
	private void SinaClick() {
		// A click moves the state along: NONE starts authorization, AUTHORIZE turns selection on,
		// and SELECTED turns it off again while keeping the authorization. Each branch writes the
		// flag and then redraws, so the row shows whatever checkPlatformState reports afterwards.
		int tag = checkPlatformState(1);
		if (tag == STATE_NONE) {
			MFSnsAuthListener listener = new MFSnsAuthListener() {

				@Override
				public void onSucceeded(Context context, MFSnsUser openUser) {
					// After a successful login the platform is marked selected, the Activity
					// passed in as context is closed, and this row is redrawn.
					MFSnsUtil.savePlatformSelected(MFSnsUploadActivity.this,1, "on");
					((Activity)context).finish();
					showToast("登录成功，已绑定分享到新浪微博");
					initSinaState();
				}
			};
			// Authorization runs through MFSnsService with this listener; only onSucceeded is
			// overridden here, so a failed or cancelled login leaves the row unchanged.
			MFSnsService.auth(this, 1,listener);
		} else if (tag == STATE_AUTHORIZE) {
			MFSnsUtil.savePlatformSelected(this,1, "on");
			showToast("已绑定分享到新浪微博");
			initSinaState();
		} else if (tag == STATE_SELECTED) {
			MFSnsUtil.savePlatformSelected(this,1, "off");
			showToast("已取消分享到新浪微博");
			initSinaState();
		}
	}

	/**
	 * 腾讯微博选中
	 * 
	 * 
	 */
	private void QQWeiBoClick() {
		int tag = checkPlatformState(2);
		if (tag == STATE_NONE) {
			MFSnsAuthListener listener = new MFSnsAuthListener() {

				@Override
				public void onSucceeded(Context context, MFSnsUser openUser) {
					// Besides selecting platform 2, success also records "on" in the Tencent
					// preference file through the private savePlatformSelected.
					MFSnsUtil.savePlatformSelected(MFSnsUploadActivity.this,2, "on");

					MFSnsUploadActivity.this.savePlatformSelected("on");
					((Activity)context).finish();
					showToast("登录成功，已绑定分享到腾讯微博");
					// Both Tencent rows are redrawn after this login, so the QQ Zone row reflects
					// whatever isAuthorized now reports for platform 3.
					initQQWeiboState();
					initQQQzoneState();
				}
			};
			MFSnsService.auth(this, 2,listener);
		} else if (tag == STATE_AUTHORIZE) {
			// Outside the login path only the Tencent Weibo row is redrawn.
			MFSnsUtil.savePlatformSelected(this,2, "on");
			showToast("已绑定分享到腾讯微博");
			initQQWeiboState();
		} else if (tag == STATE_SELECTED) {
			MFSnsUtil.savePlatformSelected(this,2, "off");
			showToast("已取消分享到腾讯微博");
			initQQWeiboState();
		}

	}

	/**
	 * 腾讯Qzone选中
	 * 
	 * 
	 */
	private void QQQzoneClick() {
		int tag = checkPlatformState(3);
		if (tag == STATE_NONE) {
			MFSnsAuthListener listener = new MFSnsAuthListener() {

				@Override
				public void onSucceeded(Context context, MFSnsUser openUser) {
					// Mirrors the Tencent Weibo success path for platform 3, including the Tencent
					// preference write and the redraw of both Tencent rows.
					MFSnsUtil.savePlatformSelected(MFSnsUploadActivity.this,3, "on");
					MFSnsUploadActivity.this.savePlatformSelected("on");
					((Activity)context).finish();
					showToast("登录成功，已绑定分享到QQ空间");
					initQQWeiboState();
					initQQQzoneState();
				}
			};
			MFSnsService.auth(this, 3,listener);
		} else if (tag == STATE_AUTHORIZE) {
			MFSnsUtil.savePlatformSelected(this,3, "on");
			showToast("已绑定分享到QQ空间");
			initQQQzoneState();
		} else if (tag == STATE_SELECTED) {
			MFSnsUtil.savePlatformSelected(this,3, "off");
			showToast("已取消分享到QQ空间");
			initQQQzoneState();
		}
	}

	/**
	 * 人人网选中检查
	 * 
	 * 
	 */
	private void RenRenClick() {
		int tag = checkPlatformState(4);
		if (tag == STATE_NONE) {
			MFSnsAuthListener listener = new MFSnsAuthListener() {

				@Override
				public void onSucceeded(Context context, MFSnsUser openUser) {
					// The Renren success path redraws only its own row.
					MFSnsUtil.savePlatformSelected(MFSnsUploadActivity.this,4, "on");
					((Activity)context).finish();
					showToast("登录成功，已绑定分享到人人网");
					initRenrenState();
				}
			};
			MFSnsService.auth(this, 4,listener);
		} else if (tag == STATE_AUTHORIZE) {
			MFSnsUtil.savePlatformSelected(this,4, "on");
			showToast("已绑定分享到人人网");
			initRenrenState();
		} else if (tag == STATE_SELECTED) {
			MFSnsUtil.savePlatformSelected(this,4, "off");
			showToast("已取消分享到人人网");
			initRenrenState();
		}
	}

	/**
	 * 微信分享
	 * 
	 */
	private void WeiXinClick(){
		
		// A remote image must finish downloading first, because the cached file is read below.
		if(isHttpImage && !imageDownDone){
			showToast("图片尚未下载完成，请稍等");
			return;
		}
		
		File imageFile = null;
		// A remote image is read from the fixed cache file, and a local one straight from its
		// path; with no image, the message carries no file data and no thumbnail.
		if(contentMessage.getImage() != null){
			if(isHttpImage){
				// 网络图片使用本地缓存文件
				imageFile = new File(getCachUrl());
			}else{
				imageFile = new File(contentMessage.getImage());
			}
		}
		
		WXAppExtendObject appdata = new WXAppExtendObject();
		if(imageFile != null){
			// The image file's bytes become the payload of the app-extend object sent to WeChat.
			appdata.fileData = MFSnsUtil.readFromFile(imageFile.getPath(),0,-1);
		}
		appdata.extInfo = "ext info";
		WXMediaMessage msg = new WXMediaMessage();
		
		if(imageFile != null){
			// The thumbnail is taken from the same file and bounded to 150 by 150.
			msg.setThumbImage(MFSnsUtil.extractThumbNail(imageFile.getPath(), 150, 150,true));
		}
		msg.title = contentMessage.getTitle();
		if(contentMessage.getDescription() != null){
			msg.description = contentMessage.getDescription();
		}
		msg.mediaObject = appdata;
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the request's transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = 0;
		api.sendReq(req);
		// The listener is told of success as soon as the request is handed to the WeChat API,
		// without waiting for any reply from WeChat.
		if (shareListener != null) {
			shareListener.onWeiXinSucceeded(this);
		}
	}

	/**
	 * 点击提交信息
	 * 
	 * 
	 * 
	 */
	private void submit() {
		// Checks run in this order: network, image download, at least one platform selected,
		// non-empty text, then length. Any failure shows a toast and returns with the button still
		// enabled.
		if (MFSnsHttpUtil.isNetworkAvailable(this)) {
			if(isHttpImage && !imageDownDone){
				showToast("图片尚未下载完成，请稍等");
				return;
			}

			// At least one of the four posting platforms must be selected; WeChat is shared through
			// its own button and is not counted here.
			if (qq_weibo_state != STATE_SELECTED && qq_qzone_state != STATE_SELECTED && sina_state != STATE_SELECTED && renren_state != STATE_SELECTED) {
				showToast("请至少选择一个分享平台");
				return;
			}
			// Text made only of whitespace counts as empty.
			if (contentEditText.getText().toString() == null|| "".equals(contentEditText.getText().toString().trim())) {
				showToast("内容不能为空");
				return;
			}
			// The limit is applied to the trimmed text, while the live counter uses the untrimmed
			// length. With a budget of 120, 118 characters plus 3 trailing spaces show as 1 over
			// but still pass this check.
			if (contentEditText.getText().toString() == null|| contentEditText.getText().toString().trim().length() > contentlength) {
				showToast("字数超过限制");
				return;
			}
			// The button stays disabled and the progress bar visible until doresult runs on the
			// main thread.
			weiboShareProgressBar.setVisibility(View.VISIBLE);
			submitButton.setEnabled(false);
			// sendThread is a single Thread object created together with the activity; this is the
			// only place it is started.
			sendThread.start();
		} else {
			showToast("没有找到可用网络");
		}
	}

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on the UI
	 * thread; it reacts to any message and does not read msg.obj.
	 */
	private Handler doresult = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			weiboShareProgressBar.setVisibility(View.GONE);
			submitButton.setEnabled(true);
			// succeed
			if (shareListener != null) {
				// One callback is made for each platform whose result is exactly
				// "mf_share_success".
				if (qq_weibo_result.equals("mf_share_success")) {
					shareListener.onTencentWeiBoSucceeded(MFSnsUploadActivity.this);
				}
				if (qq_qzone_result.equals("mf_share_success")) {
					shareListener.onTencentQzoneSucceeded(MFSnsUploadActivity.this);
				}
				if (sina_result.equals("mf_share_success")) {
					shareListener.onSinaSucceeded(MFSnsUploadActivity.this);
				}
				if (renren_result.equals("mf_share_success")) {
					shareListener.onRenrenSucceeded(MFSnsUploadActivity.this);
				}
			}

			// Collects the names of platforms that were sent to but did not succeed. If only Sina
			// failed, the toast is the Sina name followed by the failure suffix; if none failed, a
			// success message is shown.
			String share_result = "";
			if (!qq_weibo_result.equals("") && !qq_weibo_result.equals("mf_share_success")) {
				share_result = share_result + " 腾讯微博  ";
			}
			if (!qq_qzone_result.equals("") && !qq_qzone_result.equals("mf_share_success")) {
				share_result = share_result + " QQ空间  ";
			}
			if (!sina_result.equals("") && !sina_result.equals("mf_share_success")) {
				share_result = share_result + " 新浪微博  ";
			}
			if (!renren_result.equals("") && !renren_result.equals("mf_share_success")) {
				share_result = share_result + " 人人网 ";
			}
			if (share_result.equals("")) {
				share_result = "分享成功";
			} else {
				share_result = share_result + "分享失败";
			}
			// The results are cleared, and the screen closes whatever the outcome.
			qq_weibo_result = "";
			qq_qzone_result = "";
			sina_result = "";
			renren_result = "";
			showToast(share_result);
			finish();
		}
	};

	/**
	 * 分享到各个平台
	 * 
	 */
	private Thread sendThread = new Thread(new Runnable() {
		@Override
		public void run() {
			// Platforms are sent to one after another in the order Tencent Weibo, QQ Zone, Sina,
			// Renren, using the states the UI thread set before the thread started.
			if (qq_weibo_state == STATE_SELECTED) {
				qq_weibo_result = sendToPlatform(2);
			}
			if (qq_qzone_state == STATE_SELECTED) {
				qq_qzone_result = sendToPlatform(3);
			}
			if (sina_state == STATE_SELECTED) {
				sina_result = sendToPlatform(1);
			}
			if (renren_state == STATE_SELECTED) {
				renren_result = sendToPlatform(4);
			}
			// The message is posted only after every selected send has returned, so doresult sees
			// all four results.
			Message msg  = new Message();
			msg.obj = "result";
			doresult.sendMessage(msg);
		}
	});

	/**
	 * 执行分享操作
	 * 
	 * @param platform
	 *            分享的平台类型
	 * @return
	 */
	private String sendToPlatform(int platform) {
		// The stored user for the platform supplies the access token and open id that every branch
		// passes on.
		MFSnsUser user = MFSnsUtil.getOpenUser(this, platform);
		String result = null;
		if (platform == 3) {
			// QQ Zone gets the text with the hidden content appended, plus the image, title and
			// URL, and the bare user text as a separate argument.
			result = MFSnsUtil.addShare(contentEditText.getText().toString()+ contentMessage.getHideContent().toString(),user.getAccessToken(), user.getOpenId(),contentMessage.getImage(), contentMessage.getTitle(), contentMessage.getUrl(), contentEditText.getText().toString());
		} else if (platform == 4) {// 人人网单独写一个shareToRenren分享
			// Renren sends the token, the combined text and the URL, with no image.
			result = MFSnsUtil.shareToRenRen(user.getAccessToken(),contentEditText.getText().toString()+ contentMessage.getHideContent().toString(), contentMessage.getUrl());
		} else if (platform == 1) {
			// Sina posts with the picture when an image string is set, reading it from the cache
			// file for remote images and from the path otherwise; without an image it posts text
			// only.
			if (contentMessage.getImage() != null&& !"".equals(contentMessage.getImage())) {
				// 对图像的下载状态进行判断并执行相应操作
				File imageFile = null;
				if(isHttpImage){
					imageFile = new File(getCachUrl());
				}else{
					imageFile = new File(contentMessage.getImage());
				}
				result = MFSnsUtil.uploadWithPic(platform,contentEditText.getText().toString()+ contentMessage.getHideContent().toString(),user.getAccessToken(), user.getOpenId(),imageFile);
			} else {
				result = MFSnsUtil.upload(platform,contentEditText.getText().toString()+ contentMessage.getHideContent().toString(),user.getAccessToken(),user.getOpenId());
			}
		} else if (platform == 2) {
			// Uses the Tencent-specific hidden text when present, otherwise the common one, the
			// same choice initView made for the budget.
			String qqWeiboHideContent = contentMessage.getQqWeiboHideContent() != null ? contentMessage.getQqWeiboHideContent() : contentMessage.getHideContent();
			if (contentMessage.getImage() != null&& !"".equals(contentMessage.getImage())) {
				
				File imageFile = null;
				if(isHttpImage){
					imageFile = new File(getCachUrl());
				}else{
					imageFile = new File(contentMessage.getImage());
				}
				// Tencent Weibo posts its own hidden text (or, when it has none, the common one),
				// trimmed and joined to the user's text with a space. The other platforms append
				// getHideContent directly.
				result = MFSnsUtil.uploadWithPic(platform,contentEditText.getText().toString()+ " "+ qqWeiboHideContent.trim(),user.getAccessToken(), user.getOpenId(),imageFile);
			} else {
				result = MFSnsUtil.upload(platform,	contentEditText.getText().toString()+ " "+ qqWeiboHideContent.trim(),user.getAccessToken(), user.getOpenId());
			}
		}
		// Returns whatever MFSnsUtil returned, or null for a platform number outside 1 to 4.
		return result;
	}

	/**
	 * 设置图片
	 * 
	 * 
	 */
	private void setImage(String url) {
		// Any string starting with "http" (which includes "https") counts as remote. A URL equal
		// to the one recorded by setCach is treated as already downloaded; otherwise DownloadTask
		// fetches it in the background.
		if (url.startsWith("http")) {
			isHttpImage = true;
			if (getCach(url)) {
				// 对图像的下载状态进行判断并执行相应操作
				imageDownDone = true;
				BitmapFactory.decodeFile(getCachUrl());
			} else {
				DownloadTask task = new DownloadTask();
				task.execute(new String[] { url });
			}
		} else {
			BitmapFactory.decodeFile(url);
		}
	}

	/**
	 * 获取本地的缓存
	 * 
	 */
	private boolean getCach(String key) {
		// Only one URL is recorded at a time under "imageUrl", so a cache hit means the requested
		// URL was the last one saved.
		SharedPreferences sharedPreferences = getSharedPreferences(
				"uploadImage", Activity.MODE_PRIVATE);
		String url = sharedPreferences.getString("imageUrl",
				"");
		if (key.equals(url)) {
			return true;
		}
		return false;
	}

	/**
	 * 设置本地的缓存
	 */
	private void setCach(String key) {
		// Called from DownloadTask's background thread; commit writes synchronously, so the URL is
		// recorded before the task finishes.
		SharedPreferences sharedPreferences = getSharedPreferences("uploadImage", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();// 获取编辑器
		editor.putString("imageUrl", key);
		editor.commit();
	}

	/**
	 * 获取缓存路径
	 */
	private String getCachUrl() {
		// Always the same file name inside the private "cacheImg" directory; WeiXinClick and
		// sendToPlatform read remote images from here.
		String url = getDir("cacheImg",Activity.MODE_PRIVATE).getAbsolutePath();
		url = url + "/shareImg.cache";
		return url;
	}

	/**
	 * 下载图片
	 * 
	 *
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// Saves the image, then records its URL so that a later setImage with the same URL
			// skips the download.
			File file = MFSnsUtil.saveImage(MFSnsUploadActivity.this, params[0]);// 保存图片
			setCach(params[0]);
			return file.getAbsolutePath();
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the UI thread, so this flag is set there and is what unblocks
			// WeiXinClick and submit.
			imageDownDone = true;
			super.onPostExecute(result);
		}

	}

	@Override
	protected void onResume() {
		// Nothing extra is done on resume.
		super.onResume();
	}

	/**
	 * 检查分享平台授权的状态 tag 0 1 2 0为未进行授权 1为进行到授权未选中 2为选中
	 * 
	 * 
	 * 
	 */
	private int checkPlatformState(int platformType) {
		// A platform that is not authorized is always NONE, whatever flag is stored. For an
		// authorized platform the key is "platform_state" plus the number (for example
		// "platform_state2"): "on" gives SELECTED, and any other value, including the "off"
		// default, gives AUTHORIZE.
		if (MFSnsUtil.isAuthorized(this, platformType)) {
			SharedPreferences sharedPreferences = getSharedPreferences("platform_state", Activity.MODE_PRIVATE);
			String state = sharedPreferences.getString("platform_state"+platformType, "off");
			if (state.equals("on")) {
				return STATE_SELECTED;
			} else {
				return STATE_AUTHORIZE;
			}
		} else {
			return STATE_NONE;
		}
	}

	/**
	 * 显示一个Toast提示信息
	 * 
	 * 
	 * @param message
	 *            : 需要显示的字符串信息
	 */
	private void showToast(String message) {
		// Short toast, shown using this activity as the context.
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	
	/** 保存腾讯平台的选中状态 **/
	private void savePlatformSelected(String tag) {
		// Writes the value to "to_tencent_state" in the "to_tencent" file; it is called only from
		// the two Tencent login paths, always with "on", and this class never reads it back.
		SharedPreferences sharedPreferences = getSharedPreferences("to_tencent", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();// 获取编辑器
		editor.putString("to_tencent_state", tag);
		editor.commit();
	}
}
