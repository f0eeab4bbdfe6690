/*
 * Shows one track as a scrolling list of its points under a header with cover, title, author and
 * trip time, either for viewing or, in preview state, for editing by its owner. After the bound
 * ServiceAdapter reports ready, pages of points are fetched and appended through callback, which
 * also handles favorite and like replies. Screens started for result hand back edited points, a
 * new cover and title, a play position, or an end or delete decision, and the track object is
 * changed in place so onBackPressed can return it. Decoded local images are shared through the
 * bitmaps cache, and a single MediaPlayer plays one point's voice note at a time.
 */
package com.zero.app.scenicmap.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.zero.app.scenicmap.bean.Comment;
import com.zero.app.scenicmap.bean.Track;
import com.zero.app.scenicmap.bean.TrackPoint;
import com.zero.app.scenicmap.bean.User;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.BitmapUtils;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.util.OSUtil;
import com.zero.app.scenicmap.util.TimeUtils;
import com.zero.app.scenicmap.widget.CircleBitmapDisplayer;
import com.zero.app.scenicmap.widget.LoadMoreListViewWrapper;
import com.zero.app.scenicmap.widget.ObservableListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class TrackActivity extends BaseActivity implements View.OnClickListener, ServiceAdapter.ServiceAdapterCallback, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	/**
	 * Renders track.points; it reads the activity's track, state, bitmaps and mediaPlayer
	 * directly.
	 */
	private ZujiListAdapter zujiListAdapter;
	private TextView timeTv;
	private ImageView tripBg;
	private TextView authorTv;
	private TextView tripTitleTv;
	private Track track;
	private LoadingDialog dialog;
	private ServiceAdapter serviceAdapter;
	/**
	 * Next page index to request; each request post-increments it, and a failed page request
	 * decrements it again.
	 */
	private int page = 0;
	/**
	 * Points per page; a reply with fewer than this many points marks the last page.
	 */
	private int pageSize = 6;
	private LoadMoreListViewWrapper<ListView> mLoadMoreListViewWrapper;
	private View footerView;
	private View emptyView;
	private ObservableListView mListView;
	private ImageView headIv;
	private View backBtn;
	private View favBtn;
	/**
	 * Header height in pixels, derived from 175dp; scrolling this far makes the action bar
	 * background fully opaque.
	 */
	private int headerViewHeight;
	/**
	 * Alpha per scrolled pixel, 255 divided by headerViewHeight.
	 */
	private float radio;
	private View headerView;
	private View actionbarBg;
	private View settingBtn;
	private View shareBtn;
	/**
	 * Either STATE_VIEW or STATE_PREVIEW, read from the "STATE" extra and defaulting to
	 * STATE_VIEW; it controls which buttons show and whether rows can be edited.
	 */
	private int state;

	public static final int STATE_VIEW = 2;
	public static final int STATE_PREVIEW = 1;

	/**
	 * Result code used by onBackPressed, always with the current track in the "DATA" extra.
	 */
	public static final int RESULT_UPDATE = 45;

	private MediaPlayer mediaPlayer;
	/**
	 * Row whose voice note is playing or was last started, so a new play or completion can put its
	 * buttons back to the play state.
	 */
	private ZujiListAdapter.ViewHolder current;

	private DisplayImageOptions options;
	private DisplayImageOptions headOptions;
	private int screenWidth;
	private View previewBtn;
	@Override
	protected void onStop() {
		super.onStop();
		// Stops playback when the screen leaves the foreground; the player itself is released only
		// in onDestroy.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}

	/**
	 * Request codes for the screens started for result; onActivityResult tells the replies apart
	 * by them.
	 */
	private static final int REQUEST_COVER = 7;
	private static final int REQUEST_EDIT = 6;
	private static final int REQUEST_SETTING = 8;
	private static final int REQUEST_PLAY = 9;

	@Override
	public void onBackPressed() {
		// The caller gets the whole track back, including points edited or removed and a changed
		// title or cover, even though the result is not RESULT_OK.
		Intent data = new Intent();
		data.putExtra("DATA", track);
		setResult(RESULT_UPDATE, data);
		finish();
	}

	/**
	 * Decoded local images keyed by the hashCode of their file path, so a path decoded once is
	 * reused by the header and rows until it is recycled on scroll or in onDestroy.
	 */
	private SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Every cached bitmap not yet recycled is freed before the map is cleared.
		int size = bitmaps.size();
		for(int i=0;i<size;i++){
			Bitmap bmp = bitmaps.valueAt(i);
			if(bmp!=null&&!bmp.isRecycled()){
				bmp.recycle();
			}
		}
		bitmaps.clear();
		if (serviceAdapter != null) {
			serviceAdapter.doUnbindService();
		}
		// Releasing and nulling the player ends playback for good; nothing below runs the player
		// after this.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if(orgin!=null&&!orgin.isRecycled()){
			orgin.recycle();
		}
	}
	/**
	 * Returning false lets the player also call onCompletion after an error, which resets the
	 * playing row's buttons.
	 */
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		return false;
	}


	private void setMediaPlayerDataSource(String audioAddr) {
		System.out.println("current audio file:"+audioAddr);
		try {
			// reset returns the player to its idle state from any prior state, so a new source can
			// be set even while another note is playing or prepared.
			mediaPlayer.reset();
			// A string holding an http or https scheme anywhere is streamed from its URI; anything
			// else is opened as a local file path and passed by file descriptor.
			if(audioAddr.contains("http://")||audioAddr.contains("https://")){
				mediaPlayer.setDataSource(this, Uri.parse(audioAddr));
			}else{
				File file = new File(audioAddr);
				FileInputStream inputStream = new FileInputStream(file);
				mediaPlayer.setDataSource(inputStream.getFD());
				inputStream.close();
			}
			// Preparation runs in the background; onPrepared starts playback once it is done.
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Music stream type and the activity as error, completion and prepared listener; must run
	 * before any row can call setMediaPlayerDataSource.
	 */
	void initMediaPlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track);
		// The track passed in must be present; nearly every step below reads its fields.
		track = (Track) getIntent().getSerializableExtra("DATA");
		dialog = new LoadingDialog(this);
		dialog.setCancelable(false);
		initMediaPlayer();
		state = getIntent().getIntExtra("STATE", STATE_VIEW);
		options = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.showImageForEmptyUri(R.drawable.loading3)
		.showImageOnFail(R.drawable.loading3)
		.showImageOnLoading(R.drawable.loading3).cacheInMemory(true)
		.cacheOnDisk(true).considerExifParams(true).build();
		// Worked example: at a display density of 2, 175dp gives 350 pixels and radio is 255/350,
		// about 0.73.
		headerViewHeight = OSUtil.dip2px(this, 175);
		radio = 255f / headerViewHeight;
		// Author avatars are drawn as circles by CircleBitmapDisplayer.
		headOptions = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.displayer(new CircleBitmapDisplayer(2)).cacheInMemory(true)
		.cacheOnDisk(true).considerExifParams(true).build();
		// Full screen width is used to size remote point images in proportion to their aspect
		// ratio.
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		headerView = getLayoutInflater().inflate(R.layout.tracklist_header,
				null, false);
		emptyView = findViewById(R.id.empty);
		footerView = getLayoutInflater().inflate(R.layout.item_loading_footer,
				null, false);
		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);

		favBtn = findViewById(R.id.favoriteBtn);
		favBtn.setOnClickListener(this);

		shareBtn = findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(this);

		previewBtn = findViewById(R.id.previewBtn);
		previewBtn.setOnClickListener(this);

		settingBtn = findViewById(R.id.settingBtn);
		settingBtn.setOnClickListener(this);

		actionbarBg = findViewById(R.id.actionbar_bg);
		// The action bar starts fully transparent over the header and fades in as the list
		// scrolls.
		actionbarBg.getBackground().setAlpha(0);

		tripBg = (ImageView) headerView.findViewById(R.id.trip_bg);
		headIv = (ImageView) headerView.findViewById(R.id.headIv);
		headIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the author's profile is only allowed while viewing; in preview the
				// avatar does nothing.
				if(state==STATE_VIEW){
					Intent intent = new Intent(TrackActivity.this, UserActivity.class);
					User user = new User();
					user.uid = track.authorId;
					user.nickname = track.author;
					user.head = track.authorHead;
					intent.putExtra("DATA",user);
					// STATE ME is passed when the author is the logged-in user.
					if(mApp.getToken()!=null&&mApp.getToken().user.uid.equals(user.uid)){
						intent.putExtra("STATE", UserActivity.ME);
					}
					startActivity(intent);
				}
			}
		});
		tripTitleTv = (TextView) headerView.findViewById(R.id.tripTitleTv);
		authorTv = (TextView) headerView.findViewById(R.id.authorTv);
		timeTv = (TextView) headerView.findViewById(R.id.timeTv);
		mListView = (ObservableListView) findViewById(R.id.list);
		mLoadMoreListViewWrapper = new LoadMoreListViewWrapper<ListView>(
				new LoadMoreListViewWrapper.LoadMoreListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollStatus) {
						if (scrollStatus == LoadMoreListViewWrapper.SCROLL_STATE_IDLE) {
							// Positions count the header view as well as the points.
							int firstItem =  mLoadMoreListViewWrapper.getFirstVisibleItem();
							int visibleItemCount = mLoadMoreListViewWrapper.getVisibleItemCount();
							// free the bitmaps of items scrolled far out of view
							if(firstItem>visibleItemCount){
								// The header is list position 0, so point i is row i+1.
								for(int i =0;i<firstItem-1;i++){
									String image = track.points.get(i).image;
									if(TextUtils.isEmpty(image)){
										continue;
									}
									// Same key scheme as the bitmaps cache, so only images decoded
									// from local paths are found here; remote images are held by
									// ImageLoader instead.
									int key = image.hashCode();
									Bitmap bmp = bitmaps.get(key);
									if(bmp!=null&&!bmp.isRecycled()){
										bmp.recycle();
										bitmaps.remove(key);
									}
								}
							}
						}
					}

					@Override
					public void onLoadMore() {
						// The loading footer stays until callback handles the page reply, success
						// or network failure.
						mListView.addFooterView(footerView);
						// A guest user is sent as uid "0"; the current page is sent before page is
						// advanced.
						serviceAdapter.getTrackDetail(mApp.getToken()==null?"0":mApp.getToken().user.uid,track.id, page++,pageSize);
					}

					@Override
					public void onScrollDistanceChanged(int delta,
							int total) {
						// Worked example: with headerViewHeight 350 and radio about 0.73, a total
						// of 175 gives alpha 127, and 350 or more gives 255.
						if (total >= 0) {
							if (total >= headerViewHeight) {
								actionbarBg.getBackground().setAlpha(
										255);
							} else {
								int h = (int) (total * radio);
								actionbarBg.getBackground().setAlpha(h);
							}
						}
					}
				});

		mLoadMoreListViewWrapper.setDelegateView(mListView);
		// The header must be added before setAdapter below, and it becomes list position 0.
		mListView.addHeaderView(headerView);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Only in preview can a row be opened for editing; position 0 is the header, so
				// point indexes are position minus one.
				if(position!=0&&state == STATE_PREVIEW){
					Intent intent = new Intent(TrackActivity.this, TrackPointActivity.class);
					intent.putExtra("INDEX",position-1);
					intent.putExtra("DATA",track.points.get(position-1));
					startActivityForResult(intent,REQUEST_EDIT);
				}
			}
		});

		zujiListAdapter = new ZujiListAdapter();
		mListView.setAdapter(zujiListAdapter);

		// With no author head URL the avatar keeps whatever the header layout shows.
		if (!TextUtils.isEmpty(track.authorHead)) {
			ImageLoader.getInstance().displayImage(track.authorHead,
					headIv, headOptions, new SimpleImageLoadingListener(){
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				@Override
				public void onLoadingFailed(String imageUri,
						View view, FailReason failReason) {

				}
				@Override
				public void onLoadingComplete(String imageUri,
						View view, Bitmap loadedImage) {

				}
			});
		}
		authorTv.setText(track.author);
		if (track.triptime == 0) {
			timeTv.setVisibility(View.GONE);
		} else {
			// triptime is in seconds, so it is multiplied by 1000 for the millisecond formatter; a
			// value of 0 hides the time instead.
			timeTv.setText(TimeUtils.format(track.triptime*1000L, "yyyy.MM.dd HH:mm:ss"));
		}
		tripTitleTv.setText(track.title);
		if (!TextUtils.isEmpty(track.cover)) {
			// Remote covers go through ImageLoader with its caches; local paths are decoded here
			// at a sample size target of 480 and stored in bitmaps.
			if(track.cover.contains("http://")||track.cover.contains("https://")){
				ImageLoader.getInstance().displayImage(track.cover,
						tripBg, options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}
					@Override
					public void onLoadingFailed(String imageUri,
							View view, FailReason failReason) {

					}
					@Override
					public void onLoadingComplete(String imageUri,
							View view, Bitmap loadedImage) {

					}
				});
			}else{
				Bitmap bmp = bitmaps.get(track.cover.hashCode());
				if(bmp==null){
					File file = new File(track.cover);
					if(file.exists()){
						bmp = BitmapUtils.decodeSampledBitmapFromFile(track.cover, 480);
						bitmaps.put(track.cover.hashCode(), bmp);
					}
				}
				if(bmp!=null){
					tripBg.setImageBitmap(bmp);
				}else{
					// When the local file is missing or cannot be decoded, a sampled copy of the
					// default background is kept in orgin so onDestroy can recycle it.
					orgin = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.zuji_bg,480);
					tripBg.setBackgroundDrawable(new BitmapDrawable(getResources(),orgin));
				}
			}
		} else {
			tripBg.setImageResource(R.drawable.zuji_bg);
		}
		// Preview is the editing mode: favorite and share are hidden, settings appear, and tapping
		// the title opens the cover editor.
		if (state == STATE_PREVIEW) {
			favBtn.setVisibility(View.GONE);
			shareBtn.setVisibility(View.GONE);
			previewBtn.setVisibility(View.VISIBLE);
			settingBtn.setVisibility(View.VISIBLE);
			tripTitleTv.setOnClickListener(this);
		} else {
			favBtn.setVisibility(View.VISIBLE);
			shareBtn.setVisibility(View.VISIBLE);
			previewBtn.setVisibility(View.VISIBLE);
			settingBtn.setVisibility(View.GONE);
			// In view mode the title loses its compound drawables and has no click listener.
			tripTitleTv.setCompoundDrawables(null, null, null, null);
		}

		mListView.setOnScrollListener(new ObservableListView.OnScrollListener(){
			@Override
			public void onScrollChanged(int position,int lastOffset) {
				// Same alpha mapping as onScrollDistanceChanged, driven by the list's own scroll
				// offset.
				if (position >= 0) {
					if (position >= headerViewHeight) {
						actionbarBg.getBackground().setAlpha(
								255);
					} else {
						int h = (int) (position* radio);
						System.out.println("alpha:"+h);
						actionbarBg.getBackground().setAlpha(h);
					}
				}
			}
		});
		// Binding is asynchronous; serviceReady is called once the service is connected and starts
		// the first page request.
		serviceAdapter = new ServiceAdapter(this, this);
		serviceAdapter.doBindService();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The end and delete results from the settings screen are passed on unchanged to this
		// activity's caller, and this screen closes.
		if(resultCode==TrackDialogActivity.RESULT_END_TRACK){
			if(requestCode==REQUEST_SETTING){
				this.setResult(TrackDialogActivity.RESULT_END_TRACK);
				finish();
			}
		}else if(resultCode==TrackDialogActivity.RESULT_DEL_TRACK){
			if(requestCode==REQUEST_SETTING){
				this.setResult(TrackDialogActivity.RESULT_DEL_TRACK);
				finish();
			}
		}else if(resultCode==Activity.RESULT_OK){
			// The play screen returns the index of the point it was on; one is added because the
			// header occupies list position 0.
			if(requestCode==REQUEST_PLAY){
				int index = data.getIntExtra("INDEX",0);
				mListView.setSelection(index+1);
			}else if(requestCode==REQUEST_EDIT){//跟新
				// An index of -1 means the edit screen sent no usable index, so the list is left
				// unchanged.
				int index = data.getIntExtra("INDEX",-1);
				if(index!=-1){
					TrackPoint trackpoint = (TrackPoint) data.getSerializableExtra("DATA");
					// A missing point in the reply means the point was deleted.
					if(trackpoint==null){
						track.points.remove(index);
					}else{
						// Fields are copied into the existing point rather than replacing it, so
						// the point object in the track stays the same; id, likeCount and
						// commentCount are not copied.
						TrackPoint tp = track.points.get(index);
						tp.lng = trackpoint.lng;
						tp.lat = trackpoint.lat;
						tp.timestamp = trackpoint.timestamp;
						tp.content = trackpoint.content;
						tp.image = trackpoint.image;
						tp.recommend = trackpoint.recommend;
						tp.voiceDuration = trackpoint.voiceDuration;
						tp.voice=trackpoint.voice;
					}
					zujiListAdapter.notifyDataSetChanged();

				}
			}else if(requestCode==REQUEST_COVER){//跟新
				// Both title and cover are taken from the reply, and the header title is
				// refreshed.
				track.title = data.getStringExtra("TITLE");
				track.cover = data.getStringExtra("COVER");
				tripTitleTv.setText(track.title);
				// An empty cover leaves the current header image as it is; a non-empty one is
				// treated as a local path and decoded at a target of 720.
				if(!TextUtils.isEmpty(track.cover)){
					Bitmap bmp = bitmaps.get(track.cover.hashCode());
					if(bmp==null){
						bmp= BitmapUtils.decodeSampledBitmapFromFile(track.cover, 720);
						bitmaps.put(track.cover.hashCode(), bmp);
					}
					if(bmp!=null){
						tripBg.setImageBitmap(bmp);
					}
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == backBtn) {
			onBackPressed();
		}else if(view == settingBtn){
			Intent intent = new Intent(this,TrackDialogActivity.class);
			intent.putExtra("DATA",track);
			startActivityForResult(intent,REQUEST_SETTING);
		}else if(view == tripTitleTv){
			Intent intent = new Intent(this,TrackCoverActivity.class);
			intent.putExtra("DATA",track);
			intent.putExtra("COVER",track.cover);
			startActivityForResult(intent,REQUEST_COVER);
		}else if(view==previewBtn){
			Intent intent = new Intent(this,TrackPlayActivity.class);
			intent.putExtra("DATA", track);
			startActivityForResult(intent, REQUEST_PLAY);
		}else if(view == favBtn){
			// A guest is told to log in first and sent to the login screen.
			if(mApp.getToken()==null){
				MyToast.show(this, "请先登录", Toast.LENGTH_SHORT, Gravity.BOTTOM);
				startActivity(new Intent(this,LoginActivity.class));
			}else if(favBtn.isSelected()){
				serviceAdapter.cancelCollectTrack(String.valueOf(track.id), mApp.getToken().user.uid);
			}else{
				serviceAdapter.collectTrack(String.valueOf(track.id), mApp.getToken().user.uid);
			}
		}else if(view == shareBtn){
			Intent intent = new Intent(this,ShareActivity.class);
			intent.putExtra("IMG_TYPE", 1);
			intent.putExtra("TITLE", track.title);
			intent.putExtra("CONTENT", track.title);
			intent.putExtra("SINA_CONTENT", track.title+"@sampleapp");
			// The cover is shared from ImageLoader's disk cache when present there; otherwise an
			// empty path is passed.
			File file = ImageLoader.getInstance().getDiskCache().get(track.cover);
			intent.putExtra("IMG", file!=null?file.getAbsolutePath():"");
			intent.putExtra("URL", "http://share.sampleapp.example/footline-detail.aspx?id="+track.id);
			startActivity(intent);
		}
	}

	/**
	 * One row per point, with list position minus one as the point index because of the header.
	 */
	class ZujiListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null track yields an empty list; any other track must have a non-null points list.
			return track==null?0:track.points.size();
		}

		@Override
		public TrackPoint getItem(int position) {
			return track.points.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Cached child views of one row, stored as the row's tag so recycled rows skip
		 * findViewById.
		 */
		class ViewHolder {
			public TextView contentTv;
			public TextView voiceTimeTv;
			public TextView zujiTime;
			public TextView likeCountTv;
			public TextView commentCountTv;

			public TextView likeCountTv2;
			public TextView commentCountTv2;
			public View imageLayout;
			public View contentLayout;
			public ImageView imageIv;
			public ImageView zujiLine;
			public View voiceLayout;
			public View playBtn;
			public View pauseBtn;
			public View locateBtn;
			public View emptyLayout;
			public View ll1;
			public View ll2;
			public View recommendBtn;
			/**
			 * Puts the voice controls back to the idle look: play shown, pause hidden.
			 */
			public void reset() {
				playBtn.setVisibility(View.VISIBLE);
				pauseBtn.setVisibility(View.GONE);
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Final so the click and image listeners below can reach this row's views; since rows
			// are recycled, every listener and visibility is set again on each bind.
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.trackpoint_item, parent, false);
				holder.commentCountTv = (TextView) convertView
						.findViewById(R.id.comment_count);
				holder.likeCountTv = (TextView) convertView
						.findViewById(R.id.like_count);
				holder.commentCountTv2 = (TextView) convertView
						.findViewById(R.id.comment_count2);
				holder.likeCountTv2 = (TextView) convertView
						.findViewById(R.id.like_count2);

				holder.voiceTimeTv = (TextView) convertView
						.findViewById(R.id.voiceTimeTv);
				holder.contentTv = (TextView) convertView
						.findViewById(R.id.content);
				holder.recommendBtn = convertView.findViewById(R.id.recommendBtn);
				holder.zujiTime = (TextView) convertView
						.findViewById(R.id.zuji_time);
				holder.playBtn = convertView.findViewById(R.id.voice_play);
				holder.pauseBtn = convertView.findViewById(R.id.voice_pause);
				holder.locateBtn = convertView.findViewById(R.id.zuji_locate);
				holder.contentLayout = convertView.findViewById(R.id.zuji_layout);
				holder.emptyLayout = convertView.findViewById(R.id.empty);
				holder.voiceLayout = convertView.findViewById(R.id.voice_layout);
				holder.imageLayout = convertView.findViewById(R.id.image_layout);
				holder.ll2 = convertView.findViewById(R.id.ll2);
				holder.ll1 = convertView.findViewById(R.id.ll1);
				holder.imageIv = (ImageView) convertView
						.findViewById(R.id.image);
				holder.zujiLine = (ImageView) convertView.findViewById(R.id.zuji_line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final TrackPoint point = track.points.get(position);
			// The first point gets a different timeline line image from the rest.
			if(position == 0){
				holder.zujiLine.setImageResource(R.drawable.zuji_line1);
			}else{
				holder.zujiLine.setImageResource(R.drawable.zuji_line2);
			}
			// Point timestamps are in seconds; 0 shows an empty time.
			if((point.timestamp != 0)){
				holder.zujiTime.setText(TimeUtils.format(point.timestamp*1000L, "yyyy.MM.dd HH:mm:ss"));
			}else{
				holder.zujiTime.setText("");
			}
			// The locate button needs both coordinates non-zero, so a point on either zero line
			// shows no button.
			if(point.lat !=0&&point.lng!=0){
				holder.locateBtn.setVisibility(View.VISIBLE);
				holder.locateBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the play screen at this point; its RESULT_OK reply scrolls the
						// list through REQUEST_PLAY.
						Intent intent = new Intent(TrackActivity.this, TrackPlayActivity.class);
						intent.putExtra("DATA", track);
						intent.putExtra("INDEX", position);
						startActivityForResult(intent, REQUEST_PLAY);
					}
				});
			}else{
				holder.locateBtn.setVisibility(View.GONE);
			}
			// Rows with an image show their counts in ll1, rows without one in ll2.
			if (!TextUtils.isEmpty(point.image)) {
				holder.imageLayout.setVisibility(View.VISIBLE);
				holder.ll1.setVisibility(View.VISIBLE);
				holder.ll2.setVisibility(View.GONE);
				if(point.image.contains("http://")||point.image.contains("https://")){
					ImageLoader.getInstance().displayImage(point.image,
							holder.imageIv, options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri,
								View view) {

						}
						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
						}
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// The image area is resized to full screen width at the image's aspect
							// ratio; worked example: screenWidth 1080 and an 800x600 image give a
							// height of 1080*600/800 = 810.
							int h = loadedImage.getHeight();
							int w = loadedImage.getWidth();
							h = screenWidth*h/w;
							holder.imageLayout.getLayoutParams().height = h; 
						}
					});
				}else{
					// Local images use the shared bitmaps cache, decoded at a target of 720 on
					// first use.
					Bitmap bmp = bitmaps.get(point.image.hashCode());
					if(bmp==null){
						bmp = BitmapUtils.decodeSampledBitmapFromFile(point.image, 720);
						bitmaps.put(point.image.hashCode(), bmp);
					}
					if(bmp!=null){
						holder.imageIv.setImageBitmap(bmp);
					}
				}
			} else {
				holder.imageLayout.setVisibility(View.GONE);
				holder.ll1.setVisibility(View.GONE);
				holder.ll2.setVisibility(View.VISIBLE);
			}
			// Preview hides both count rows, whichever was chosen above.
			if(state == STATE_PREVIEW){
				holder.ll1.setVisibility(View.GONE);
				holder.ll2.setVisibility(View.GONE);
			}
			holder.likeCountTv.setText(String.valueOf(point.likeCount));
			holder.likeCountTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mApp.getToken()!=null){
						// The message id returned for the like request is mapped to this count
						// view, so callback can increment the right view when the reply arrives.
						tvHolder.put(serviceAdapter.likeTrackPoint(String.valueOf(point.id), mApp.getToken().user.uid),holder.likeCountTv);
					}else{
						MyToast.show(TrackActivity.this, "请先登录", Toast.LENGTH_SHORT, Gravity.BOTTOM);
						startActivity(new Intent(TrackActivity.this,LoginActivity.class));
					}
				}
			});
			holder.commentCountTv.setText(String.valueOf(point.commentCount));
			holder.commentCountTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TrackActivity.this,
							CommentListActivity.class);
					intent.putExtra("TYPE", Comment.COMMENT_TRACK_POINT);
					intent.putExtra("ID", String.valueOf(point.id));
					startActivity(intent);
				}
			});

			// Second copy of the counts for rows without an image; they behave like the first
			// pair.
			holder.likeCountTv2.setText(String.valueOf(point.likeCount));
			holder.likeCountTv2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mApp.getToken()!=null){
						tvHolder.put(serviceAdapter.likeTrackPoint(String.valueOf(point.id), mApp.getToken().user.uid),holder.likeCountTv2);
					}else{
						MyToast.show(TrackActivity.this, "请先登录", Toast.LENGTH_SHORT, Gravity.BOTTOM);
						startActivity(new Intent(TrackActivity.this,LoginActivity.class));
					}
				}
			});
			holder.commentCountTv2.setText(String.valueOf(point.commentCount));
			holder.commentCountTv2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TrackActivity.this,
							CommentListActivity.class);
					intent.putExtra("TYPE", Comment.COMMENT_TRACK_POINT);
					intent.putExtra("ID", String.valueOf(point.id));
					startActivity(intent);
				}
			});
			if (TextUtils.isEmpty(point.content)) {
				holder.contentTv.setVisibility(View.GONE);
			} else {
				holder.contentTv.setText(point.content.trim());
				holder.contentTv.setVisibility(View.VISIBLE);
			}
			if (TextUtils.isEmpty(point.voice)) {
				holder.voiceLayout.setVisibility(View.GONE);
			} else {
				holder.voiceLayout.setVisibility(View.VISIBLE);
				long duration = point.voiceDuration;
				// voiceDuration is in seconds; worked example: 125 gives 2 minutes and 5 seconds,
				// 45 gives only the seconds, and 0 shows zero seconds.
				if (duration==0) {
					holder.voiceTimeTv.setText("0秒");
				} else {
					int min = (int) (duration / 60);
					int sec = (int) (duration % 60);
					String timeStr = (min == 0 ? "" : (min + "分")) + sec + "秒";
					holder.voiceTimeTv.setText(timeStr);
				}
				holder.playBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only one note plays at a time: the previous row's buttons are reset and
						// its playback stopped before the new source is loaded.
						if (current != null) {
							current.reset();
							mediaPlayer.stop();
						} 
						setMediaPlayerDataSource(point.voice);
						holder.playBtn.setVisibility(View.GONE);
						holder.pauseBtn.setVisibility(View.VISIBLE);
						// Remembered so onCompletion and the next play can reset this row.
						current = holder;
					}
				});
				holder.pauseBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// After stop the player must be reset before it can play again, which the
						// play button does through setMediaPlayerDataSource.
						mediaPlayer.stop();
						holder.playBtn.setVisibility(View.VISIBLE);
						holder.pauseBtn.setVisibility(View.GONE);
					}
				});
			}
			// A point with no voice, image or text shows the empty layout instead of the content
			// layout.
			if (TextUtils.isEmpty(point.voice)
					&& TextUtils.isEmpty(point.image)
					&& TextUtils.isEmpty(point.content)) {
				holder.contentLayout.setVisibility(View.GONE);
				holder.emptyLayout.setVisibility(View.VISIBLE);
			} else {
				holder.contentLayout.setVisibility(View.VISIBLE);
				holder.emptyLayout.setVisibility(View.GONE);
			}
			if(point.recommend){
				holder.recommendBtn.setVisibility(View.VISIBLE);
			}else{
				holder.recommendBtn.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	@Override
	public void serviceReady() {
		// A track id of -1 has nothing to fetch, so load-more is switched off; otherwise the first
		// page is requested behind the loading dialog.
		if(track.id!=-1){
			dialog.show();
			serviceAdapter.getTrackDetail(mApp.getToken()==null?"0":mApp.getToken().user.uid,track.id, page++,pageSize);
		}else{
			mLoadMoreListViewWrapper.ignoreLoadMore(true);
		}
	}
	/**
	 * Decoded default cover, set only when a local cover could not be loaded, and recycled in
	 * onDestroy.
	 */
	private Bitmap orgin;
	/**
	 * Count views waiting for a like reply, keyed by the message id returned from likeTrackPoint.
	 */
	private SparseArray<TextView> tvHolder = new SparseArray<TextView>(); 
	@Override
	public void callback(int messageId, Result result) {
		// Every reply closes the loading dialog, whether or not it was shown for this request.
		dialog.dismiss();
		// A network failure is reported before any apiCode dispatch. A failed page of points
		// ends loading and is asked for again by the next load-more.
		if (result.statusCode == -10) {
			MyToast.show(this, getString(R.string.network_error), Toast.LENGTH_SHORT, Gravity.BOTTOM);
			if(result.apiCode==1039){
				page--;
				mLoadMoreListViewWrapper.completeLoadMore();
				mListView.removeFooterView(footerView);
			}
		}else if(result.apiCode==1058){
			// A successful 1058 reply deselects the favorite button and a successful 1057 selects
			// it; other status codes show the server's error message.
			if(result.statusCode == 1){
				favBtn.setSelected(false);
			}else{
				MyToast.show(this, result.errorMessage, Toast.LENGTH_SHORT, Gravity.BOTTOM);
			}
		}else if(result.apiCode==1057){
			if(result.statusCode == 1){
				favBtn.setSelected(true);
			}else{
				MyToast.show(this, result.errorMessage, Toast.LENGTH_SHORT, Gravity.BOTTOM);
			}
		}else if(result.apiCode==1039){
			// The page request is finished whatever the status, so load-more is re-armed and the
			// footer removed.
			mLoadMoreListViewWrapper.completeLoadMore();
			mListView.removeFooterView(footerView);
			if(result.statusCode==1){
				Track newtrack = (Track)result.mResult;
				if(newtrack!=null&&newtrack.points != null){
					// Collected state comes from each page reply; 1 selects the favorite button
					// and any other value clears it.
					track.isCollected = newtrack.isCollected;
					if(track.isCollected==1){
						favBtn.setSelected(true);
					}else{
						favBtn.setSelected(false);
					}
					track.points.addAll(newtrack.points);
					zujiListAdapter.notifyDataSetChanged();
					// Worked example: with pageSize 6, a reply of 4 points is the last page, so
					// load-more is turned off and a finished message shown.
					if(newtrack.points.size()<pageSize){
						mLoadMoreListViewWrapper.ignoreLoadMore(true);
						MyToast.show(this, getString(R.string.load_finish), Toast.LENGTH_SHORT, Gravity.BOTTOM);
					}
					// Only when the first page brings no points does the track end up empty and
					// the empty view appear.
					if(track.points.size()==0){
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			}
		}else if(result.apiCode==1059){
			if(result.statusCode==1){
				try {
					// The like count is taken from the view's current text and shown one higher; a
					// missing view or unparsable text throws and only the entry is removed.
					int num = Integer.valueOf(tvHolder.get(messageId).getText().toString());
					tvHolder.get(messageId).setText(String.valueOf(num+1));
					tvHolder.remove(messageId);
				} catch (Exception e) {
					tvHolder.remove(messageId);
				}
			}
			else{
				MyToast.show(this, result.errorMessage, Toast.LENGTH_SHORT, Gravity.BOTTOM);
			}
		}
	}
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Playback finished, so the playing row's controls go back to the play state.
		if(current!=null){
			current.reset();
		}
	}
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Playback begins only here, once prepareAsync has completed.
		mediaPlayer.start();
	}
}
