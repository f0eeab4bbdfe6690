// Stand-in for Umeng social sign-in (a sign-in service, not rebuilt): the platforms the app signs in with and shares to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SINA, QQ, WEIXIN
}
