/*
 * Plain serializable bean of share text, hidden suffixes, picture and link fields. As the tests
 * show, the share screen appends the hidden text when posting and counts it against the limit.
 */
package com.velrelin.android.develop.sns;

import java.io.Serializable;

/**
 * 分享的内容，以"content"放入打开分享页面的Intent
 */
public class MFSnsShareContent implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The user's text, which the tests show filling the screen's edit box.
	 */
	private String content;
	/** 附加在每条分享之后的文字 **/
	private String hideContent = "";
	/** 腾讯微博单独附加的文字，设置后优先计入字数 **/
	private String qqWeiboHideContent;
	/** 本地图片路径或http图片地址 **/
	private String image;
	/**
	 * Title of QQ Zone shares and of WeChat messages, per the tests.
	 */
	private String title;
	/**
	 * Link sent with QQ Zone and Renren shares.
	 */
	private String url;
	/**
	 * Description of the WeChat message.
	 */
	private String description;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getHideContent() {
		return hideContent;
	}

	public void setHideContent(String hideContent) {
		this.hideContent = hideContent;
	}

	public String getQqWeiboHideContent() {
		return qqWeiboHideContent;
	}

	public void setQqWeiboHideContent(String qqWeiboHideContent) {
		this.qqWeiboHideContent = qqWeiboHideContent;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
