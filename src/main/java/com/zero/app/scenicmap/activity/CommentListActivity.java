/*
 * Shows the comments for one target, given by the ID and TYPE extras, in a paged list, and lets a
 * signed-in user post a new one from the input bar. Once the ServiceAdapter binds, serviceReady
 * loads page 0. The load-more wrapper requests each later page, and callback appends it through
 * CommentListAdapter. Posting sends the text through addCommentListByType, and a successful reply
 * puts a locally built Comment at the top of the list. Page replies and post replies share
 * callback, so it first resets the button, dialog, load-more state and footer for every reply.
 */
package com.zero.app.scenicmap.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Comment;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.widget.LoadMoreListViewWrapper;

import java.util.ArrayList;

public class CommentListActivity extends BaseActivity implements
		ServiceAdapter.ServiceAdapterCallback {

	private LoadingDialog dialog;
	private View backBtn;
	private View footerView;
	private ServiceAdapter serviceAdapter;
	private CommentListAdapter commentListAdapter;
	private ListView listView;
	private LoadMoreListViewWrapper<ListView> mLoadMoreListViewWrapper;
	private static final int PAGE_SIZE = 15;
	private int page = 0;
	private EditText inputEt;
	private TextView sendBtn;
	private String id;
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_list);
		dialog = new LoadingDialog(this);
		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		id = getIntent().getStringExtra("ID");
		// TYPE falls back to the scenery comment type here.
		type = getIntent().getIntExtra("TYPE", Comment.COMMENT_SCENERY);
		inputEt = (EditText) findViewById(R.id.input);
		sendBtn = (TextView) findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no token the user is sent to LoginActivity, a toast is shown and nothing is
				// posted.
				if (mApp.getToken() == null) {
					startActivity(new Intent(CommentListActivity.this,
							LoginActivity.class));
					MyToast.show(CommentListActivity.this, "请先登录",
							Toast.LENGTH_SHORT, Gravity.BOTTOM);
				} else {
					String txt = inputEt.getText().toString();
					// As in CommentActivity, the text must be longer than five characters.
					if (TextUtils.isEmpty(txt) || txt.length() <= 5) {
						MyToast.show(CommentListActivity.this, "请多说两句吧(5个字以上)",
								Toast.LENGTH_SHORT, Gravity.BOTTOM);
						return;
					}
					sendBtn.setEnabled(false);
					serviceAdapter.addCommentListByType(type, id, txt, mApp
							.getToken().user.uid, "");
				}
			}
		});
		inputEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only the colour changes: color59a4dd while there is text and color999 when the
				// box is empty. The label is the same in both branches.
				if (inputEt.length() > 0) {
					sendBtn.setTextColor(getResources().getColor(
							R.color.color59a4dd));
					sendBtn.setText("发送");
				} else {
					sendBtn.setTextColor(getResources().getColor(
							R.color.color999));
					sendBtn.setText("发送");
				}
			}
		});
		listView = (ListView) findViewById(R.id.list);
		listView.setEmptyView(findViewById(R.id.empty));
		// Inflated with no parent because it is only ever attached and detached as a list footer.
		footerView = ((LayoutInflater) getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.item_loading_footer, null, false);
		// Added before the adapter is set, so the first page load shows it until callback removes
		// it.
		listView.addFooterView(footerView);
		mLoadMoreListViewWrapper = new LoadMoreListViewWrapper<ListView>(
				new LoadMoreListViewWrapper.LoadMoreListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {

					}

					@Override
					public void onScrollDistanceChanged(int distance,
							int totalDistance) {

					}

					@Override
					public void onLoadMore() {
						listView.addFooterView(footerView);
						// Post-increments page, so the next load-more asks for the following page.
						serviceAdapter.getCommentListByType(type, id, page++,
								PAGE_SIZE);
					}
				});
		mLoadMoreListViewWrapper.setDelegateView(listView);
		listView.setSelector(R.drawable.list_selector);
		listView.setAdapter(commentListAdapter = new CommentListAdapter(this));
		serviceAdapter = new ServiceAdapter(this, this);
		serviceAdapter.doBindService();
	}

	@Override
	public void serviceReady() {
		dialog.show();
		serviceAdapter.getCommentListByType(type, id, page++, PAGE_SIZE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		serviceAdapter.doUnbindService();
		// Drops the adapter's comments when the activity is destroyed.
		commentListAdapter.clear();
	}

	@Override
	public void callback(int messageId, Result result) {
		// These resets run for every reply, whether it came from a page load or a post.
		sendBtn.setEnabled(true);
		dialog.dismiss();
		mLoadMoreListViewWrapper.completeLoadMore();
		listView.removeFooterView(footerView);
		if (result.statusCode == -10) {
			MyToast.show(this, getString(R.string.network_error),
					Toast.LENGTH_SHORT, Gravity.BOTTOM);
			// A failed page is asked for again by the next load-more.
			if (result.apiCode == 1060)
				page--;
		} else if (result.apiCode == 1060) {
			if (result.statusCode == 1) {
				@SuppressWarnings("unchecked")
				ArrayList<Comment> datas = (ArrayList<Comment>) result.mResult;
				if (datas != null) {
					commentListAdapter.addComments(datas, true);
					// A page shorter than PAGE_SIZE ends paging; for example, 4 comments turns off
					// further load-more requests.
					if (datas.size() < PAGE_SIZE) {
						mLoadMoreListViewWrapper.ignoreLoadMore(true);
					}
					commentListAdapter.notifyDataSetChanged();
				}
			}
		} else if (result.statusCode == 1 && result.apiCode == 1061) {
			// The new comment is built from the current user, the time in seconds and the input
			// text, not from the reply; inserting it at index 0 shows it first.
			Comment commnet = new Comment();
			commnet.poster = mApp.getToken().user;
			commnet.time = System.currentTimeMillis() / 1000;
			commnet.type = type;
			commnet.content = inputEt.getText().toString();
			commentListAdapter.getComments().add(0, commnet);
			commentListAdapter.notifyDataSetChanged();
			// The input is cleared only after a successful post, so text from a failed post stays
			// in the box.
			inputEt.setText("");
		}
	}
}
