// Stand-in for the WeChat SDK's WXMediaMessage: title, description, thumbnail and media object.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {
	public String title;
	public String description;
	public byte[] thumbData;
	public WXAppExtendObject mediaObject;

	/** Keeps the bitmap as JPEG bytes, the form in which a thumbnail travels to WeChat. */
	public void setThumbImage(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		thumbData = out.toByteArray();
	}
}
