// Stand-in for Umeng social sign-in (a sign-in service, not rebuilt): a platform's single sign-on through its
// own app. The stand-in signs in without one, so it does nothing.
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {

	public void addToSocialSDK() {
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
