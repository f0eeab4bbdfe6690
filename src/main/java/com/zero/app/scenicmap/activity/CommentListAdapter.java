/*
 * Binds a list of comments to rows showing the poster's avatar, nickname, reply target, text and
 * time. The adapter owns the comment list: callers fill it through addComments or clear, then tell
 * the list to redraw. Avatars load through the universal image loader with one shared set of
 * display options. A tap on an avatar opens UserActivity for the comment's poster, flagged as the
 * user's own page when the poster is the logged-in user.
 */
package com.zero.app.scenicmap.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zero.app.scenicmap.CloudMapsApp;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Comment;
import com.zero.app.scenicmap.util.TimeUtils;
import com.zero.app.scenicmap.widget.CircleBitmapDisplayer;

import java.util.ArrayList;

public class CommentListAdapter extends BaseAdapter {

	
	private Context context;
	private CloudMapsApp mApp;
	private LayoutInflater mInflater;
	private ArrayList<Comment> comments;
	private DisplayImageOptions options;
	
	/**
	 * Like addComments, this only changes the data; the caller notifies the list view afterwards.
	 */
	public void clear() {
		comments.clear();
	}
	
	public CommentListAdapter(Context context) {
		this.context = context;
		mApp = (CloudMapsApp) context.getApplicationContext();
		mInflater = LayoutInflater.from(context);
		comments = new ArrayList<Comment>();
		// The same drawable stands in while loading, on failure and for an empty URL. Images are
		// subsampled by an integer factor, cached in memory and on disk, turned according to their
		// EXIF data and drawn through CircleBitmapDisplayer.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.tou2)
		.showImageOnFail(R.drawable.tou2)
		.showImageOnLoading(R.drawable.tou2)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new CircleBitmapDisplayer())
		.build();
	}

	/**
	 * append false replaces the list, and true adds to its end.
	 */
	public void addComments(ArrayList<Comment> list, boolean append) {
		if (!append) {
			comments.clear();
		}
		comments.addAll(list);
	}
	
	/**
	 * Returns the adapter's own list, so changes a caller makes to it show up in the rows after
	 * the next redraw.
	 */
	public ArrayList<Comment> getComments() {
		return comments;
	}
	
	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class ViewHolder {
		public ImageView headIv;
		public TextView nameTv;
		public TextView toUserTv;
		public TextView contentTv;
		public TextView timeTv;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled. The holder avoids repeated findViewById calls, and every field
		// below is rebound on each call.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.comment_item2, parent, false);				
			holder.headIv = (ImageView) convertView.findViewById(R.id.head);
			holder.contentTv = (TextView) convertView.findViewById(R.id.comment);
			holder.nameTv = (TextView) convertView.findViewById(R.id.username);
			holder.toUserTv = (TextView) convertView.findViewById(R.id.toUser);
			holder.timeTv = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Declared final so that the avatar's click listener can capture this row's comment.
		final Comment comment = comments.get(position);			
		holder.nameTv.setText(comment.poster.nickname);
		holder.contentTv.setText(comment.content);
		// The reply line is hidden when there is no target; otherwise a recycled row would keep
		// the previous comment's 回复 text.
		if (!TextUtils.isEmpty(comment.toNickname)) {
			holder.toUserTv.setVisibility(View.VISIBLE);
			holder.toUserTv.setText("回复 " + comment.toNickname);
		} else {
			holder.toUserTv.setVisibility(View.GONE);
		}
		
		// Seconds are converted to milliseconds before formatting.
		holder.timeTv.setText(TimeUtils.format(comment.time * 1000L, "MM-dd HH:mm"));
		
		// An empty head URL sets the default avatar directly, which also replaces a picture that a
		// recycled row still shows from another comment.
		if (!TextUtils.isEmpty(comment.poster.head)) {
			ImageLoader.getInstance().displayImage(comment.poster.head, holder.headIv, options, new SimpleImageLoadingListener() {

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
		} else {			
			holder.headIv.setImageResource(R.drawable.tou2);
		}
		
		// Set on every bind because recycled rows would otherwise open the previous comment's
		// poster.
		holder.headIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UserActivity.class);
				intent.putExtra("DATA", comment.poster);
				// getToken is null when logged out, and the page then opens as another user's;
				// STATE is ME only when the poster's uid equals the logged-in user's uid.
				if (mApp.getToken() != null && mApp.getToken().user.uid.equals(comment.poster.uid)) {
					intent.putExtra("STATE", UserActivity.ME);
				}
				context.startActivity(intent);
			}
		});
		
		return convertView;
	}

}
