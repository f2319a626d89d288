// Stand-in for the WeChat SDK's WXAPIFactory. WeChat itself is an app that can't be had here, so
// sendReq hands the request on as a broadcast Intent for WeChat's package, whose extras hold all
// that was sent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String registeredAppId = appId;

			@Override
			public boolean registerApp(String appId) {
				registeredAppId = appId;
				return true;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				Intent intent = new Intent("com.tencent.mm.sdk.openapi.SEND_MESSAGE").setPackage("com.tencent.mm")
						.putExtra("appId", registeredAppId).putExtra("scene", req.scene)
						.putExtra("transaction", req.transaction).putExtra("title", req.message.title)
						.putExtra("description", req.message.description).putExtra("thumbData", req.message.thumbData);
				if (req.message.mediaObject != null) {
					intent.putExtra("fileData", req.message.mediaObject.fileData).putExtra("extInfo", req.message.mediaObject.extInfo);
				}
				context.sendBroadcast(intent);
				// Always true in this stub, with no argument check, whereas the WeChat SDK's
				// sendReq returns false for an invalid request.
				return true;
			}
		};
	}
}
