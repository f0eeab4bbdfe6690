/*
 * Shows a list of users fetched through a bound service: either the users that the UID extra
 * follows or that user's fans, chosen by the STATE extra. onCreate reads the extras, wires up the
 * list and binds the service, serviceReady sends the request, and callback appends the returned
 * users and refreshes the adapter. Tapping a row opens UserActivity, and on a follow list a
 * returned result can remove that row. On a fan list, users not yet followed get a button that
 * sends a follow request, and taskId links the request's message id to the row so callback can
 * mark that user once the request succeeds.
 */
package com.zero.app.scenicmap.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.User;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.widget.CircleBitmapDisplayer;

import java.util.ArrayList;

public class FollowListActivity extends BaseActivity implements ServiceAdapter.ServiceAdapterCallback {

	private View backBtn;
	private TextView titleTv;
	private TextView emptyTv;

	private ListView listView;
	private ArrayList<User> list;

	private ServiceAdapter serviceAdapter;
	private LoadingDialog dialog;

	/**
	 * Values of the STATE extra. Without the extra the screen acts as a follow list.
	 */
	public static final int FOLLOW_LIST = 1;
	public static final int FAN_LIST = 2;
	private int state;

	private FollowListAdapter followListAdapter;
	/**
	 * Maps each message id returned by followUser to the list position that was tapped. Entries
	 * are removed once callback has handled their reply.
	 */
	private SparseArray<Integer> taskId = new SparseArray<Integer>();

	/**
	 * Id of the user whose list is shown, taken from the UID extra and passed to both list
	 * requests.
	 */
	private String uid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_follow_list);

		String title = this.getIntent().getStringExtra("TITLE");
		dialog = new LoadingDialog(this);
		dialog.setCancelable(false);

		uid = this.getIntent().getStringExtra("UID");
		state = getIntent().getIntExtra("STATE", FOLLOW_LIST);

		list = new ArrayList<User>();

		titleTv = (TextView) findViewById(R.id.titleTv);
		titleTv.setText(title);

		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		emptyTv = (TextView) findViewById(R.id.empty);
		listView = (ListView) findViewById(R.id.list);
		listView.setEmptyView(emptyTv);
		listView.setAdapter(followListAdapter = new FollowListAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(FollowListActivity.this, UserActivity.class);
				// INDEX travels to UserActivity and back, so onActivityResult knows which row to
				// drop.
				intent.putExtra("INDEX", position);
				intent.putExtra("DATA", list.get(position));
				// Only follow lists wait for a result, because onActivityResult removes rows only
				// for request code 123.
				if (state == FOLLOW_LIST)
					startActivityForResult(intent, 123);
				else
					startActivity(intent);
			}
		});

		serviceAdapter = new ServiceAdapter(this, this);
		// Nothing loads here; loading starts in serviceReady once the binding is made.
		serviceAdapter.doBindService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the doBindService call in onCreate.
		serviceAdapter.doUnbindService();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code -11 on request 123 removes a row, and only if INDEX came back as
		// something other than -1.
		if (requestCode == 123 && resultCode == -11) {
			int index = data.getIntExtra("INDEX", -1);
			if (index != -1) {
				list.remove(index);
				followListAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void serviceReady() {
		// The dialog cannot be cancelled and stays up until callback dismisses it, whatever the
		// reply is.
		dialog.show();
		if (state == FOLLOW_LIST)
			serviceAdapter.getFollowList(uid);
		else
			serviceAdapter.getFanList(uid, mApp.getToken() == null ? uid : mApp.getToken().user.uid);
	}

	@Override
	public void callback(int messageId, Result result) {
		dialog.dismiss();
		// A network error shows a toast and leaves the list unchanged.
		if (result.statusCode == -10)
			MyToast.show(this, getString(R.string.network_error), Toast.LENGTH_SHORT, Gravity.BOTTOM);
		else if (result.apiCode == 1050 || result.apiCode == 1049) {
			// Only status 1 with a non-null user list changes anything, and users are appended
			// after the rows already present.
			if (result.statusCode == 1) {
				@SuppressWarnings("unchecked")
				ArrayList<User> users = (ArrayList<User>) result.mResult;
				if (users != null) {
					list.addAll(users);
					followListAdapter.notifyDataSetChanged();
				}
			}
		} else if (result.apiCode == 1045) {
			if (result.statusCode == 1) {
				synchronized (taskId) {
					// Looks up the row that the follow button recorded for this message id, then
					// drops the entry so taskId keeps only pending requests.
					int position = taskId.get(messageId);
					taskId.remove(messageId);
					// Setting isFollow makes the next getView hide this row's follow button.
					list.get(position).isFollow = true;
					followListAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	class FollowListAdapter extends BaseAdapter {

		public class ViewHolder {
			public ImageView headIv;
			public TextView remarkTv;
			public TextView nameTv;
			public ImageView followBtn;
		}

		private DisplayImageOptions options;

		public FollowListAdapter() {
			// Images are downsampled, cached in memory and on disk, and drawn as circles.
			options = new DisplayImageOptions.Builder()
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
					.displayer(new CircleBitmapDisplayer())
					.build();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Click handling reads list directly, so nothing here relies on getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled through the holder kept in the view's tag, so every field and
			// visibility is set again on each call.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = FollowListActivity.this.getLayoutInflater().inflate(R.layout.fan_item, parent, false);
				holder.headIv = (ImageView) convertView.findViewById(R.id.head);
				holder.remarkTv = (TextView) convertView.findViewById(R.id.mark);
				holder.nameTv = (TextView) convertView.findViewById(R.id.username);
				holder.followBtn = (ImageView) convertView.findViewById(R.id.followBtn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final User user = list.get(position);
			holder.nameTv.setText(user.nickname);
			// Visibility is set in both branches because a reused row may have been hidden for an
			// earlier user.
			if (TextUtils.isEmpty(user.remark))
				holder.remarkTv.setVisibility(View.GONE);
			else {
				holder.remarkTv.setText(user.remark);
				holder.remarkTv.setVisibility(View.VISIBLE);
			}
			if (!TextUtils.isEmpty(user.head))
				ImageLoader.getInstance().displayImage(user.head, holder.headIv, options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					}
				});

			// The follow button appears only on fan lists, and only for users that are not yet
			// followed.
			if (state == FAN_LIST) {
				if (user.isFollow)
					holder.followBtn.setVisibility(View.GONE);
				else {
					holder.followBtn.setVisibility(View.VISIBLE);
					holder.followBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// A logged-in user's follow request is recorded under the returned
							// message id with this row's position. Without a token, the login
							// screen opens instead.
							if (mApp.getToken() != null)
								taskId.put(serviceAdapter.followUser(mApp.getToken().user.uid, user.uid), position);
							else
								FollowListActivity.this.startActivity(new Intent(FollowListActivity.this, LoginActivity.class));
						}
					});
				}
			} else
				holder.followBtn.setVisibility(View.GONE);

			return convertView;
		}
	}

}
