/*
 * Sends free-text feedback with an optional contact through the feedback agent's default
 * conversation. The contact is kept under the "Contact" key of the agent's user info, read back in
 * onCreate to prefill the field and rewritten on each send. A send adds the text as a user reply
 * and syncs; the sync listener toasts success and clears the input. The account button opens
 * either login or the user's own profile.
 */
package com.zero.app.scenicmap.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.util.MyToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		// Keeps the keyboard hidden when the screen opens and resizes the window when the keyboard
		// appears.
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
								| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		agent = new FeedbackAgent(this);
		defaultConversation = agent.getDefaultConversation();
		initViews();
		// Falls back to an empty UserInfo and contact map, so the send path always has objects to
		// write into.
		info = agent.getUserInfo();
		if (info == null) {
			info = new UserInfo();
		}
		contact = info.getContact();
		if (contact == null) {
			contact = new HashMap<String, String>();
		}
		contactEt.setText(contact.get("Contact"));
	}

	private void initViews() {
		sendBtn = (TextView) findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(this);
		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		contactEt = (EditText) findViewById(R.id.contact);
		inputEt = (EditText) findViewById(R.id.input);
		accountBtn = findViewById(R.id.account);
		accountBtn.setOnClickListener(this);
	}

	private EditText inputEt;
	private EditText contactEt;
	private Map<String, String> contact;
	private UserInfo info;
	private FeedbackAgent agent;
	private Conversation defaultConversation;
	private View backBtn;
	private View accountBtn;
	private TextView sendBtn;

	void sync() {

		// onReceiveDevReply is empty, so replies from the other side are not shown.
		// onSendUserReply runs after the user's reply has been sent, and only then is the input
		// cleared.
		SyncListener listener = new SyncListener() {

			@Override
			public void onReceiveDevReply(List<Reply> replies) {

			}

			@Override
			public void onSendUserReply(List<Reply> replyList) {
				MyToast.show(getApplicationContext(),
						getString(R.string.feedback_success),
						Toast.LENGTH_SHORT, Gravity.BOTTOM);
				inputEt.getEditableText().clear();
			}

		};
		defaultConversation.sync(listener);
	}

	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		} else if (v == sendBtn) {
			String content = inputEt.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				MyToast.show(getApplicationContext(),
						getString(R.string.feedback_content),
						Toast.LENGTH_SHORT, Gravity.BOTTOM);
			} else {

				// The contact is stored and uploaded before the reply is added, so each send
				// refreshes it. The reply is only queued in the conversation until sync sends it.
				contact.put("Contact", contactEt.getText().toString());
				info.setContact(contact);
				agent.setUserInfo(info);
				agent.updateUserInfo();
				defaultConversation.addUserReply(content);

				sync();
				// Hides the keyboard once the send has started; the text stays in the field until
				// the sync listener clears it.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(inputEt.getWindowToken(), 0);// 隐藏键盘
				}
			}

		} else if (v == accountBtn) {
			// Not logged in leads to login; otherwise the user's own profile opens with STATE 1.
			Intent intent = new Intent(this, LoginActivity.class);
			if (mApp.getToken() != null) {
				intent = new Intent(this, UserActivity.class);
				intent.putExtra("STATE", UserActivity.ME);
				intent.putExtra("DATA", mApp.getToken().user);
			}
			startActivity(intent);
		}
	}
}
