/*
 * Logs a user in either with account and password or through SINA, WEIXIN or QQ authorization via
 * the social SDK, then routes the server reply to the user screen. onCreate configures the SSO
 * handlers, wires the views and binds a ServiceAdapter whose callback receives login results. Each
 * social listener runs OAuth, fetches the platform profile into the shared user field, then calls
 * thirdPartyLogin with the platform uid and a mode: 0 for password, 1 for QQ, 2 for WEIXIN and 3
 * for SINA. A successful 1035 reply stores the token and opens UserActivity.
 */
package com.zero.app.scenicmap.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Token;
import com.zero.app.scenicmap.bean.User;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.FileLog;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.util.TokenUtil;
import com.zero.app.scenicmap.util.WidgetUtil;

import java.util.Map;

public class LoginActivity extends BaseActivity implements ServiceAdapter.ServiceAdapterCallback, View.OnClickListener{

	private ImageView weiboLogin;
	private ImageView wxLogin;
	private ImageView qqLogin;
	
    private LoadingDialog mLoadingDialog;
    private ServiceAdapter mServiceAdapter;
    
    private View registerBtn;
    private EditText accountEdit;
    private EditText pwdEdit;
    private View loginBtn;
    private TextView forgetPwdBtn;
    private View backBtn;
    
	private FileLog log;
	
	/**
	 * Shared by all three social listeners and by onActivityResult, which asks its config for the
	 * SSO handler matching a returning request code.
	 */
	private UMSocialService mController = null;
	/**
	 * Collects the nickname, head image and sex from the social platform before the server login;
	 * callback copies them into the token's user in one case.
	 */
	private User user;
	
	@Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
        // Keeps the keyboard hidden at start and resizes the layout when it opens, so the form is
        // not covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
        		WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        setContentView(R.layout.activity_login);
        mLoadingDialog = new LoadingDialog(this);
        mLoadingDialog.setCancelable(true);
        
        log = new FileLog();
        
        initConfig();
        initViews();
        
        // Login results come back through callback(messageId, result) on this activity; the
        // binding is released in onDestroy.
        mServiceAdapter = new ServiceAdapter(this, this);
        mServiceAdapter.doBindService();
        
        user = new User();
        
    }
    
    /**
     * The SINA and QQ handlers go into the controller config so onActivityResult can find them by
     * request code, while the WEIXIN handler is only added to the SDK.
     */
    private void initConfig(){
    	// 配置需要分享的相关平台
    	mController = UMServiceFactory.getUMSocialService("com.umeng.login");
    	mController.getConfig().setSsoHandler(new SinaSsoHandler());
    	
    	//参数1为当前Activity,参数2为开发者在QQ互联申请的APP ID,参数3为开发者在QQ互联申请的APP kEY.
    	UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
    	qqSsoHandler.addToSocialSDK();
    	mController.getConfig().setSsoHandler(qqSsoHandler);
    	
    	// 微信 
    	String appID = "YOUR_WEIXIN_APP_ID";
    	String appSecret = "YOUR_WEIXIN_APP_SECRET";
    	UMWXHandler wxHandler = new UMWXHandler(this, appID, appSecret);
    	wxHandler.addToSocialSDK();
    }
    
    private void initViews(){
    	backBtn = findViewById(R.id.back_button);
    	backBtn.setOnClickListener(this);
    	accountEdit = (EditText) findViewById(R.id.account);
    	pwdEdit = (EditText) findViewById(R.id.password);
    	registerBtn = findViewById(R.id.register_button);
    	loginBtn = findViewById(R.id.login_button);
    	forgetPwdBtn = (TextView)findViewById(R.id.forget_button);
    	// Wraps the label in <u> tags so Html.fromHtml renders it underlined, like a link.
    	forgetPwdBtn.setText(Html.fromHtml("<u>" + getString(R.string.forget_pwd) + "</u>"));
    	forgetPwdBtn.setOnClickListener(this);
    	registerBtn.setOnClickListener(this);
    	loginBtn.setOnClickListener(this);
    	
    	weiboLogin = (ImageView) findViewById(R.id.sinalogin);
    	weiboLogin.setOnClickListener(weiboSubmitListener);
    	
    	wxLogin = (ImageView) findViewById(R.id.weixinlogin);
    	wxLogin.setOnClickListener(weixinSubmitListener);
    	
    	qqLogin = (ImageView) findViewById(R.id.qqlogin);
    	qqLogin.setOnClickListener(qqSubmitListener);
    	
    }

	@Override
	public void onClick(View v) {
		if(v == registerBtn){
			startActivity(new Intent(this, RegisterActivity.class));
			finish();
		}else if(v == loginBtn){
			// When check() fails, the click does nothing: no dialog and no request.
			if(check()){
				mLoadingDialog.show();
				// Password login also goes through thirdPartyLogin, with mode 0: the account takes
				// the uid slot and the password takes the slot the social paths leave empty.
				mServiceAdapter.thirdPartyLogin(WidgetUtil.getEditTextValue(accountEdit), WidgetUtil.getEditTextValue(pwdEdit), 0);
			}
		}else if(v == forgetPwdBtn){
			startActivity(new Intent(this, PwdResetActivity.class));
		}else if(v == backBtn){
			finish();
		}
	}
	
	private boolean check(){
		// Both fields need at least six characters; e.g. account "abcdef" with password "12345"
		// fails on the password.
		return WidgetUtil.getEditTextValue(accountEdit).length() >= 6 && WidgetUtil.getEditTextValue(pwdEdit).length() >=6;
	}
	
	private View.OnClickListener weiboSubmitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	
        	// doOauthVerify shows the loading dialog on start. On completion with a non-empty uid,
        	// getPlatformInfo fetches the profile before the server call.
        	mController.doOauthVerify(LoginActivity.this, SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {
                @Override
                public void onError(SocializeException e, SHARE_MEDIA platform) {
                	mLoadingDialog.dismiss();
                }

				@Override
				public void onComplete(Bundle value, SHARE_MEDIA platform) {
					if(value != null && !TextUtils.isEmpty(value.getString("uid"))){
						final String uid = value.getString("uid");
						user.uid = uid;
						mController.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.SINA, new SocializeListeners.UMDataListener() {
					            @Override
					            public void onStart() {
					            }
					            
					            @Override
					            public void onComplete(int status, Map<String, Object> info) {
					                // Status 200 with a profile map is the only path to the server
					                // login; anything else shows a toast instead.
					                if(status == 200 && info != null){
					                	user.nickname = info.get("screen_name").toString();
					                	user.head = info.get("profile_image_url").toString();
					                	try{
					                		// SINA gender is parsed as a number: 1 stays 1, 0
					                		// becomes 2, and any other number or an unparsable
					                		// value becomes 0.
					                		int sex = Integer.parseInt(info.get("gender").toString());
					                		switch (sex) {
											case 0:
												user.sex = 2;
												break;
											case 1:
												user.sex = 1;
												break;
											default:
												user.sex = 0;
												break;
											}
					                	}catch(Exception e){
					                		user.sex = 0;
					                	}
					                	
					                	// Mode 3 marks a SINA login; the password is empty because
					                	// the uid identifies the user.
					                	mServiceAdapter.thirdPartyLogin(uid, "", 3);
					                }else{
					                	MyToast.show(LoginActivity.this, "授权失败.", Toast.LENGTH_SHORT, Gravity.BOTTOM);
					                }
					            }
					    });
					}else{
						MyToast.show(LoginActivity.this, "授权失败", Toast.LENGTH_SHORT, Gravity.BOTTOM);
					}
				}

				@Override
				public void onCancel(SHARE_MEDIA platform) {
	                mLoadingDialog.dismiss();
				}

				@Override
				public void onStart(SHARE_MEDIA platform) {
					mLoadingDialog.show();
				}
			});
        }
    };
    
    private View.OnClickListener weixinSubmitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Same two-step flow as SINA, but the WEIXIN profile keys are nickname, headimgurl and
        	// sex.
        	mController.doOauthVerify(LoginActivity.this, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMAuthListener() {
				
				@Override
				public void onStart(SHARE_MEDIA platform) {
					
					mLoadingDialog.show();
				}
				
				@Override
				public void onError(SocializeException e, SHARE_MEDIA platform) {
					MyToast.show(LoginActivity.this, "授权错误", Toast.LENGTH_SHORT, Gravity.BOTTOM);
					mLoadingDialog.dismiss();
				}
				
				@Override
				public void onComplete(Bundle value, SHARE_MEDIA platform) {
					if(value != null && !TextUtils.isEmpty(value.getString("uid"))){
						final String uid = value.getString("uid");
						user.uid = uid;
						mController.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMDataListener() {
							
							@Override
							public void onStart() {
								
							}
							
							@Override
							public void onComplete(int status, Map<String, Object> info) {
								if(status == 200 && info != null){
									user.nickname = info.get("nickname").toString();
									user.head = info.get("headimgurl").toString();
				                	try{
				                		// Same numeric mapping as SINA: 1 gives 1, 0 gives 2,
				                		// anything else or a parse failure gives 0.
				                		int sex = Integer.parseInt(info.get("sex").toString());
				                		switch (sex) {
										case 0:
											user.sex = 2;
											break;
										case 1:
											user.sex = 1;
											break;
										default:
											user.sex = 0;
											break;
										}
				                	}catch(Exception e){
				                		user.sex = 0;
				                	}
				                	
				                	// Mode 2 marks a WEIXIN login.
				                	mServiceAdapter.thirdPartyLogin(uid, "", 2);
								}else{
									MyToast.show(LoginActivity.this, "授权失败.", Toast.LENGTH_SHORT, Gravity.BOTTOM);
								}
							}
						});
					}else{
						MyToast.show(LoginActivity.this, "授权失败", Toast.LENGTH_SHORT, Gravity.BOTTOM);
					}
				}
				
				@Override
				public void onCancel(SHARE_MEDIA platform) {
	                mLoadingDialog.dismiss();
				}
			});
        }
    };
    
    private View.OnClickListener qqSubmitListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
        	mController.doOauthVerify(LoginActivity.this, SHARE_MEDIA.QQ, new SocializeListeners.UMAuthListener() {
				
				@Override
				public void onStart(SHARE_MEDIA platform) {
					mLoadingDialog.show();
				}
				
				@Override
				public void onError(SocializeException e, SHARE_MEDIA platform) {
					MyToast.show(LoginActivity.this, "授权错误", Toast.LENGTH_SHORT, Gravity.BOTTOM);
                	mLoadingDialog.dismiss();
				}
				
				@Override
				public void onComplete(Bundle value, SHARE_MEDIA platform) {
					if(value != null && !TextUtils.isEmpty(value.getString("uid"))){
						final String uid = value.getString("uid");
						user.uid = uid;
						mController.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.QQ, new SocializeListeners.UMDataListener() {
							
							@Override
							public void onStart() {
								
							}
							
							@Override
							public void onComplete(int status, Map<String, Object> info) {
								if(status == 200 && info != null){
									user.nickname = info.get("screen_name").toString();
				                	user.head = info.get("profile_image_url").toString();
				                	// QQ reports gender as text rather than a number: 女 gives 2, 男
				                	// gives 1, anything else gives 0.
				                	if("女".equals(info.get("gender").toString())){
				                		user.sex = 2;
				                	}else if("男".equals(info.get("gender").toString())){
				                		user.sex = 1;
				                	}else{
				                		user.sex = 0;
				                	}
				                	
				                	// Mode 1 marks a QQ login.
				                	mServiceAdapter.thirdPartyLogin(uid, "", 1);
									
								}else{
									MyToast.show(LoginActivity.this, "授权失败.", Toast.LENGTH_SHORT, Gravity.BOTTOM);
								}
							}
						});
					}else{
						MyToast.show(LoginActivity.this, "授权失败.", Toast.LENGTH_SHORT, Gravity.BOTTOM);
					}
				}
				
				@Override
				public void onCancel(SHARE_MEDIA platform) {
					mLoadingDialog.dismiss();
				}
			});
		}
	};
    
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
    	super.onActivityResult(requestCode, resultCode, data);
        Log.d("Login", "onActivityResult");
        // An SSO client returns here. The handler registered for that request code receives the
        // result, which lets the pending doOauthVerify listener finish. Codes with no handler are
        // passed over.
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);  
        if(ssoHandler != null){
           ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }  
    
    /**
     * Only dismisses a dialog that exists and is showing, so every result path can call it.
     */
    private void dismissDialog(){
        if(mLoadingDialog != null && mLoadingDialog.isShowing()){
        	mLoadingDialog.dismiss();
        }
    }
    
	@Override
	public void serviceReady() {
	}

	@Override
	public void callback(int messageId, Result result) {
		
		// Checked before apiCode: status -10 reports a network error whatever the request was.
		if(result.statusCode == -10){
			MyToast.show(this, getString(R.string.network_error), Toast.LENGTH_SHORT, Gravity.BOTTOM);
			dismissDialog();
		}else if(result.apiCode == 1035){
			if(result.statusCode == 1){
				Intent intent = new Intent(this, UserActivity.class);
				Token token = (Token) result.mResult;
				
				// For a social login (mode not 0) whose server data is unchanged, the platform
				// profile just fetched overwrites head, nickname and sex in token.user.
				// AFTER_LOGIN_UPDATE_INFO is also set for UserActivity.
				if(token.mode != 0 && token.isDataChanged == 0){ // 不是直接的api登录&数据没有发生变化
					token.user.head = user.head;
					token.user.nickname = user.nickname;
					token.user.sex = user.sex;
					intent.putExtra("AFTER_LOGIN_UPDATE_INFO", true);
				}
				// Keeps the token on the application object and also saves it through TokenUtil.
				mApp.setToken(token);
				TokenUtil.saveToken(this, token);
				// Finishing before startActivity still launches the intent, and the login screen
				// leaves the back stack.
				this.finish();
				
				intent.putExtra("STATE", UserActivity.ME);
				intent.putExtra("DATA", token.user);
				startActivity(intent);
			}else{
				// A failed login shows the server's errorMessage in a dialog with a single dismiss
				// button.
				new AlertDialog.Builder(this)
				.setTitle("登录失败")
				.setMessage(result.errorMessage)
				.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create()
				.show();
			}
			// Runs after both success and failure, so no 1035 reply leaves the loading dialog
			// showing.
			dismissDialog();
		}
	}


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the service binding made in onCreate and destroys the file log.
        mServiceAdapter.doUnbindService();
        log.destroy();
    }

}
