// Stand-in for Umeng social sign-in (a sign-in service, not rebuilt): the stand-in signs in without another
// app (see UMSocialService), so no single-sign-on handler is used or awaits an activity result.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

	public void setSsoHandler(UMSsoHandler handler) {
	}

	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
