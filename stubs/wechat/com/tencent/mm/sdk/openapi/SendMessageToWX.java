// Stand-in for the WeChat SDK's SendMessageToWX: the request that the share screen fills in.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

	public static class Req {
		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
