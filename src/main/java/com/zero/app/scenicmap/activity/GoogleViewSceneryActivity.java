/*
 * Shows one scenic point or facility at a time from the queue in the "LIST" extra, and reads its
 * text aloud. When the service adapter reports it is bound, serviceReady takes the first point and
 * changeState sets up the page. A Scenery waits for its details to come back through callback,
 * while a facility is filled at once. Speech arrives as numbered chunk files through onPrgress,
 * and one MediaPlayer plays them in order. When the last chunk ends, onCompletion moves to the
 * next queued point, and download progress is mirrored for the current scenery.
 */
package com.zero.app.scenicmap.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.Constants;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.activity.SceneryFragment.OnServiceItemClickListener;
import com.zero.app.scenicmap.bean.Announcement;
import com.zero.app.scenicmap.bean.BDFacility;
import com.zero.app.scenicmap.bean.Facility;
import com.zero.app.scenicmap.bean.OfflineInfo;
import com.zero.app.scenicmap.bean.SPoint;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.bean.Summary;
import com.zero.app.scenicmap.service.OfflineDataService.OfflineDataListener;
import com.zero.app.scenicmap.service.OfflineDownloadServiceHelper;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.service.ServiceAdapter.ServiceAdapterCallback;
import com.zero.app.scenicmap.tts.GoogleTtsLoader;
import com.zero.app.scenicmap.tts.GoogleTtsLoader.OnAudioLoadListener;
import com.zero.app.scenicmap.util.BaiNavUtil;
import com.zero.app.scenicmap.util.LatLonUtil;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.util.OSUtil;
import com.zero.app.scenicmap.widget.AView;
import com.zero.app.scenicmap.widget.CloudView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GoogleViewSceneryActivity extends BaseActivity implements OnClickListener,
		OnErrorListener, OnCompletionListener, OnPreparedListener, OnAudioLoadListener,
		ServiceAdapterCallback, OnServiceItemClickListener,OfflineDataListener {
	private Handler mHandler;
	/**
	 * Overwritten in initOther from the saved voice setting, with true as the default. Facilities
	 * in the commentating category play on their own only while this is true.
	 */
	private boolean isAutoTts = true;
	private SPoint mCurrent;
	private Editor editor;
	private SharedPreferences mConfig;
	private MediaPlayer mediaPlayer;
	private SoundPool mSoundPool;
	private LoadingDialog mLoadingDlg;
	/**
	 * Points still waiting to be shown. The head is removed into mCurrent each time the page moves
	 * on.
	 */
	private ArrayList<SPoint> mQueue;
	/**
	 * Together with isTtsPlaying this encodes three states: playing (playing true, finish false),
	 * paused (both false) and idle or finished (playing false, finish true). The play button picks
	 * start, resume or pause from them.
	 */
	private boolean isTtsFinish = true;
	private boolean isTtsPlaying = false;
	private int mSoundId;
	/**
	 * Paths of the synthesized audio chunks for the current text, in arrival order. currentIdx is
	 * the chunk now loaded in mediaPlayer.
	 */
	private ArrayList<String> audioFiles = new ArrayList<String>();
	private int currentIdx = 0;
	/**
	 * Kept so that onNewIntent can cancel a synthesis that startTts has posted but that has not
	 * yet run.
	 */
	private Runnable mStartTts;
	private ImageView playBtn;
	private ImageView imageIv;
	private TextView titleTv; 
	
	private BroadcastReceiver mReceiver;
	private IntentFilter mFilter;
	private ServiceAdapter mServiceAdapter;
	
	private View cancelfavoriteBtn; 
	private View favoriteBtn;
	private View navLayout;
	private View navBtn;
	private View gotoBtn;
	private View returnBtn;
	private View loading;
	private View imageContainer;
	private View accountBtn;
	private FacilityFragment facilityFragment;
	private SceneryFragment sceneryFragment;
	
	private OfflineDownloadServiceHelper mOfflineDownloadServiceHelper;
	
	private CloudView offlineProgress;
	private TextView offlineSizeTv;
	private OfflineInfo lastestOfflineInfo;
	
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scenery);
		// The queue is only consumed in serviceReady, because changeState may call the service
		// adapter, which must be bound first.
		mQueue = (ArrayList<SPoint>) getIntent().getSerializableExtra("LIST");
		initView();
		initOther();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// The existing list object is refilled rather than replaced, so mQueue keeps the same
		// instance.
		mQueue.clear();
		ArrayList<SPoint> newQueue = (ArrayList<SPoint>) getIntent().getSerializableExtra("LIST");
		if (newQueue == null || newQueue.isEmpty()) {
			finish();
			return;
		}
		mQueue.addAll(newQueue);
		// Without CHANGE the new list only replaces the waiting queue, and the current point keeps
		// playing. With it, pending synthesis and playback are dropped and the page jumps to the
		// new head.
		boolean change = intent.getBooleanExtra("CHANGE", false);
		if (change) {
			mHandler.removeCallbacks(mStartTts);
			mediaPlayer.reset();
			audioFiles.clear();
			currentIdx = 0;
			mCurrent = mQueue.remove(0);
			changeState(mCurrent);
		}
	}

	private void initMediaPlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
	}
	
	/**
	 * Every caller passes mCurrent as point, so the facility branch's use of mCurrent refers to
	 * the same object.
	 */
	private void changeState(SPoint point) {
		//重置状态
		isTtsFinish = true;
		isTtsPlaying = false;
		playBtn.setImageResource(R.drawable.play_button);
		//判断是景点还是设施点
		if (point instanceof Scenery) {
			Scenery s = (Scenery) point;
			// Taken from the queued Scenery before callback replaces mCurrent with the fetched
			// details. fillData later compares this against the stored history to offer an update.
			lastestOfflineInfo = s.offlineInfo;
			levelA.setANum(s.levelA);
			//强制更新景点信息，brif和细节
			mLoadingDlg.show();
			// The page for a Scenery is filled only when the reply reaches callback, which then
			// calls fillData and installs the SceneryFragment.
			mServiceAdapter.areainfo(s.getId(), mApp.getLang());
			//footer display
			gotoBtn.setVisibility(View.VISIBLE);
			navBtn.setVisibility(View.VISIBLE);
			if (mApp.getFavList().contains(String.valueOf(s.getId()))) {
				cancelfavoriteBtn.setVisibility(View.VISIBLE);
				favoriteBtn.setVisibility(View.GONE);
			} else {
				cancelfavoriteBtn.setVisibility(View.GONE);
				favoriteBtn.setVisibility(View.VISIBLE);
			}
			
			// A scenery whose name contains the R.string.ad text gets no navigation row, no level
			// badge and no offline controls.
			if(s.getName().contains(getString(R.string.ad))) {
				navLayout.setVisibility(View.GONE);
				level_a_bg.setVisibility(View.GONE);
				offlineProgress.setVisibility(View.GONE);
				offlineSizeTv.setVisibility(View.GONE);
			} else {
				navLayout.setVisibility(View.VISIBLE);
				offlineProgress.setVisibility(View.GONE);
				offlineSizeTv.setVisibility(View.VISIBLE);
			}
		} else {
			level_a_bg.setVisibility(View.GONE);
			offlineSizeTv.setVisibility(View.GONE);
			level_a_bg.setVisibility(View.GONE);
			fillData(point);
			facilityFragment = FacilityFragment.newInstanece(mCurrent);
			getSupportFragmentManager().beginTransaction().replace(R.id.content_container, facilityFragment).commit();
			favoriteBtn.setVisibility(View.GONE);
			gotoBtn.setVisibility(View.GONE);
			navBtn.setVisibility(View.VISIBLE);
			cancelfavoriteBtn.setVisibility(View.GONE);
			
			//类别为4的设施点，语音开关打开时自动播放
			if (mCurrent.getCategory() == Facility.CATEGORY_COMMENTATING_SITE && isAutoTts) {
				startTts(mCurrent);
			}
		}
		level_a_bg.setVisibility(View.GONE);
	}
	
	/**
	 * Nothing is posted when the point has no text. The runnable reads mCurrent at run time, so
	 * after two seconds it synthesizes whatever point is current then, not necessarily point.
	 */
	private void startTts(final SPoint point) {
		if (point != null && !TextUtils.isEmpty(point.getRtext())) {//synthesize text
			mHandler.postDelayed(mStartTts = new Runnable() {
				public void run() {
					mLoadingDlg.show();
					GoogleTtsLoader.loadAudio(mApp.getLang(), mCurrent.getRtext(), GoogleViewSceneryActivity.this);
				}
			}, 2000);
		}
	}

	private void initOther() {
		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();
		
		mOfflineDownloadServiceHelper = new OfflineDownloadServiceHelper(this, this);
		mOfflineDownloadServiceHelper.bindService(this);
		
		mLoadingDlg = new LoadingDialog(this);
		mLoadingDlg.setCancelable(false);
		
		initMediaPlayer();
		// A single-stream pool holding one short sound, played by onPrgress just before speech
		// starts.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		mSoundId = mSoundPool.load(this, R.raw.a03, 1);
		
		//接受公告信息
		mFilter = new IntentFilter(Constants.ACTION_NOTICE_RECEIVED);
		mConfig = getSharedPreferences(Constants.CONFIG_NAME, MODE_PRIVATE);
		editor = mConfig.edit();
		isAutoTts = mConfig.getBoolean(Constants.KEY_VOICE_ENABLE, true);
		
		mHandler = new Handler();
		// Playback is paused whenever a local broadcast with the notice action arrives.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (Constants.ACTION_NOTICE_RECEIVED.equals(intent.getAction())) {
					pauseTts();
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, mFilter);
		
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();
	}
	
	private void setPlayingState() {
		playBtn.setImageResource(R.drawable.pause_button);
		isTtsPlaying = true;
		isTtsFinish = false;
	}
	
	/**
	 * Returns early when nothing is playing, so an idle or finished state is not turned into a
	 * paused one. A paused player can then be resumed by the play button with start().
	 */
	private void pauseTts() {
		// With nothing playing there is nothing to pause, and a finished text stays finished.
		if (!isTtsPlaying) {
			return;
		}
		isTtsPlaying = false;
		isTtsFinish = false;
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		playBtn.setImageResource(R.drawable.play_button);
	}
	
	private void setAutoTtsOn() {
		isAutoTts = true;
		editor.putBoolean(Constants.KEY_VOICE_ENABLE, true);
		// commit() writes the preference synchronously, so the setting holds for later screens
		// that read the same key.
		editor.commit();
	}
	
	private void fillData(SPoint point) {
		// Called for a facility directly from changeState and for a Scenery from callback after
		// its details arrive.
		mApp.getHistory().update(point);
		titleTv.setText(point.getName());
		if (TextUtils.isEmpty(point.getRtext())) {
			playBtn.setVisibility(View.GONE);
		} else {
			playBtn.setVisibility(View.VISIBLE);
		}
		if(point instanceof Scenery) {
			Scenery scenery = (Scenery) point;
			// Offline already downloaded: the cloud shows 100. If the server's info in
			// lastestOfflineInfo has a newer timestamp than the stored history, an update label is
			// shown instead, and tapping it queues that newer package.
			if(scenery.offline) {
				offlineProgress.setVisibility(View.VISIBLE);
				offlineProgress.setProgress(100);
				offlineSizeTv.setVisibility(View.GONE);
				OfflineInfo histroyOfflineInfo = mApp.getCMOLManager().getHistroy(scenery.getId());
				if(lastestOfflineInfo != null && histroyOfflineInfo != null) {
					if(lastestOfflineInfo.timestamp > histroyOfflineInfo.timestamp) {
						offlineProgress.setVisibility(View.GONE);
						offlineSizeTv.setVisibility(View.VISIBLE);
						offlineSizeTv.setText(R.string.status_update);
						offlineSizeTv.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								offlineSizeTv.setVisibility(View.GONE);
								offlineProgress.setVisibility(View.VISIBLE);
								mOfflineDownloadServiceHelper.getBoundService().add(lastestOfflineInfo);
							}
						});
					}
				}
			} else {
				OfflineInfo offlineInfo = mApp.getCMOLManager().getHistroy(scenery.getId());
				// No history means the package was never fetched. A hint is shown along with the
				// server size as a tappable label that queues the download. With history, the
				// package is taken as in progress and its stored ratio is shown.
				if(offlineInfo == null) {
					MyToast.show(this, getString(R.string.offline_hint), Toast.LENGTH_SHORT, Gravity.CENTER);
					offlineSizeTv.setVisibility(View.VISIBLE);
					offlineSizeTv.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							offlineSizeTv.setVisibility(View.GONE);
							offlineProgress.setVisibility(View.VISIBLE);
							mOfflineDownloadServiceHelper.getBoundService().add(scenery.offlineInfo);
						}
					});
					offlineSizeTv.setText(OSUtil.formatDataSize(scenery.offlineInfo.serversize));
					offlineProgress.setVisibility(View.GONE);
				} else {
					offlineSizeTv.setVisibility(View.GONE);
					offlineProgress.setVisibility(View.VISIBLE);
					offlineProgress.setProgress(offlineInfo.ratio);
				}
			}
		}
		if(point.getImgs().size() > 0) {
			loading.setVisibility(View.VISIBLE);
			imageContainer.setVisibility(View.VISIBLE);
			//only the first image is shown
			ImageLoader.getInstance().displayImage(point.getImgs().get(0).getImg(), imageIv, options, new SimpleImageLoadingListener(){
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					loading.setVisibility(View.GONE);
				}
			});
		} else {
			imageContainer.setVisibility(View.GONE);
		}
	}

	private AView levelA;
	private View level_a_bg;

	private void initView() {
		offlineProgress = (CloudView) findViewById(R.id.offline_progress); 
		offlineSizeTv = (TextView) findViewById(R.id.offline_size);
		level_a_bg = findViewById(R.id.level_a_bg);
		levelA = (AView) findViewById(R.id.level_a);
		playBtn = (ImageView) findViewById(R.id.play_button);
		imageIv = (ImageView) findViewById(R.id.image);
		gotoBtn = findViewById(R.id.goto_btn);
		navBtn = findViewById(R.id.nav_btn);
		returnBtn = findViewById(R.id.back_button);
		favoriteBtn =  findViewById(R.id.favoriteBtn);
		navLayout = findViewById(R.id.nav_layout);
		cancelfavoriteBtn = findViewById(R.id.cancelfavoriteBtn);
		loading = findViewById(R.id.loading);
		imageContainer = findViewById(R.id.image_container);
	
		playBtn.setOnClickListener(this);
		gotoBtn.setOnClickListener(this);
		navBtn.setOnClickListener(this);
		returnBtn.setOnClickListener(this);
		favoriteBtn.setOnClickListener(this);
		cancelfavoriteBtn.setOnClickListener(this);
		
		titleTv = (TextView) findViewById(R.id.title);
		accountBtn = findViewById(R.id.account);
		accountBtn.setOnClickListener(this);
	}
		
	@Override
	public void onClick(View v) {
		// A signed-in user opens their own profile and everyone else opens the login screen.
		// Speech is paused one second later, after the new screen has started.
		if(v == accountBtn) {
			Intent intent = new Intent(this, LoginActivity.class);
			if (mApp.getToken() != null) {
				intent = new Intent(this, UserActivity.class);
				intent.putExtra("STATE", UserActivity.ME);
				intent.putExtra("DATA", mApp.getToken().user);
			}
			startActivity(intent);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
			    	pauseTts();
				}
			}, 1000);
		} else if (v == favoriteBtn) {
			// Favouriting needs a token. Without one, the login screen opens and speech is paused
			// after 800 ms. With one, the result comes back through callback.
			if (mApp.getToken() == null) {
				Intent i = new Intent(this, LoginActivity.class);
				startActivity(i);
				mHandler.postDelayed(new Runnable() {
					public void run() {
						pauseTts();
					}
				}, 800);
			} else {
				mServiceAdapter.setFav(mCurrent.getId(), mApp.getToken().token);
			}
		} else if (v == cancelfavoriteBtn) {
			if (mApp.getToken() == null) {
				startActivity(new Intent(this, LoginActivity.class));
			} else {
				mServiceAdapter.delFav(mCurrent.getId(), mApp.getToken().token);
			}
		} else if (v == returnBtn) {
			finish();
		} else if (v == gotoBtn) {
			Intent i = new Intent(this, MainActivity.class);
			i.putExtra("SCENERY", mCurrent);
			startActivity(i);
		} else if (v == navBtn) {
			// After a one-second delay the destination is converted to GeoPoint form. BDFacility
			// coordinates go through fromLatLngToGeoPoint and all other points through
			// fromWgs84ToBaidu. The E6 integer fields are turned back into degrees before baiduNav
			// is called with the last known location as start.
			if (mApp.getLastLocation() != null) {
				mHandler.postDelayed(new Runnable() {
					public void run() {
						GeoPoint ge;
						if (mCurrent instanceof BDFacility) {
							ge = LatLonUtil.fromLatLngToGeoPoint(mCurrent.getLat(), mCurrent.getLng());
						} else {
							ge = LatLonUtil.fromWgs84ToBaidu(mCurrent.getLat(), mCurrent.getLng());
						}
						BaiNavUtil.baiduNav(GoogleViewSceneryActivity.this, mApp.getLastLocation().getLatitude(), 
								mApp.getLastLocation().getLongitude(), LatLonUtil.fromGeoToLatLng(ge.getLatitudeE6()), 
								LatLonUtil.fromGeoToLatLng(ge.getLongitudeE6()));
						mHandler.postDelayed(new Runnable() {
							public void run() {
								pauseTts();
							}
						}, 500);
					}
				}, 1000);
			} else {
				Toast.makeText(this, R.string.cant_nav, Toast.LENGTH_SHORT).show();
			}
		} else if (v == playBtn) {
			if (isTtsPlaying) {//停止正在播放
				pauseTts();
			} else {
				// Idle case. If cached chunks remain from currentIdx on, for example after a
				// finished text when currentIdx was reset to 0, they are replayed without new
				// synthesis. Otherwise, with an empty list, the text is synthesized again.
				if (isTtsFinish) {//（需要）播放当前tts
					if (mCurrent != null) {
						if (audioFiles == null || currentIdx >= audioFiles.size()) {
							startTts(mCurrent);
						} else {
							mediaPlayer.reset();
							setMediaPlayerDataSource(audioFiles.get(currentIdx));
						}
					}
				} else {//继续播放
					// Paused case: the player still holds the prepared chunk, so start() continues
					// from where pauseTts stopped.
					mediaPlayer.start();
					setPlayingState();
				}
				//特殊化处理：点击设施点，tts自动打开
				if (mCurrent instanceof Facility) {
					setAutoTtsOn();
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHandler != null) {
			// Passing null removes every pending runnable, so delayed pauseTts, navigation and
			// synthesis calls cannot run after the player is released below.
			mHandler.removeCallbacksAndMessages(null);
		}
		mOfflineDownloadServiceHelper.unbindService(this);
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
		if (mSoundPool != null) {
			mSoundPool.unload(mSoundId);
			mSoundPool.release();
			mSoundPool = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (mQueue != null) {
			mQueue.clear();
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		setloadFailState();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion, and the page does not advance to the next point.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Chunks that arrive during playback are appended to audioFiles, so this bound follows
		// them. For example, with 9 chunks the player steps from index 0 to 8 before the else
		// branch runs.
		if (currentIdx < audioFiles.size() - 1) {
			mediaPlayer.reset();
			setMediaPlayerDataSource(audioFiles.get(++currentIdx));
		} else {
			isTtsFinish = true;
			isTtsPlaying = false;
			// The cached files stay when the queue is empty, so a later play press replays them
			// from index 0.
			currentIdx = 0;
			playBtn.setImageResource(R.drawable.play_button);
			if (!mQueue.isEmpty()) {
				mediaPlayer.reset();
				audioFiles.clear();
				mCurrent = mQueue.remove(0);
				changeState(mCurrent);
			}
		}
	}

	@Override
	public void serviceReady() {
		// An empty or exhausted queue closes the screen. Otherwise the first point is shown now
		// that the service can take requests.
		if (mQueue.isEmpty()) {
			finish();
		} else {
			mCurrent = mQueue.remove(0);
			changeState(mCurrent);
		}
	}

	@Override
	public void callback(int messageId, Result result) {
		// Every reply dismisses the loading dialog, including the ones that were not started with
		// it shown.
		mLoadingDlg.dismiss();
		if (result.statusCode == -10) {
			Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		} else if (result.apiCode == 1015) {
			if (result.statusCode == 1) {
				mApp.getFavList().add(String.valueOf(mCurrent.getId()));
				favoriteBtn.setVisibility(View.GONE);
				cancelfavoriteBtn.setVisibility(View.VISIBLE);
				Announcement annt = (Announcement) result.mResult;
				if (annt != null) {
					Intent intent = new Intent(getApplicationContext(), NoticeTtsActivity.class);
					intent.putExtra("NOTICE", annt);
					startActivity(intent);
				}
			} else if(result.statusCode == -1 && "token无效".equals(result.errorMessage)) {
				mApp.setToken(null);
				MyToast.show(getApplicationContext(), 
				 getResources().getString(R.string.logon_failure), Toast.LENGTH_SHORT, Gravity.BOTTOM);
				startActivity(new Intent(this, LoginActivity.class));
			}
		} else if (result.apiCode == 1016) {
			// Mirrors the branch above: on success it removes the id from the favourite list and
			// shows the favourite button again.
			if (result.statusCode == 1) {
				mApp.getFavList().remove(String.valueOf(mCurrent.getId()));
				favoriteBtn.setVisibility(View.VISIBLE);
				cancelfavoriteBtn.setVisibility(View.GONE);
			} else if(result.statusCode == -1 && "token无效".equals(result.errorMessage)) {
				mApp.setToken(null);
				MyToast.show(getApplicationContext(), 
				 getResources().getString(R.string.logon_failure), Toast.LENGTH_SHORT, Gravity.BOTTOM);
				startActivity(new Intent(this, LoginActivity.class));
			}
		} else if (result.apiCode == 1025) {
			if (result.statusCode == 1) {
				Summary summary = (Summary) result.mResult;
				// sceneryFragment is the instance installed by the branch below, whose summary
				// request produces this reply.
				sceneryFragment.fillSummary(summary);
			}
		} else if (result.apiCode == 1007) {
		  if (result.statusCode == 1) {
			// The fetched point replaces the queued one as mCurrent. commitAllowingStateLoss
			// avoids the IllegalStateException that commit() throws when a reply lands after the
			// activity state has been saved.
			mCurrent = (SPoint) result.mResult;
			mServiceAdapter.summary(String.valueOf(mCurrent.getId())); 
			fillData(mCurrent);
			sceneryFragment = SceneryFragment.newInstanece(mCurrent);
			getSupportFragmentManager().beginTransaction().replace(R.id.content_container, sceneryFragment).commitAllowingStateLoss();
		  }
		} 
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setPlayingState();
	}

	@Override
	public void onLoadSuccess(ArrayList<String> files) {
	}
	
	/**
	 * Each synthesized chunk path is appended. Playback starts once nums equals numSize / 3 in
	 * integer division, for example at chunk 3 of 9. The remaining chunks keep arriving while
	 * earlier ones play. A non-numeric count throws NumberFormatException, which is caught and
	 * printed.
	 */
	@Override
	public void onPrgress(String nums, String numSize, String fileName) {
		try{
			audioFiles.add(fileName);
			int nu=Integer.valueOf(nums);
			int numS=Integer.valueOf(numSize);
			//三分之一的音频就绪后开始播放
			System.out.println(nums + " " + numSize);
			if(nu==numS/3){
				mLoadingDlg.dismiss();
				mSoundPool.play(mSoundId, 1, 1, 3, 0, 1);
				currentIdx = 0;
				setMediaPlayerDataSource(audioFiles.get(currentIdx));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The caller must have reset the player first, because setDataSource is not allowed in other
	 * states. The stream is closed once setDataSource has returned, since the player holds the
	 * descriptor. prepareAsync then leads to onPrepared, which starts playback.
	 */
	private void setMediaPlayerDataSource(String path) {
		System.out.println("current audio file:" + path);
		try {
			File file = new File(path);
			FileInputStream inStream = new FileInputStream(file);
			mediaPlayer.setDataSource(inStream.getFD()); 
			inStream.close();
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			setloadFailState();
		} catch (SecurityException e) {
			e.printStackTrace();
			setloadFailState();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			setloadFailState();
		} catch (IOException e) {
			e.printStackTrace();
			setloadFailState();
		}
	}

	@Override
	public void onLoadFail(int errorCode) {
		mLoadingDlg.dismiss();
		mediaPlayer.reset();
		setloadFailState();
	}

	/**
	 * Marks the text as finished rather than paused, so the next play press starts over instead of
	 * calling start() on a failed player.
	 */
	private void setloadFailState() {
		isTtsPlaying = false;
		isTtsFinish = true;
		playBtn.setImageResource(R.drawable.play_button);
		MyToast.show(getApplicationContext(), getString(R.string.voice_engine_load_fail), Toast.LENGTH_SHORT, Gravity.BOTTOM);
	}

	@Override
	public void onServiceItemClick() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				pauseTts();
			}
		}, 800);
	}

	@Override
	public void onDownload(int sid, int current) {
		// Progress for other scenic ids is ignored, so a download in the background does not move
		// this page's indicator.
		if(mCurrent instanceof Scenery) {
			Scenery s = (Scenery) mCurrent;
			if(s.getId() == sid) {
				offlineProgress.setProgress(current);
			}
		}
	}

	@Override
	public void onFinish(int sid) {
		if(mCurrent instanceof Scenery) {
			Scenery s = (Scenery) mCurrent;
			if(s.getId() == sid) {
				offlineProgress.setProgress(100);
			}
		}
	}

	@Override
	public void onPause(int sid) {
		
	}

	@Override
	public void onRemove(int sid) {
		
	}
}
