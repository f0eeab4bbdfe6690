/*
 * Resets an account password using a phone number, an SMS verification code and a new password.
 * The first code button checks the phone format, reveals the code field and the submit button, and
 * requests a code. It also starts a 60-second countdown on mHandler that keeps the resend button
 * disabled until the countdown ends. Submit validates all three fields with check, shows the
 * loading dialog and sends the reset. callback closes the screen on success or shows the server's
 * error in a dialog. The phone field is prefilled from the device's line number when one is
 * available.
 */
package com.zero.app.scenicmap.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.MyToast;

public class PwdResetActivity extends BaseActivity implements
		ServiceAdapter.ServiceAdapterCallback, View.OnClickListener {
	
	protected static final int COUNT_DOWN = 0;
	/**
	 * matches needs the whole string to fit: a 1, then one or more digits from 3 to 8, then
	 * exactly nine digits. An 11-digit number made of 1, 3 and nine more digits passes.
	 */
	private static final String REGX_PHONE = "^[1][3-8]+\\d{9}";

	/**
	 * Seconds left in the countdown; the handler shows and decrements it, and sets it back to 60
	 * when it reaches 0.
	 */
	private int currentCount = 60;
	private Button getVcodeBtn;
	private Button submitBtn;
	private Button regainBtn;
	private EditText phoneEdit;
	private EditText passwordEdit;
	private EditText captchaEdit;
	private LoadingDialog mLoadingDialog;

	private ServiceAdapter mServiceAdapter;
	private View getVcodeView;
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case COUNT_DOWN:
				// Starting at 60, the button shows 60, 59 and so on down to 1, one number per
				// second. The message after the one that shows 1 finds 0, so it restores the
				// button's text and color and enables the button again.
				if (currentCount > 0) {
					regainBtn.setTextColor(0xffced8e0);
					regainBtn.setText(getString(R.string.captcha_send, currentCount));
					currentCount--;
					sendEmptyMessageDelayed(COUNT_DOWN, 1000);
				} else {
					currentCount = 60;
					regainBtn.setTextColor(0xffffffff);
					regainBtn.setText(R.string.get_captcha);
					regainBtn.setEnabled(true);
				}
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pwd_reset);
		
		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();
		
		mLoadingDialog = new LoadingDialog(this);
		mLoadingDialog.setCancelable(true);

		initViews();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mServiceAdapter.doUnbindService();
	}

	/**
	 * All three checks run on trimmed text, and any failure makes the result false: the phone must
	 * match REGX_PHONE, the code must be exactly 6 characters and the password 6 to 12 characters.
	 */
	private boolean check() {
		boolean flag = true;
		String phone = getEditTextValue(phoneEdit);
		if (!phone.matches(REGX_PHONE)) {
			flag = false;
		}
		
		String captcha = getEditTextValue(captchaEdit);
		if (captcha.length() != 6) {
			flag = false;
		}
		
		String pwd = getEditTextValue(passwordEdit);
		if (pwd.length() < 6 || pwd.length() > 12) {
			flag = false;
		}
		return flag;
	}

	private void initViews() {
		// 获取效验码
		getVcodeBtn = (Button) findViewById(R.id.getVcode_button);
		// 提交
		submitBtn = (Button) findViewById(R.id.submit_button);
		// 手机号码
		phoneEdit = (EditText) findViewById(R.id.phone);
		// 密码
		passwordEdit = (EditText) findViewById(R.id.password);
		// 验证码
		captchaEdit = (EditText) findViewById(R.id.captcha);
		// 再次获取验证码
		regainBtn = (Button) findViewById(R.id.regain_button);
		
		getVcodeView = findViewById(R.id.getVcode_layout);

		getVcodeBtn.setOnClickListener(this);
		regainBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);

		phoneEdit.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		captchaEdit.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable s) {
				String captcha = getEditTextValue(captchaEdit);
				if (captcha.length() == 6) {
				}
			}
		});
		
		passwordEdit.addTextChangedListener(new TextWatcherAdapter() {
			 @Override
			 public void afterTextChanged(Editable s) {
				 String pwd = getEditTextValue(passwordEdit);
				 if (pwd.length() >= 6 && pwd.length() <= 12) {
				 }
			 }
		});
		
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		String phone = getNativePhoneNumber();
		if (!TextUtils.isEmpty(phone)) {
			// Every +86 in the number is removed, so a number in international form becomes the
			// local form that REGX_PHONE expects.
			phoneEdit.setText(phone.replace("+86", ""));
		}
	}
	
	public String getNativePhoneNumber() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // The line number can be null or empty when none is known, and onPostCreate checks for
        // both with TextUtils.isEmpty.
        return telephonyManager.getLine1Number();
	}

	private void dismissDialog() {
		// Also called for captcha replies, when the dialog was never shown; the isShowing check
		// makes that call do nothing.
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}

	@Override
	public void serviceReady() {

	}

	@Override
	public void callback(int messageId, Result result) {
		dismissDialog();						
		if (result.statusCode == -10) {
			MyToast.show(this,
					getString(R.string.network_error),
					Toast.LENGTH_SHORT, Gravity.BOTTOM);
		} else if (result.apiCode == 1014) {
			// For apiCode 1014, statusCode 1 closes the screen. Any other code shows errorMessage
			// in a dialog whose back button only dismisses the dialog.
			if (result.statusCode == 1) {
				finish();
			} else {
				View view = getLayoutInflater().inflate(
						R.layout.login_dialog_fail_layout, null);
				view.findViewById(R.id.bg).setBackgroundResource(
						R.drawable.reset_fail_bg);
				TextView text = (TextView) view.findViewById(R.id.text);
				View returnBtn = view.findViewById(R.id.back_button);
				text.setText(result.errorMessage);
				final Dialog dialog = new Dialog(this, R.style.DialogTheme);
				dialog.setContentView(view);
				returnBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == regainBtn) {
			String phone = getEditTextValue(phoneEdit);
			// Nothing is sent unless the phone matches. The button is disabled here and is enabled
			// again only when the countdown reaches 0.
			if (phone.matches(REGX_PHONE)) {
				// 开始60秒倒计时
				mHandler.sendEmptyMessage(COUNT_DOWN);
				regainBtn.setEnabled(false);
				mServiceAdapter.captcha(phone);
			}
		} else if (v == submitBtn) {
			if (check()) {
				String phone = getEditTextValue(phoneEdit);
				String pwd = getEditTextValue(passwordEdit);
				String captcha = getEditTextValue(captchaEdit);
				mLoadingDialog.show();
				mServiceAdapter.pwdReset(phone, pwd, captcha);
			}
		}  else if (v == getVcodeBtn) {
			String phone = getEditTextValue(phoneEdit);
			if (phone.matches(REGX_PHONE)) {
				// 开始60秒倒计时
				mHandler.sendEmptyMessage(COUNT_DOWN);
				// Swaps the first code button for the resend layout and shows submit; later code
				// requests go through regainBtn.
				getVcodeBtn.setVisibility(View.GONE);
				getVcodeView.setVisibility(View.VISIBLE);
				regainBtn.setEnabled(false);
				submitBtn.setVisibility(View.VISIBLE);
				mServiceAdapter.captcha(phone);
			}
		}
	}
	
	private String getEditTextValue(EditText editText) {
		// Trimmed so surrounding spaces do not fail the length and format checks.
		return editText.getText().toString().trim();
	}

	/**
	 * Empty implementations of all three TextWatcher methods, so each field's watcher only
	 * overrides afterTextChanged.
	 */
	abstract static class TextWatcherAdapter implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

}
