/*
 * Offers three share targets and a cancel button. A tap builds the text and optional image from
 * the intent extras, posts them through the social service, and closes the screen once the post
 * reports back. The button picks the platform, and for Sina both the text key and whether the
 * image is sent can differ. The service object is set up once in onCreate and reused for every
 * tap.
 */
package com.zero.app.scenicmap.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.util.MyToast;

import java.io.File;

/**
 * Share popup: "CONTENT" (Sina: "SINA_CONTENT") with "URL" and the image "IMG" (a file when
 * "IMG_TYPE" is 1, else a URL; none for Sina when "SINA_IMG" is "NO") go to WeChat, QQ or Sina.
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener {

	private View weixinBtn, qqBtn, sinaBtn, cancelBtn;
	/**
	 * Fetched once in onCreate; its content and image are set again on each tap.
	 */
	private UMSocialService mController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("TITLE"));
		weixinBtn = findViewById(R.id.share_weixin);
		qqBtn = findViewById(R.id.share_qq);
		sinaBtn = findViewById(R.id.share_sina);
		cancelBtn = findViewById(R.id.cancel);
		weixinBtn.setOnClickListener(this);
		qqBtn.setOnClickListener(this);
		sinaBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	}

	@Override
	public void onClick(View v) {
		if (v == cancelBtn) {
			finish();
			return;
		}
		// Any button other than WeChat or QQ falls through to Sina; cancel has already returned
		// above.
		SHARE_MEDIA platform = v == weixinBtn ? SHARE_MEDIA.WEIXIN : v == qqBtn ? SHARE_MEDIA.QQ : SHARE_MEDIA.SINA;
		boolean sina = platform == SHARE_MEDIA.SINA;
		String content = getIntent().getStringExtra(sina ? "SINA_CONTENT" : "CONTENT");
		// The URL follows the text after one space, e.g. content "Nice view" and URL u give "Nice
		// view u".
		mController.setShareContent(content + " " + getIntent().getStringExtra("URL"));
		String img = getIntent().getStringExtra("IMG");
		// An image is sent unless IMG is null or empty, or the platform is Sina and SINA_IMG is
		// "NO".
		if (!TextUtils.isEmpty(img) && !(sina && "NO".equals(getIntent().getStringExtra("SINA_IMG")))) {
			mController.setShareImage(getIntent().getIntExtra("IMG_TYPE", 0) == 1
					? new UMImage(this, new File(img)) : new UMImage(this, img));
		} else {
			// Cleared explicitly, so no image set by an earlier tap is sent.
			mController.setShareImage(null);
		}
		mController.postShare(this, platform, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// eCode 200 counts as success and any other code as failure; the screen closes
				// either way.
				MyToast.show(ShareActivity.this, getString(eCode == 200 ? R.string.share_success : R.string.share_fail),
						Toast.LENGTH_SHORT, Gravity.BOTTOM);
				finish();
			}
		});
	}
}
