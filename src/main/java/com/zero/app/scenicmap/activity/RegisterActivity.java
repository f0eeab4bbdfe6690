/*
 * Registers an account by phone number. The user enters a phone number, requests an SMS code,
 * types the 6-digit code and a password of 6 to 12 characters, accepts the agreement and submits.
 * Requests go through the bound ServiceAdapter, and replies come back in callback. On success the
 * token is kept and UserActivity is opened. A Handler sends itself a message each second to count
 * down before the code can be requested again. The phone field is prefilled from the SIM's line
 * number with any "+86" removed.
 */
package com.zero.app.scenicmap.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Token;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.util.TokenUtil;

public class RegisterActivity extends BaseActivity implements ServiceAdapter.ServiceAdapterCallback, View.OnClickListener {
	/**
	 * Handler message id. handleMessage re-sends it for each tick.
	 */
	protected static final int COUNT_DOWN = 0;
	/**
	 * matches() tests the whole string: a 1, then one or more digits from 3 to 8, then nine
	 * digits. For example, "13812345678" is 1, "3" and "812345678".
	 */
	private static final String REGX_PHONE = "^[1][3-8]+\\d{9}";
	/**
	 * Request code for UserActivity, checked in onActivityResult.
	 */
	private static final int REQUEST_REGISTER_2_ME = 7;
	
	private TextView agreement;
	private CheckBox agreementCheckbox;
	
	private Button getVcodeBtn;
	private Button submitBtn;
	private EditText phoneEdit;
	private EditText passwordEdit;
	private EditText captchaEdit;
	private Button regainBtn;
	private View getVcodeView;
	
	/**
	 * Seconds left before the code can be requested again; reset to 60 when the countdown ends.
	 */
	private int currentCount = 60;

	private LoadingDialog mLoadingDialog;
	private ServiceAdapter mServiceAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();
		mLoadingDialog = new LoadingDialog(this);
		mLoadingDialog.setCancelable(true);
		initViews();
	}

	protected void onDestroy() {
		super.onDestroy();
		mServiceAdapter.doUnbindService();
	};
	/**
	 * All three rules must hold on the trimmed text: the phone matches the pattern, the code has
	 * exactly 6 characters, and the password has 6 to 12. No message is shown when a rule fails.
	 */
	private boolean check() {
		boolean valid = true;
		String phone = getEditTextValue(phoneEdit);
		if (!phone.matches(REGX_PHONE)) {
			valid = false;
		}
		String vcode = getEditTextValue(captchaEdit);
		if (vcode.length() != 6) {
			valid = false;
		}
		String pwd = getEditTextValue(passwordEdit);
		if (pwd.length() < 6 || pwd.length() > 12) {
			valid = false;
		}
		return valid;
	}
	
	private void initViews() {
		agreement = (TextView) findViewById(R.id.agreement);
		agreement.setText(Html.fromHtml ("<u>注册协议</u>"));
		agreementCheckbox = (CheckBox) findViewById(R.id.agreement_checkbox);
		getVcodeBtn = (Button) findViewById(R.id.getVcode_button);
		submitBtn = (Button) findViewById(R.id.submit_button);
		phoneEdit = (EditText) findViewById(R.id.phone);
		passwordEdit = (EditText) findViewById(R.id.password);
		captchaEdit = (EditText) findViewById(R.id.captcha);
		regainBtn = (Button) findViewById(R.id.regain_button);
		getVcodeView = findViewById(R.id.getVcode_layout);
		getVcodeBtn.setOnClickListener(this);
		regainBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
		agreement.setOnClickListener(this);
		
		phoneEdit.addTextChangedListener(new TextWatcherAdapter() {
			public void afterTextChanged(Editable s) {
			};
		});
		captchaEdit.addTextChangedListener(new TextWatcherAdapter() {
			public void afterTextChanged(Editable s) {
				String vcode = getEditTextValue(captchaEdit);
				if (vcode.length() == 6) {
				}
			};
		});
		passwordEdit.addTextChangedListener(new TextWatcherAdapter() {
			public void afterTextChanged(Editable s) {
				String pwd = getEditTextValue(passwordEdit);
				if (pwd.length() >= 6 && pwd.length() <= 12) {
				}
			};
		});
		
		 // The back button closes the screen without setting a result.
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
		String phoneNumber = getNativePhoneNumber();
		// getLine1Number can return null or empty, so the prefill is skipped then.
		if (!TextUtils.isEmpty(phoneNumber)) {
			phoneEdit.setText(phoneNumber.replace("+86", ""));
		}
	}
	public String getNativePhoneNumber() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String nativePhoneNumber = telephonyManager.getLine1Number();
		return nativePhoneNumber;
	}

	/**
	 * Each COUNT_DOWN message shows the seconds left, decrements the count and schedules the next
	 * message 1000 ms later. Starting at 60, the labels run from 60 s down to 1 s. The 61st
	 * message restores the label and colour and re-enables the resend button.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case COUNT_DOWN:
				if (currentCount > 0) {
					// Colours are ARGB; the leading ff means fully opaque.
					regainBtn.setTextColor(0xff347bd1);
					regainBtn.setText("发送成功("+ currentCount +"s)");
					currentCount --;
					sendEmptyMessageDelayed(COUNT_DOWN, 1000);
				} else {
					
					currentCount = 60;
					regainBtn.setTextColor(0xffffffff);
					regainBtn.setText("获取验证码");
					regainBtn.setEnabled(true);
				}
				break;

			default:
				break;
			}
		}
	};

	private void dismissDialog() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}

	@Override
	public void serviceReady() {
	}

	/**
	 * When UserActivity reports RESULT_OK, the result is passed up and this screen closes.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("RegisterActivity [requestCode:" + requestCode + " resultCode:" + resultCode + "]");
		if (requestCode == REQUEST_REGISTER_2_ME && resultCode == Activity.RESULT_OK) {
			// Set result
			setResult(Activity.RESULT_OK);
			finish();
		}
	};
	
	/**
	 * Code 1012 with status 1 stores the token in the app and through TokenUtil, then opens
	 * UserActivity (STATE 1). Any other status shows the server's errorMessage in a dialog.
	 */
	public void callback(int messageId, Result result) {
		// The loading dialog is closed for every reply, including failures.
		dismissDialog();
		if (result.statusCode == -10) {
			Toast.makeText(RegisterActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();;
		} else if (result.apiCode == 1012) {
			if (result.statusCode == 1) {
				Token token = (Token) result.mResult;
				mApp.setToken(token);
				
				Intent intent = new Intent(RegisterActivity.this, UserActivity.class);
				intent.putExtra("STATE", UserActivity.ME);
				intent.putExtra("DATA", token.user);
				// The register screen finishes right after starting UserActivity, and the token is
				// saved to storage in between.
				startActivityForResult(intent, REQUEST_REGISTER_2_ME);
				
				TokenUtil.saveToken(RegisterActivity.this, token);
				finish();
			} else {
				// show error msg
				View view = getLayoutInflater().inflate(R.layout.register_dialog_fail_layout, null);
				TextView text = (TextView) view.findViewById(R.id.text);
				View returnBtn = view.findViewById(R.id.back_button);
				text.setText(result.errorMessage);
				final Dialog dialog = new Dialog(RegisterActivity.this, R.style.DialogTheme);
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

		// With a phone number that does not match the pattern, nothing happens and the button
		// stays enabled.
		if (v == regainBtn) {
			String phone = getEditTextValue(phoneEdit);
			if (phone.matches(REGX_PHONE)) {
				mHandler.sendEmptyMessage(COUNT_DOWN);
				regainBtn.setEnabled(false);
				mServiceAdapter.captcha(phone);
			}
		} else if (v == submitBtn) {
			// The agreement box is checked before the fields, so an unchecked box shows its toast
			// even when the fields are valid.
			if (agreementCheckbox.isChecked()) {
				if (check()) {
					String phone = getEditTextValue(phoneEdit);
					String pwd = getEditTextValue(passwordEdit);
					String vc = getEditTextValue(captchaEdit);
					// An empty invite code is always sent.
					String inviteCode = "";
					mLoadingDialog.show();
					mServiceAdapter.register(phone, pwd, vc, inviteCode);
				}
			} else {
				MyToast.show(this, "请同意注册协议",
						Toast.LENGTH_SHORT, Gravity.BOTTOM);
			}
		} else if(v == getVcodeBtn){
			// The first request swaps this button for the resend layout and reveals the submit
			// button. Later requests use regainBtn.
			String phone = getEditTextValue(phoneEdit);
			if (phone.matches(REGX_PHONE)) {
				mHandler.sendEmptyMessage(COUNT_DOWN);
				getVcodeBtn.setVisibility(View.GONE);
				getVcodeView.setVisibility(View.VISIBLE);
				regainBtn.setEnabled(false);
				submitBtn.setVisibility(View.VISIBLE);
				mServiceAdapter.captcha(phone);
			}
		} else if (v==agreement) {
			// Shows the agreement from a bundled asset page, with JavaScript enabled, inside a
			// dialog.
			WebView webView = (WebView) getLayoutInflater().inflate(R.layout.term, null, false);
			webView.getSettings().setJavaScriptEnabled(true);
	 		webView.loadUrl("file:///android_asset/term3.html");
	 		
	 		new AlertDialog.Builder(RegisterActivity.this)
			.setTitle("注册协议")
			.setView(webView)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		}
	}

	private String getEditTextValue(EditText editText) {
		// Trims the text, so leading or trailing spaces never count toward the length rules.
		return editText.getText().toString().trim();
	}


	/**
	 * No-op TextWatcher, so the listeners above only need to override afterTextChanged.
	 */
	abstract static class TextWatcherAdapter implements TextWatcher {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
}
