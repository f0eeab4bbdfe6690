/*
 * Shows a paged list of voice recordings for one scenery spot or facility, filtered by a tab
 * choice, and plays one recording at a time. Requests go through a bound ServiceAdapter, and each
 * reply comes back through callback. Callback appends list pages, updates like and collect counts,
 * and clears the loading indicators. The list request id, page counter, changed flag and sex
 * filter together decide which replies are kept and whether the list is replaced or extended. A
 * single MediaPlayer is shared by the rows, and the current and playing fields tie the loaded
 * recording to the row that shows its pause button.
 */
package com.zero.app.scenicmap.activity;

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
import android.widget.RadioGroup;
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

/**
 * Acts as its own service callback and as the listener for the player's error, completion and
 * prepared events, so replies and player events land on this one instance.
 */
public class SpeakerListActivity extends BaseActivity implements ServiceAdapter.ServiceAdapterCallback, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	/**
	 * Values of the STATE extra; any value other than SCENERY_VOICE makes getVoice request
	 * facility voices.
	 */
	public static final int SCENERY_VOICE = 1;
	public static final int FACILITY_VOICE = 2;

	private ListView listView;
	/**
	 * Backing list for the adapter. Pages are appended here, and it is cleared only when the first
	 * page after a tab switch arrives, or on destroy.
	 */
	private ArrayList<Voice> voices = new ArrayList<Voice>();
	private View backBtn;
	private LoadingDialog dialog;
	private RadioGroup radioGroup;
	private MediaPlayer mediaPlayer;
	private ServiceAdapter serviceAdapter;
	private SpeakerListAdapter speakerListAdapter;
	private int state = 0; // 1 景点配音，其他 设施配音
	/**
	 * Index of the next page to request. It is reset to 0 on a tab switch and incremented only
	 * when a list page with a non-null result arrives.
	 */
	private int page = 0;
	private static final int PAGE_SIZE = 15;
	private LoadMoreListViewWrapper<ListView> mLoadMoreListViewWrapper;
	private View footerView;
	private int id;// 列表id
	private String title;
	private TextView titleTv;
	private boolean changed = false; // tab是否切换
	/**
	 * Filter sent with each list request; the tabs set 0, 2 and 1 for the left, middle and right
	 * buttons.
	 */
	private int sex = 0;
	private SpeakerListAdapter.ViewHolder current; // 当前播放音频
	/**
	 * Voice whose audio is loaded in the player; getView compares by reference to restore the
	 * pause button on a recycled row.
	 */
	private Voice playing;
	private int listId; // 最近一次列表请求的id
	/**
	 * Counter views waiting for a like or collect reply, keyed by the request id returned from the
	 * service adapter.
	 */
	private SparseArray<TextView> tvHolders = new SparseArray<TextView>();

	@Override
	protected void onStop() {
		super.onStop();
		// Stops playback when the screen is no longer visible; the player object is kept until
		// onDestroy releases it.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speaker_list);
		
		// The player is created before any row can be bound, since play buttons use it directly.
		initMediaPlayer();

		title = getIntent().getStringExtra("TITLE");

		titleTv = (TextView) findViewById(R.id.titleTv);

		titleTv.setText(title);

		// Defaults to scenery voices when the extra is missing; the ID extra defaults to -1.
		state = getIntent().getIntExtra("STATE", SCENERY_VOICE);

		id = getIntent().getIntExtra("ID", -1);

		dialog = new LoadingDialog(this);
		
		// Not cancelable, so the dialog stays until a callback dismisses it.
		dialog.setCancelable(false);

		backBtn = findViewById(R.id.back_button);

		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each tab restarts paging. Page goes back to 0, changed marks the old items for
				// removal when the first new page arrives, and load-more is re-enabled in case the
				// previous tab had reached its last page.
				switch (checkedId) {
				case R.id.left_button:
					dialog.show();
					page = 0;
					changed = true;
					mLoadMoreListViewWrapper.ignoreLoadMore(false);
					sex = 0;
					getVoice(sex);
					break;
				case R.id.middle_button:
					dialog.show();
					page = 0;
					changed = true;
					mLoadMoreListViewWrapper.ignoreLoadMore(false);
					sex = 2;
					getVoice(sex);
					break;
				case R.id.right_button:
					dialog.show();
					page = 0;
					changed = true;
					mLoadMoreListViewWrapper.ignoreLoadMore(false);
					sex = 1;
					getVoice(sex);
					break;
				default:
					break;
				}
			}
		});

		listView = (ListView) findViewById(R.id.list);
		
		listView.setEmptyView(findViewById(R.id.empty));

		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.item_loading_footer, null, false);

		mLoadMoreListViewWrapper = new LoadMoreListViewWrapper<ListView>(new LoadMoreListViewWrapper.LoadMoreListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onLoadMore() {
				// The footer shows progress while the next page loads; callback removes it on
				// every reply it does not drop.
				listView.addFooterView(footerView);
				getVoice(sex);
			}

			@Override
			public void onScrollDistanceChanged(int delta, int totalDistance) {

			}
		});

		mLoadMoreListViewWrapper.setDelegateView(listView);

		listView.setSelector(R.drawable.list_selector);

		// The adapter reads voices directly, so notifyDataSetChanged after changing that list is
		// enough to refresh.
		listView.setAdapter(speakerListAdapter = new SpeakerListAdapter());

		serviceAdapter = new ServiceAdapter(this, this);

		// Binding comes last so that serviceReady and callback find the dialog, wrapper and
		// adapter already built.
		serviceAdapter.doBindService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		voices.clear();
		serviceAdapter.doUnbindService();
		// Releasing frees the player, and setting it to null marks it gone for this instance.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		tvHolders.clear();
	}

	/**
	 * Registers this activity for the three player events; prepareAsync in
	 * setMediaPlayerDataSource relies on onPrepared to start playback.
	 */
	void initMediaPlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
	}

	// 设置音频流
	private void setMediaPlayerDataSource(String audiopath) {
		System.out.println("current audio file:" + audiopath);
		// Network paths go through Uri.encode, which leaves the listed characters as they are. A
		// space becomes %20, while slashes, colons, query marks and existing % escapes stay. Local
		// paths are opened as files and handed over by descriptor.
		try {
			// reset returns the player to the idle state so a new source can be set even if
			// another recording was loaded or playing.
			mediaPlayer.reset();
			// 判断路径是不是网络地址
			if (audiopath.contains("http://") || audiopath.contains("https://")) {
				// 只编码非法字符，保留地址结构
				mediaPlayer.setDataSource(this, Uri.parse(Uri.encode(audiopath, "@#&=*+-_.,:!?()/~'%")));
			} else {
				File file = new File(audiopath);
				FileInputStream fis = new FileInputStream(file);
				mediaPlayer.setDataSource(fis.getFD());
				// The stream is closed once the player has taken the descriptor.
				fis.close();
			}
			// 播放器异步准备完成时回调
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed open or load is treated like a finished recording, so the row's pause
			// button turns back into a play button and playing is cleared.
			onCompletion(mediaPlayer);
		}
	}

	@Override
	public void serviceReady() {
		// Runs once the service is bound and makes the first list request for the current tab.
		dialog.show();
		getVoice(sex);
	}

	private void getVoice(int sex) {
		// The request id is kept in listId so callback can drop replies to earlier list requests.
		if (state == SCENERY_VOICE) {
			// page advances when a page arrives. After a tab switch the first request asks for
			// page 0 and the next load-more asks for page 1.
			listId = serviceAdapter.getSceneryVoice(page, PAGE_SIZE, sex, id);
		} else {
			listId = serviceAdapter.getFacilityVoice(page, PAGE_SIZE, sex, id);
		}
	}

	@Override
	public void callback(int messageType, Result result) {
		// A list reply of an earlier tab is dropped; every other reply, including like and collect
		// replies and network errors, clears the dialog, the load-more state and the footer.
		if ((result.apiCode == 1051 || result.apiCode == 1052) && messageType != listId) {
			return;
		}
		dialog.dismiss();
		mLoadMoreListViewWrapper.completeLoadMore();
		listView.removeFooterView(footerView);

		// -10 marks a network error. No list is changed, so page and changed stay as they were,
		// and the next load-more asks for the same page again.
		if (result.statusCode == -10) { // 网络出错
			MyToast.show(SpeakerListActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT,
					Gravity.BOTTOM);
		} else {
			if (result.apiCode == 1051 || result.apiCode == 1052) {
				if (result.statusCode == 1) {
					@SuppressWarnings("unchecked")
					ArrayList<Voice> tempVoices = (ArrayList<Voice>) result.mResult;
					if (tempVoices != null) {
						// changed is cleared only here, so after a failed first page the old items
						// remain until a later page of the new tab arrives.
						if (changed) {
							voices.clear();
							changed = false;
						}

						page++;
						voices.addAll(tempVoices);

						// A short page means the end. With PAGE_SIZE 15, a reply of 9 items stops
						// further load-more. A reply of exactly 15 keeps it on, and if nothing
						// follows, the next reply of 0 items stops it.
						if (tempVoices.size() < PAGE_SIZE) {
							mLoadMoreListViewWrapper.ignoreLoadMore(true);
						}

						speakerListAdapter.notifyDataSetChanged();
					}
				}
			} else if (result.apiCode == 1055 || result.apiCode == 1054) {
				if (result.statusCode == 1) {
					try {
						// The view registered under this request id gets its number raised by one,
						// so 7 becomes 8. A missing entry or non-numeric text throws and is
						// ignored.
						TextView tv = tvHolders.get(messageType);
						int num = Integer.valueOf(tv.getText().toString());
						tv.setText(String.valueOf(num + 1));
						tvHolders.remove(messageType);
					} catch (Exception e) {

					}
				} else {
					// A failed like or collect shows the server's message and leaves the count
					// unchanged.
					MyToast.show(SpeakerListActivity.this, result.errorMessage, Toast.LENGTH_SHORT, Gravity.BOTTOM);
				}
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Clearing both fields returns the list to a no-playback state, so getView shows play
		// buttons on every row.
		playing = null;
		if (current != null) {
			current.reset();
			current = null;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false lets the player go on to call onCompletion, which resets the row.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Playback starts only here, after prepareAsync finishes loading the source.
		mp.start();
	}

	/**
	 * Binds each voice to a reused row and wires its like, collect, profile and play controls.
	 */
	public class SpeakerListAdapter extends BaseAdapter {

		/**
		 * Placeholder tou2 shows while loading, on failure and for an empty URI. Images are cached
		 * in memory and on disk and drawn through CircleBitmapDisplayer.
		 */
		private DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.tou2)
				.showImageForEmptyUri(R.drawable.tou2).showImageOnLoading(R.drawable.tou2)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true).cacheOnDisk(true)
				.displayer(new CircleBitmapDisplayer(2)).considerExifParams(true).build();

		public class ViewHolder {
			public ImageView sexIv;
			public ImageView headIv;
			public ImageView playBtn;
			public ImageView pauseBtn;
			public TextView likeTv;
			public TextView seqTv;
			public TextView collectTv;
			public TextView nameTv;
			public TextView fnameTv;

			/**
			 * Puts the row back to its idle look with only the play button visible.
			 */
			public void reset() {
				playBtn.setVisibility(View.VISIBLE);
				pauseBtn.setVisibility(View.GONE);
			}
		}

		@Override
		public int getCount() {
			return voices.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();

				convertView = getLayoutInflater().inflate(R.layout.sc_speaker_item, parent, false);

				convertView.setTag(holder);

				holder.collectTv = (TextView) convertView.findViewById(R.id.collect_count);
				holder.likeTv = (TextView) convertView.findViewById(R.id.like_count);
				holder.seqTv = (TextView) convertView.findViewById(R.id.seqTv);
				holder.nameTv = (TextView) convertView.findViewById(R.id.username);
				holder.fnameTv = (TextView) convertView.findViewById(R.id.fname);
				holder.sexIv = (ImageView) convertView.findViewById(R.id.sex);
				holder.headIv = (ImageView) convertView.findViewById(R.id.head);
				holder.playBtn = (ImageView) convertView.findViewById(R.id.voice_play);
				holder.pauseBtn = (ImageView) convertView.findViewById(R.id.voice_pause);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Items come straight from the activity's voices list by position.
			final Voice voice = voices.get(position);

			holder.nameTv.setText(voice.speaker.nickname);

			if (!TextUtils.isEmpty(voice.facilityName)) {
				holder.fnameTv.setText(voice.facilityName);
				holder.fnameTv.setVisibility(View.VISIBLE);
			} else {
				holder.fnameTv.setVisibility(View.GONE);
			}

			holder.collectTv.setText(String.valueOf(voice.collection));
			holder.likeTv.setText(String.valueOf(voice.likeCount));
			// Numbering starts at 1, so position 0 shows "1.".
			holder.seqTv.setText(String.valueOf(position + 1) + ".");

			// Speaker sex 1 and 2 pick the male and female icons; any other value shows the
			// unknown icon.
			if (voice.speaker.sex == 1) {
				holder.sexIv.setImageResource(R.drawable.ic_male);
			} else if (voice.speaker.sex == 2) {
				holder.sexIv.setImageResource(R.drawable.ic_female);
			} else {
				holder.sexIv.setImageResource(R.drawable.ic_unknown);
			}

			// A recycled row may now show the playing voice, so current is moved to this holder to
			// keep the pause button and the completion reset on the visible row.
			if (voice == playing) {
				holder.playBtn.setVisibility(View.GONE);
				holder.pauseBtn.setVisibility(View.VISIBLE);
				current = holder;
			} else {
				holder.reset();
			}

			final ViewHolder temp = holder;

			// Listeners are replaced on every bind so they act on the voice currently in this row.
			holder.likeTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a token the user is sent to log in instead. With one, the request id
					// maps this counter view until the reply arrives.
					if (mApp.getToken() != null) {
						int id = serviceAdapter.likeVoice(String.valueOf(voice.voiceId), mApp.getToken().user.uid);
						tvHolders.put(id, temp.likeTv);
					} else {
						MyToast.show(SpeakerListActivity.this, "请先登录", Toast.LENGTH_SHORT, Gravity.BOTTOM);
						startActivity(new Intent(SpeakerListActivity.this, LoginActivity.class));
					}
				}
			});

			holder.collectTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mApp.getToken() != null) {
						int id = serviceAdapter.collectVoice(String.valueOf(voice.voiceId), mApp.getToken().user.uid);
						tvHolders.put(id, temp.collectTv);
					} else {
						MyToast.show(SpeakerListActivity.this, "请先登录", Toast.LENGTH_SHORT, Gravity.BOTTOM);
						startActivity(new Intent(SpeakerListActivity.this, LoginActivity.class));
					}
				}
			});

			// An empty head URL skips the loader and shows the default image directly.
			if (!TextUtils.isEmpty(voice.speaker.head)) {
				ImageLoader.getInstance().displayImage(voice.speaker.head, holder.headIv, options,
						new SimpleImageLoadingListener() {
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
			} else {
				holder.headIv.setImageResource(R.drawable.tou2);
			}

			holder.headIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// 进入个人中心
					Intent intent = new Intent(SpeakerListActivity.this, UserActivity.class);
					intent.putExtra("DATA", voice.speaker);
					// STATE ME is added only when the logged-in user is this speaker.
					if (mApp.getToken() != null && mApp.getToken().user.uid.equals(voice.speaker.uid)) {
						intent.putExtra("STATE", UserActivity.ME);
					}
					startActivity(intent);
				}
			});

			final ViewHolder boundHolder = holder;

			holder.playBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Only one recording plays at a time, so the previous row is reset and the
					// player stopped before the new source is set.
					if (current != null) { // 有正在播放的音频
						current.reset();
						mediaPlayer.stop();
					}
					boundHolder.playBtn.setVisibility(View.GONE);
					boundHolder.pauseBtn.setVisibility(View.VISIBLE);
					current = boundHolder;
					playing = voice;
					setMediaPlayerDataSource(voice.url);
				}
			});

			holder.pauseBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Pause stops rather than pauses, so pressing play again reloads the recording
					// from the start.
					mediaPlayer.stop();
					playing = null;
					boundHolder.playBtn.setVisibility(View.VISIBLE);
					boundHolder.pauseBtn.setVisibility(View.GONE);
				}
			});

			return convertView;
		}
	}
}
