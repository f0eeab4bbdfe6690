// Stand-in for Umeng social sign-in (a sign-in service, not rebuilt): Sina Weibo's single sign-on (see UMSsoHandler).
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
}
