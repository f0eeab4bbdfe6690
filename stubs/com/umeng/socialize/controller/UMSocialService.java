// Stand-in for Umeng social sign-in and share (sign-in and sharing services, not rebuilt). The signed-in account
// is taken from the settings (system properties): umeng.social.uid (the account id; unset: the sign-in fails with
// onError), umeng.social.name, umeng.social.avatar (an image URL) and umeng.social.gender (as the platform gives
// it: Sina and WeChat "1" male / "0" female, QQ "男" / "女"); unset ones are "". A share is logged
// (android.util.Log, tag "UMSocialService") and reported done. The answers come on the main looper.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.UMImage;

import java.util.HashMap;
import java.util.Map;

public class UMSocialService {
	private static final int OK = 200;
	private static final int NOT_SIGNED_IN = -1;
	private final SocializeConfig config = new SocializeConfig();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String shareContent;
	private UMImage shareImage;

	public SocializeConfig getConfig() {
		return config;
	}

	public void doOauthVerify(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMAuthListener listener) {
		listener.onStart(platform);
		final String uid = System.getProperty("umeng.social.uid", "");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (uid.length() == 0) {
					listener.onError(new SocializeException("no account signed in on " + platform), platform);
				} else {
					Bundle value = new Bundle();
					value.putString("uid", uid);
					listener.onComplete(value, platform);
				}
			}
		});
	}

	/** The profile under the field names the callers read for each platform. */
	public void getPlatformInfo(Context context, SHARE_MEDIA platform, final SocializeListeners.UMDataListener listener) {
		listener.onStart();
		final String uid = System.getProperty("umeng.social.uid", "");
		final Map<String, Object> info = new HashMap<String, Object>();
		boolean weixin = platform == SHARE_MEDIA.WEIXIN;
		info.put(weixin ? "nickname" : "screen_name", System.getProperty("umeng.social.name", ""));
		info.put(weixin ? "headimgurl" : "profile_image_url", System.getProperty("umeng.social.avatar", ""));
		info.put(weixin ? "sex" : "gender", System.getProperty("umeng.social.gender", ""));
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (uid.length() == 0) {
					listener.onComplete(NOT_SIGNED_IN, null);
				} else {
					listener.onComplete(OK, info);
				}
			}
		});
	}

	/** Nothing is kept of a sign-in, so there is nothing to forget. */
	public void deleteOauth(Context context, SHARE_MEDIA platform, final SocializeListeners.SocializeClientListener listener) {
		listener.onStart();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(OK, new SocializeEntity());
			}
		});
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void setShareImage(UMImage image) {
		shareImage = image;
	}

	public void postShare(Context context, final SHARE_MEDIA platform, final SocializeListeners.SnsPostListener listener) {
		listener.onStart();
		Log.i("UMSocialService", platform + ": " + shareContent + (shareImage == null ? "" : " [" + shareImage + "]"));
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(platform, OK, new SocializeEntity());
			}
		});
	}
}
