// Stand-in for the WeChat SDK's IWXAPI (the SDK is served by no registry here): only the members
// that the share screen calls.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean sendReq(SendMessageToWX.Req req);
}
