/*
 * Lets the user edit a profile (nickname, sex, remark, phone and avatar) that arrives as a User in
 * the "DATA" extra, and submits the changes through a bound ServiceAdapter. onCreate fills the
 * form from that user and binds the service. Tapping the avatar opens a picture picker, whose
 * result onActivityResult stores as the file to upload and shows as a circular preview. The OK
 * button checks the nickname, maps the checked radio button to a sex code and calls updateHead.
 * callback receives the reply, saves the returned user into the app token and hands it back to the
 * caller.
 */
package com.zero.app.scenicmap.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.User;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.util.TokenUtil;
import com.zero.app.scenicmap.widget.CircleBitmapDisplayer;
import com.zero.app.scenicmap.widget.CircleDrawable;

import java.io.File;

public class EditInfoActivity extends BaseActivity implements
		View.OnClickListener, ServiceAdapter.ServiceAdapterCallback {

	/**
	 * Needs the "DATA" extra to be set. The image options decode the avatar downsampled by powers
	 * of two, cache it in memory and on disk, and draw it through CircleBitmapDisplayer.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory(true).cacheOnDisk(true)
				.displayer(new CircleBitmapDisplayer())
				.considerExifParams(true).build();
		user = (User) getIntent().getSerializableExtra("DATA");
		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		headIv = (ImageView) findViewById(R.id.headIv);
		headIv.setOnClickListener(this);
		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		okBtn = findViewById(R.id.okBtn);
		okBtn.setOnClickListener(this);
		phoneEt = (EditText) findViewById(R.id.phone);
		remarkEt = (EditText) findViewById(R.id.remark);
		nikenameEt = (EditText) findViewById(R.id.nikename);
		// The avatar loads only when the user has a head address; otherwise headIv keeps its
		// layout image. The listener's callbacks are all empty.
		if (!TextUtils.isEmpty(user.head)) {
			ImageLoader.getInstance().displayImage(user.head, headIv,
					options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
						}
					});

		}
		phoneEt.setText(user.phone);
		remarkEt.setText(user.remark);
		nikenameEt.setText(user.nickname);
		male = (RadioButton) findViewById(R.id.sex_male);
		female = (RadioButton) findViewById(R.id.sex_female);
		unknown = (RadioButton) findViewById(R.id.sex_unknown);
		// Sex codes are 0 unknown, 1 male and 2 female; any other value leaves every button
		// unchecked.
		switch (user.sex) {
		case 0:
			unknown.setChecked(true);
			break;
		case 1:
			male.setChecked(true);
			break;
		case 2:
			female.setChecked(true);
			break;
		}
		// Bound here and unbound in onDestroy; replies to requests arrive in callback.
		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();
	}

	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		} else if (v == headIv) {
			// The picker's reply returns through onActivityResult under request code PICK_PIC.
			Intent intent = new Intent(this, SelectPicPopupWindow.class);
			intent.putExtra("W", 200);
			intent.putExtra("H", 200);
			intent.putExtra("X", 1);
			intent.putExtra("Y", 1);
			startActivityForResult(intent, PICK_PIC);
		} else if (v == okBtn) {
			if (nikenameEt.length() == 0) {
				MyToast.show(this, "请输入昵称", Toast.LENGTH_SHORT,
						Gravity.BOTTOM);
			} else {
				// Starts at 0, so when no button is checked (id -1) the profile is sent as unknown
				// sex.
				int sex = 0;
				switch (radioGroup.getCheckedRadioButtonId()) {
				case R.id.sex_male:
					sex = 1;
					break;
				case R.id.sex_female:
					sex = 2;
					break;
				case R.id.sex_unknown:
					sex = 0;
					break;
				}
				// Nickname and remark are trimmed, but phone is sent as typed. file stays null
				// unless a picture was chosen. This needs a logged-in token in mApp.
				mServiceAdapter.updateHead(nikenameEt.getText().toString()
						.trim(), sex, remarkEt.getText().toString().trim(),
						phoneEt.getText().toString(), mApp.getToken().token,
						file);
			}
		}
	}

	private ServiceAdapter mServiceAdapter;

	public void serviceReady() {
	}

	public void callback(int messageId, Result result) {
		// A status of -10 shows the network_error toast, whichever request produced it.
		if (result.statusCode == -10) {
			MyToast.show(EditInfoActivity.this,
					EditInfoActivity.this.getString(R.string.network_error),
					Toast.LENGTH_SHORT, Gravity.BOTTOM);
		} else {
			// Only results with apiCode 1036 are handled; every other result is ignored.
			if (result.apiCode == 1036) {
				if (result.statusCode == 1) {
					// The returned user replaces the one in the shared token and is persisted,
					// then passed back to the caller in "DATA" with RESULT_OK.
					mApp.getToken().user = (User) result.mResult;
					TokenUtil.saveToken(this, mApp.getToken());
					Intent intent = new Intent();
					intent.putExtra("DATA", mApp.getToken().user);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					MyToast.show(this, result.errorMessage, Toast.LENGTH_SHORT,
							Gravity.BOTTOM);
				}
			}
		}
	}

	private ImageView headIv;
	private final static int PICK_PIC = 1;
	private String imagePath;
	private File file;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode is checked. The "PATH" extra names the picked image, which is kept as
		// file for the next save.
		if (resultCode == RESULT_OK) {
			imagePath = data.getStringExtra("PATH");
			file = new File(imagePath);
			// Recycles the previous preview before decoding the new one, so only one full-size
			// bitmap is held at a time.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			bitmap = BitmapFactory.decodeFile(imagePath);
			headIv.setImageDrawable(new CircleDrawable(bitmap));
		}
	}

	private User user;
	private View backBtn;
	private EditText nikenameEt;
	private EditText remarkEt;
	private EditText phoneEt;
	private RadioButton male;
	private RadioButton female;
	private RadioButton unknown;
	private View okBtn;
	private RadioGroup radioGroup;
	private Bitmap bitmap;
	private DisplayImageOptions options;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		// Pairs with doBindService in onCreate.
		mServiceAdapter.doUnbindService();
	}

	/**
	 * Returns the largest power of two that keeps both halved dimensions above the requested size,
	 * and 1 if the image already fits. For example, a 1000x800 image with 200x200 requested gives
	 * halves 500 and 400. Size 1 passes; at 2 the halves become 250 and 200, and 200 is not above
	 * 200, so 2 is returned.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}
}
