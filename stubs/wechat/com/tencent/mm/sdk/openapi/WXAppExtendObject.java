// Stand-in for the WeChat SDK's WXAppExtendObject: the file data and extra info sent to WeChat.
package com.tencent.mm.sdk.openapi;

public class WXAppExtendObject {
	public String extInfo;
	public byte[] fileData;
}
