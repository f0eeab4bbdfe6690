/*
 * Shows a paged ranking of voice recordings for the ID passed in the starting intent, and plays a
 * row's audio on demand. Once the bound ServiceAdapter reports ready, the first page is requested.
 * Each later page is requested when the load-more wrapper fires. Every reply arrives in callback,
 * which appends the user's own entries and the others' entries to two separate lists. The adapter
 * draws the own entries first and the others after them, with a header on the first row of each
 * group. One shared MediaPlayer plays one recording at a time, and playPosition plus
 * currentPlayBtn record which row's play button is selected.
 */
package com.zero.app.scenicmap.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.zero.app.scenicmap.bean.TopPker;
import com.zero.app.scenicmap.bean.Voice;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.widget.CircleBitmapDisplayer;
import com.zero.app.scenicmap.widget.LoadMoreListViewWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PkerListActivity extends BaseActivity implements ServiceAdapter.ServiceAdapterCallback,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	/**
	 * Rows asked for per request, sent with page to getTopPkers.
	 */
	private static final int PAGE_SIZE = 15;
	
	private LoadingDialog dialog;
	private View backBtn;

	private ServiceAdapter serviceAdapter;

	/**
	 * Entries from each reply's others list, drawn after the own entries; callback appends every
	 * page here.
	 */
	private ArrayList<Voice> voices = new ArrayList<Voice>();
	/**
	 * Entries from each reply's me list, drawn first in the list.
	 */
	private ArrayList<Voice> me = new ArrayList<Voice>();
	/**
	 * Count from the latest successful reply, shown in the header of the others group.
	 */
	private int total;

	private ListView listView;
	private LoadMoreListViewWrapper<ListView> mLoadMoreListViewWrapper;
	/**
	 * Loading row shown at the bottom of the list while a request is pending; callback removes it
	 * on every reply.
	 */
	private View footerView;
	
	private PkerListAdapter pkerListAdapter;
	/**
	 * Next page index to request. It advances when a page arrives, so the first request asks for
	 * page 0 and a failed one is asked again.
	 */
	private int page = 0;
	private String fid;
	
	private MediaPlayer mediaPlayer;
	/**
	 * Play button of the row now playing; getView reassigns it when the playing row is redrawn in
	 * a recycled view.
	 */
	private View currentPlayBtn;
	/**
	 * List position whose play button is selected, or -1 when none; getView uses it to restore the
	 * button state on recycled rows.
	 */
	private int playPosition = -1;
	private SparseArray<TextView> tvHolders = new SparseArray<TextView>();
	
	@Override
	protected void onStop() {
		super.onStop();
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pker_list);
		initMediaPlayer();
		
		// The ID extra is sent with every page request as the key of the ranking.
		fid = getIntent().getStringExtra("ID");
		dialog = new LoadingDialog(this);
		// Not cancelable, so it stays up until callback dismisses it after the first reply.
		dialog.setCancelable(false);

		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.list);
		listView.setEmptyView(findViewById(R.id.empty));
		footerView = ((LayoutInflater) getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_loading_footer, null,
				false);
		mLoadMoreListViewWrapper = new LoadMoreListViewWrapper<ListView>(
				new LoadMoreListViewWrapper.LoadMoreListener() {

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {

					}

					@Override
					public void onScrollDistanceChanged(int distance, int totalDistance) {

					}

					@Override
					public void onLoadMore() {
						// Show the loading row again; callback removes it when the reply comes.
						listView.addFooterView(footerView);
						
						// A signed-out user sends an empty uid instead of reading a null token.
						serviceAdapter.getTopPkers(fid, page, PAGE_SIZE, 
								mApp.getToken() == null ? "" : mApp.getToken().user.uid);
					}
				});

		mLoadMoreListViewWrapper.setDelegateView(listView);
		// Added before setAdapter because older ListView versions only accept footers that are
		// added before an adapter is set.
		listView.addFooterView(footerView);
		listView.setSelector(R.drawable.list_selector);
		listView.setAdapter(pkerListAdapter = new PkerListAdapter());

		serviceAdapter = new ServiceAdapter(this, this);
		serviceAdapter.doBindService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		voices.clear();
		serviceAdapter.doUnbindService();
		if (mediaPlayer != null) {
			// release frees the player's native resources, and the null field marks the player as
			// gone.
			mediaPlayer.release();
			mediaPlayer = null;
		}
		tvHolders.clear();
	}

	void initMediaPlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
	}
	
	private void setMediaPlayerDataSource(String currentAudioFile) {
		System.out.println("current audio file:" + currentAudioFile);
		try {
			// reset returns the player to idle from any state, so a new source can be set while
			// another recording is playing or preparing.
			mediaPlayer.reset();
			if (currentAudioFile.contains("http://") || currentAudioFile.contains("https://")) {
				// escape unsafe characters but keep the URL structure intact
				 mediaPlayer.setDataSource(this, 
						 Uri.parse(Uri.encode(currentAudioFile, ":/?&=%#")));
			} else {
				File file = new File(currentAudioFile);
				FileInputStream inputStream = new FileInputStream(file);
				mediaPlayer.setDataSource(inputStream.getFD());
				inputStream.close();
			}
			// Preparation runs in the background, and onPrepared starts playback when it finishes.
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// An unreadable source is treated as finished, so onCompletion deselects the play
			// button and clears playPosition.
			onCompletion(mediaPlayer);
		}
	}
	
	@Override
	public void serviceReady() {
		dialog.show();
		serviceAdapter.getTopPkers(fid, page, PAGE_SIZE, 
				mApp.getToken() == null ? "" : mApp.getToken().user.uid);
	}

	@Override
	public void callback(int messageId, Result result) {
		// Every reply, success or failure, ends the pending load, so the dialog, the load-more
		// state and the footer are all cleared first.
		dialog.dismiss();
		mLoadMoreListViewWrapper.completeLoadMore();
		listView.removeFooterView(footerView);
		// A statusCode of -10 shows a network error toast and leaves page unchanged.
		if (result.statusCode == -10) {
			MyToast.show(this, getString(R.string.network_error), Toast.LENGTH_SHORT,
					Gravity.BOTTOM);
		} else if (result.apiCode == 1072 &&
				result.statusCode == 1) {
			TopPker rs = (TopPker) result.mResult;
			// Only a reply with apiCode 1072 and statusCode 1 advances page and appends rows.
			page++;
			total = rs.total;
			if (rs.me != null) {
				me.addAll(rs.me);
			}
			if (rs.others != null) {
				voices.addAll(rs.others);
			}
			pkerListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// When a button is tracked, it is deselected and playPosition is reset, so getView draws
		// every row as stopped.
		if (currentPlayBtn != null) {
			currentPlayBtn.setSelected(false);
			playPosition = -1;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	public class PkerListAdapter extends BaseAdapter {

		private DisplayImageOptions options;

		public PkerListAdapter() {
			// Avatars show the same placeholder while loading, on failure and for an empty URI.
			// They are cached in memory and on disk and drawn through CircleBitmapDisplayer.
			options = new DisplayImageOptions.Builder()
					.showImageOnFail(R.drawable.tou2)
					.showImageForEmptyUri(R.drawable.tou2)
					.showImageOnLoading(R.drawable.tou2)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true)
					.cacheOnDisk(true)
					.displayer(new CircleBitmapDisplayer(2)).considerExifParams(true)
					.build();
		}
		
		@Override
		public int getCount() {
			// Own entries and others' entries form one list; positions below me.size() belong to
			// the own entries.
			return me.size() + voices.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.pker_item, parent, false);
				convertView.setTag(holder);
				holder.collectTv = (TextView) convertView.findViewById(R.id.collect_count);
				holder.titleTv = (TextView) convertView.findViewById(R.id.title);
				holder.likeTv = (TextView) convertView.findViewById(R.id.like_count);
				holder.seqTv = (TextView) convertView.findViewById(R.id.seqTv);
				holder.nameTv = (TextView) convertView.findViewById(R.id.username);
				holder.fnameTv = (TextView) convertView.findViewById(R.id.fname);
				holder.headIv = (ImageView) convertView.findViewById(R.id.head);
				holder.playBtn = (ImageView) convertView.findViewById(R.id.playBtn);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Voice voice;
			
			// With 1 own entry and 3 others, the count is 4: position 0 is me[0] with the own
			// header, position 1 is voices[0] with the others header and total, and positions 2
			// and 3 have no header. With no own entries, no header is shown.
			if (me.size() > 0) {
				if (position < me.size()) {
					voice = me.get(position);
					if (position == 0) {
						holder.titleTv.setText("自己");
						holder.titleTv.setVisibility(View.VISIBLE);
					} else {
						holder.titleTv.setVisibility(View.GONE);
					}
				} else {
					voice = voices.get(position - me.size());
					if (position - me.size() == 0) {
						holder.titleTv.setText(String.format("其他(%1$d)", total));
						holder.titleTv.setVisibility(View.VISIBLE);
					} else {
						holder.titleTv.setVisibility(View.GONE);
					}
				}
			} else {
				voice = voices.get(position);
				holder.titleTv.setVisibility(View.GONE);
			}
			final Voice currentVoice = voice;
			
			// Listeners are set on every call because the view may be recycled from another
			// position, and each listener captures this row's voice and position.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PkerListActivity.this, PkVoiceActivity.class);
					intent.putExtra("ID", String.valueOf(currentVoice.voiceId));
					startActivity(intent);
				}
			});
			
			holder.seqTv.setText(voice.rowno);
			holder.nameTv.setText(voice.speaker.nickname);
			holder.fnameTv.setText(voice.facilityName);
			holder.likeTv.setText("点赞：" + voice.likeCount);
			holder.collectTv.setText("收藏：" + voice.collection);
			if (!TextUtils.isEmpty(voice.speaker.head)) {
				ImageLoader.getInstance().displayImage(voice.speaker.head, holder.headIv, options,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {

							}

							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {

							}
						});
			} else {
				holder.headIv.setImageResource(R.drawable.tou2);
			}
			holder.headIv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PkerListActivity.this, UserActivity.class);
					intent.putExtra("DATA", currentVoice.speaker);
					// STATE is set to UserActivity.ME only when the signed-in user is this row's
					// speaker.
					if (mApp.getToken() != null && 
							mApp.getToken().user.uid.equals(currentVoice.speaker.uid)) {
						intent.putExtra("STATE", UserActivity.ME);
					}
					startActivity(intent);
				}
			});
			
			// A recycled view keeps its old selected state, so the state is set here from
			// playPosition, and the playing row's button becomes currentPlayBtn again.
			if (position == playPosition) {
				holder.playBtn.setSelected(true);
				currentPlayBtn = holder.playBtn;
			} else {
				holder.playBtn.setSelected(false);
			}
			
			holder.playBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping an unselected button first deselects the previous one, then records
					// this row and starts loading its URL; tapping the selected button stops
					// playback instead.
					if (!v.isSelected()) {
						if (currentPlayBtn != null) {
							playPosition = -1;
							currentPlayBtn.setSelected(false);
						}
						
						currentPlayBtn = v;
						playPosition = position;
						currentPlayBtn.setSelected(true);
						
						setMediaPlayerDataSource(currentVoice.url);
						
					} else {
						// The stopped player is reset again in setMediaPlayerDataSource before the
						// next recording plays.
						mediaPlayer.stop();
						playPosition = -1;
						v.setSelected(false);
					}
				}
			});
			
			return convertView;
		}

		/**
		 * Caches the row's subviews as the row's tag, so recycled rows skip the findViewById
		 * lookups.
		 */
		public class ViewHolder {
			public TextView titleTv;
			public TextView seqTv;
			public TextView fnameTv;
			public TextView nameTv;
			public TextView likeTv;
			public TextView collectTv;
			public ImageView headIv;
			public ImageView playBtn;
		}

	}

}
