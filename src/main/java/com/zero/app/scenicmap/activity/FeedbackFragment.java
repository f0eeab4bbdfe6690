/*
 * Shows the same feedback form as FeedbackActivity, but as a Fragment inside HomeActivity, whose
 * drawer the menu button toggles. It also offers three contact shortcuts: copying a fixed group
 * number to the clipboard, calling a fixed phone number, and opening a website. The views are
 * found in onCreateView, while the app, the agent, the conversation and the contact map are set up
 * in onActivityCreated. Clicks therefore rely on both having run. Sending follows the same order
 * as the activity: store the contact, upload user info, queue the reply, sync.
 */
package com.zero.app.scenicmap.activity;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;
import com.zero.app.scenicmap.CloudMapsApp;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.util.MyToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackFragment extends Fragment implements View.OnClickListener {
	private CloudMapsApp mApp;

	/**
	 * Takes no arguments; all state is built in the lifecycle callbacks.
	 */
	public static FeedbackFragment newInstance() {
		FeedbackFragment fragment = new FeedbackFragment();
		return fragment;
	}

	private View menuBtn;
	private TextView titleTv;

	private void initViews(View v) {
		menuBtn = v.findViewById(R.id.ic_menu);
		titleTv = (TextView) v.findViewById(R.id.title);
		menuBtn.setOnClickListener(this);
		accountBtn = v.findViewById(R.id.ic_account);
		accountBtn.setOnClickListener(this);
		sendBtn = (TextView) v.findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(this);
		contactEt = (EditText) v.findViewById(R.id.contact);
		inputEt = (EditText) v.findViewById(R.id.input);
		qunCopyBtn = v.findViewById(R.id.qunCopyBtn);
		qunCopyBtn.setOnClickListener(this);
		telBtn = v.findViewById(R.id.telBtn);
		telBtn.setOnClickListener(this);
		browserBtn = v.findViewById(R.id.browserBtn);
		browserBtn.setOnClickListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_feedback, container, false);
		initViews(v);
		return v;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fields that onClick and sync use are set here rather than in onCreateView, because
		// they need the host activity.
		mApp = (CloudMapsApp) getActivity().getApplication();
		titleTv.setText(R.string.feedback);
		agent = new FeedbackAgent(getActivity());
		defaultConversation = agent.getDefaultConversation();
		info = agent.getUserInfo();
		if (info == null) {
			info = new UserInfo();
		}
		contact = info.getContact();
		if (contact == null) {
			contact = new HashMap<String, String>();
		}
		// Prefills the contact saved by an earlier send; the fallbacks above ensure the map
		// exists, even if it is empty.
		contactEt.setText(contact.get("Contact"));
	}

	private EditText contactEt;
	private EditText inputEt;
	private Map<String, String> contact;
	private UserInfo info;
	private FeedbackAgent agent;
	private Conversation defaultConversation;
	private View accountBtn;
	private TextView sendBtn;
	private View qunCopyBtn;
	private View telBtn;
	private View browserBtn;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onClick(View v) {
		// The menu branch assumes the host activity is a HomeActivity.
		if (v == menuBtn) {
			((HomeActivity) getActivity()).openOrCloseDrawer();
		} else if (v == sendBtn) {
			String content = inputEt.getText().toString().trim();
			if (TextUtils.isEmpty(content)) {
				MyToast.show(getActivity(),
						getString(R.string.feedback_content),
						Toast.LENGTH_SHORT, Gravity.BOTTOM);
			} else {

				// Saves the contact into the agent's user info and uploads it before the reply is
				// queued and synced.
				contact.put("Contact", contactEt.getText().toString());
				info.setContact(contact);
				agent.setUserInfo(info);
				agent.updateUserInfo();
				defaultConversation.addUserReply(content);

				sync();
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(inputEt.getWindowToken(), 0);// 隐藏键盘
				}
			}

		} else if (v == accountBtn) {
			// A logged-in user opens their own profile with the stored user in "DATA"; anyone else
			// goes to login.
			if (mApp.getToken() != null) {
				Intent intent = new Intent(getActivity(), UserActivity.class);
				intent.putExtra("STATE", UserActivity.ME);
				intent.putExtra("DATA", mApp.getToken().user);
				startActivity(intent);
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}

		} else if (v == qunCopyBtn) {
			// API levels above HONEYCOMB use ClipData. HONEYCOMB itself and lower levels fall
			// through to the older text clipboard, so the second condition always holds when it is
			// reached.
			String text = "123456789";
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager cmb = (ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("qq qun", text);
				cmb.setPrimaryClip(clip);
				MyToast.show(getActivity(), "QQ号成功复制到粘贴板",
						Toast.LENGTH_SHORT, Gravity.BOTTOM);
			} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
				android.text.ClipboardManager copy = (android.text.ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				copy.setText(text);
				MyToast.show(getActivity(), "QQ号成功复制到粘贴板",
						Toast.LENGTH_SHORT, Gravity.BOTTOM);
			}
		} else if (v == telBtn) {
			// ACTION_CALL places the call at once instead of opening the dialer, so the app needs
			// the CALL_PHONE permission.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
			startActivity(intent);
		} else if (v == browserBtn) {
			// Opens the site in whichever app handles ACTION_VIEW for http addresses.
			String url = "http://www.tour-guide.example";
			Uri uri = Uri.parse(url);

			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
	}

	void sync() {

		// The success string is read through mApp, not the fragment. The input is cleared only
		// after the reply has been sent, and replies from the other side are ignored.
		SyncListener listener = new SyncListener() {

			@Override
			public void onReceiveDevReply(List<Reply> replies) {

			}

			@Override
			public void onSendUserReply(List<Reply> replyList) {
				MyToast.show(getActivity(),
						mApp.getString(R.string.feedback_success),
						Toast.LENGTH_SHORT, Gravity.BOTTOM);
				inputEt.getEditableText().clear();
			}

		};
		defaultConversation.sync(listener);
	}
}
