/*
 * Posts a comment of the type and target id given in the TYPE and ID extras, then hands the
 * comment back to the caller. The send button checks the text, disables itself and asks the bound
 * ServiceAdapter to add the comment. callback re-enables the button and, on success, builds a
 * local Comment for the current user and finishes with RESULT_OK, carrying that comment in DATA.
 */
package com.zero.app.scenicmap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Comment;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.MyToast;

public class CommentActivity extends BaseActivity implements
		ServiceAdapter.ServiceAdapterCallback {
	private View backBtn;
	private EditText inputEt;
	private View sendBtn;
	private ServiceAdapter serviceAdapter;
	private int type;
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// TYPE falls back to the track-point comment type when the starting intent gives none.
		type = getIntent().getIntExtra("TYPE", Comment.COMMENT_TRACK_POINT);
		id = getIntent().getStringExtra("ID");
		inputEt = (EditText) findViewById(R.id.input);
		sendBtn = findViewById(R.id.okBtn);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String txt = inputEt.getText().toString();
				// Text of five characters or fewer is refused with a toast: "hello" is rejected,
				// while "hello!" is sent.
				if (TextUtils.isEmpty(txt) || txt.length() <= 5) {
					MyToast.show(CommentActivity.this, "请输入你要评论的内容(5个字以上)", Toast.LENGTH_SHORT, Gravity.BOTTOM);
					return;
				}
				// Stays disabled until callback runs, so a second tap cannot post the same text
				// again.
				sendBtn.setEnabled(false);
				// The uid is read from the app token, so this screen expects a logged-in user.
				serviceAdapter.addCommentListByType(type, id, txt, mApp
						.getToken().user.uid, "");
				// 隐藏键盘
				InputMethodManager im = (InputMethodManager) CommentActivity.this
						.getSystemService(INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(getCurrentFocus()
						.getApplicationWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

			}
		});
		serviceAdapter = new ServiceAdapter(this, this);
		serviceAdapter.doBindService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		serviceAdapter.doUnbindService();
	}

	@Override
	public void serviceReady() {

	}

	@Override
	public void callback(int messageId, Result result) {
		sendBtn.setEnabled(true);
		if (result.statusCode == -10) {
			MyToast.show(this, getString(R.string.network_error),
					Toast.LENGTH_SHORT, Gravity.BOTTOM);
		} else if (result.statusCode == 1 && result.apiCode == 1061) {
			Intent intent = new Intent();
			Comment commnet = new Comment();
			commnet.poster = mApp.getToken().user;
			// The time is in whole seconds since the epoch and is built locally; the reply is not
			// read for it.
			commnet.time = System.currentTimeMillis() / 1000;
			commnet.type = type;
			commnet.content = inputEt.getText().toString();
			intent.putExtra("DATA", commnet);
			inputEt.setText("");
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
