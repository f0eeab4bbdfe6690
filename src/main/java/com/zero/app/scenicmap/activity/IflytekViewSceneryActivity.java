/*
 * Shows a queue of map points (sceneries or facilities) from the "LIST" extra one at a time, with
 * title, image, offline-download status and spoken narration. onCreate checks the list, initView
 * binds the widgets and initOther sets up the chime, the notice receiver, the speech synthesizer
 * and the service bindings. Once ServiceAdapter reports serviceReady, the head of the queue
 * becomes mCurrent and changeState renders it. A scenery waits for the areainfo reply (apiCode
 * 1007) before fillData runs and SceneryFragment is attached; a facility is filled at once and may
 * narrate automatically. Narration state lives in isTtsPlaying and isTtsFinish, shared by the play
 * button, the synthesizer listener and the receiver; each completed narration advances the queue.
 */
package com.zero.app.scenicmap.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.Constants;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Announcement;
import com.zero.app.scenicmap.bean.BDFacility;
import com.zero.app.scenicmap.bean.Facility;
import com.zero.app.scenicmap.bean.OfflineInfo;
import com.zero.app.scenicmap.bean.SPoint;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.bean.Summary;
import com.zero.app.scenicmap.service.OfflineDataService;
import com.zero.app.scenicmap.service.OfflineDownloadServiceHelper;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.BaiNavUtil;
import com.zero.app.scenicmap.util.LatLonUtil;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.util.OSUtil;
import com.zero.app.scenicmap.widget.AView;
import com.zero.app.scenicmap.widget.CloudView;

import java.util.ArrayList;

public class IflytekViewSceneryActivity extends BaseActivity implements
		View.OnClickListener, ServiceAdapter.ServiceAdapterCallback,
		SceneryFragment.OnServiceItemClickListener,
		OfflineDataService.OfflineDataListener {
	/**
	 * Points still waiting to be shown. Each time a point is shown its head is removed into
	 * mCurrent, so the list holds only upcoming points.
	 */
	private ArrayList<SPoint> mQueue;
	private SceneryFragment sceneryFragment;
	private FacilityFragment facilityFragment;
	private ImageView playBtn;
	private ServiceAdapter mServiceAdapter;
	/**
	 * The point on screen. For a scenery it is replaced by the detailed point from the 1007 reply,
	 * which favorites, navigation and goto then use.
	 */
	private SPoint mCurrent;
	private LoadingDialog mLoadingDialog;
	private TextView titleTv;
	private View loading;
	private ImageView imageIv;
	private View imageContainer;
	private IntentFilter mFilter;
	private BroadcastReceiver mReceiver;
	private Handler mHandler;
	private SharedPreferences mConfig;
	private SharedPreferences.Editor editor;
	private SoundPool mSoundPool;
	private int mSoundId;
	private DisplayImageOptions options;
	private View gotoBtn;
	private View navBtn;
	private View returnBtn;
	private View favoriteBtn;
	private View navLayout;
	private View cancelfavoriteBtn;
	private AView levelA;
	private View level_a_bg;
	/**
	 * Offline info carried by the scenery being shown. fillData compares its timestamp with the
	 * stored download history to decide whether to offer an update.
	 */
	private OfflineInfo lastestOfflineInfo;
	private CloudView offlineProgress;
	private TextView offlineSizeTv;
	private OfflineDownloadServiceHelper mOfflineDownloadServiceHelper;
	// 账户按钮
	private View accountBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scenery);
		mQueue = (ArrayList<SPoint>) getIntent().getSerializableExtra("LIST");
		// An empty list closes the activity before initOther runs, so the service binding that
		// leads to serviceReady only starts with at least one point queued.
		if (mQueue.isEmpty()) {
			finish();
			return;
		}
		initView();
		initOther();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// The queue is replaced, not extended. If the new list is missing or empty the activity
		// finishes with the queue already cleared.
		mQueue.clear();
		ArrayList<SPoint> newQueue = (ArrayList<SPoint>) getIntent().getSerializableExtra("LIST");
		if (newQueue == null || newQueue.isEmpty()) {
			finish();
			return;
		}
		mQueue.addAll(newQueue);
		// With CHANGE the new head is shown at once; without it the current point stays and the
		// new list plays only after the current narration completes.
		if (intent.getBooleanExtra("CHANGE", false)) {
			mCurrent = mQueue.remove(0);
			changeState(mCurrent);
		}
	}

	/**
	 * 重置状态
	 */
	private void resetState() {
		// Marking narration finished makes the next play press restart from scratch. Removing
		// mStartSpeaking stops a chime-delayed start for the previous point from speaking over the
		// new one.
		isTtsFinish = true;
		isTtsPlaying = false;
		playBtn.setImageResource(R.drawable.play_button);
		mHandler.removeCallbacks(mStartSpeaking);
		mTts.stopSpeaking();
	}

	/**
	 * 状态切换
	 * 
	 * @param result
	 */
	private void changeState(SPoint result) {
		// 重置状态
		resetState();
		// Scenery details arrive asynchronously: fillData and the fragment wait for the 1007 reply
		// in callback, which also dismisses this loading dialog.
		if (result instanceof Scenery) {
			Scenery scenery = (Scenery) result;
			lastestOfflineInfo = scenery.offlineInfo;
			levelA.setANum(scenery.levelA);
			mServiceAdapter.areainfo(scenery.getId(), mApp.getLang());
			mLoadingDialog.show();
			gotoBtn.setVisibility(View.VISIBLE);
			navBtn.setVisibility(View.VISIBLE);
			// 收藏按钮
			if (mApp.getFavList().contains(String.valueOf(scenery.getId()))) {
				cancelfavoriteBtn.setVisibility(View.VISIBLE);
				favoriteBtn.setVisibility(View.GONE);
			} else {
				cancelfavoriteBtn.setVisibility(View.GONE);
				favoriteBtn.setVisibility(View.VISIBLE);
			}
			// A name containing the ad string hides navigation, the A badge and both offline
			// widgets.
			if (scenery.getName().contains(getString(R.string.ad))) {
				navLayout.setVisibility(View.GONE);
				// 隐藏A标
				level_a_bg.setVisibility(View.GONE);
				// 离线下载进度隐藏
				offlineProgress.setVisibility(View.GONE);
				offlineSizeTv.setVisibility(View.GONE);
			} else {
				navLayout.setVisibility(View.VISIBLE);
				// 离线下载进度隐藏
				offlineProgress.setVisibility(View.GONE);
				// The size label's text and click handler are set later by fillData, once the 1007
				// reply arrives.
				offlineSizeTv.setVisibility(View.VISIBLE);
			}
		} else {
			// 离线下载进度隐藏
			offlineProgress.setVisibility(View.GONE);
			offlineSizeTv.setVisibility(View.GONE);
			// 隐藏A标
			level_a_bg.setVisibility(View.GONE);
			// 填充数据
			fillData(result);
			// 添加Fragment
			facilityFragment = FacilityFragment.newInstanece(result);
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content_container, facilityFragment)
					.commit();
			favoriteBtn.setVisibility(View.GONE);
			gotoBtn.setVisibility(View.GONE);
			navBtn.setVisibility(View.VISIBLE);
			// 收藏
			cancelfavoriteBtn.setVisibility(View.GONE);

			// 自动播放功能
			if (mCurrent.getCategory() == Facility.CATEGORY_COMMENTATING_SITE && isAutoTts) {
				startTts(mCurrent);
			}
		}
	}

	private String voicer = "xiaoyan";
	// 语音合成对象
	private SpeechSynthesizer mTts;
	private boolean isAutoTts = true;
	/**
	 * Paired with isTtsPlaying: finished means the next play press calls startTts; not finished
	 * and not playing means paused, so the press calls resumeTts.
	 */
	private boolean isTtsFinish = true;
	private boolean isTtsPlaying = false;
	/**
	 * Holds the latest delayed start so resetState can cancel it by reference.
	 */
	private Runnable mStartSpeaking;

	private void initTtsEngine() {
		// 初始化语音合成对象
		mTts = SpeechSynthesizer.createSynthesizer(this, mTtsInitListener);
		// These parameters are set once, at creation, and apply to every text spoken afterwards.
		mTts.setParameter("engine_type", "auto");
		// 设置发音人
		mTts.setParameter("voice_name", voicer);
		// 设置语速
		mTts.setParameter("speed", "50");
		// 设置音调
		mTts.setParameter("pitch", "50");
		// 设置音量
		mTts.setParameter("volume", "50");
	}

	private void initOther() {
		// 创建一个SoundPool, 允许有一个音频流
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// The sound id is returned at once and is played at the start of every narration in
		// startTts.
		mSoundId = mSoundPool.load(this, R.raw.a03, 1);
		// 安装接收
		mFilter = new IntentFilter(Constants.ACTION_NOTICE_RECEIVED);

		mConfig = getSharedPreferences(Constants.CONFIG_NAME,
				Context.MODE_PRIVATE);
		editor = mConfig.edit();
		// Defaults to on. Only setAutoTtsOn writes this key here, and it only writes true.
		isAutoTts = mConfig.getBoolean(Constants.KEY_VOICE_ENABLE, true);
		// 初始化Handler
		mHandler = new Handler();
		// 初始化BroadcastReceiver
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// 处理到达的推送
				if (Constants.ACTION_NOTICE_RECEIVED
						.equals(intent.getAction())) {
					// An incoming notice pauses narration; pauseTts does nothing if nothing is
					// playing.
					pauseTts();
				}
			}
		};
		// 注册接收
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
				mFilter);
		// The synthesizer must exist before the service binding below, because serviceReady leads
		// to changeState, whose resetState calls mTts.stopSpeaking.
		initTtsEngine();
		// 初始化ImageLoader
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();
		// 初始化ServiceAdapter
		mServiceAdapter = new ServiceAdapter(this, this);
		// This activity is the adapter's callback, so binding leads to serviceReady and every
		// request's reply reaches callback.
		mServiceAdapter.doBindService();
		// 初始化离线下载
		mOfflineDownloadServiceHelper = new OfflineDownloadServiceHelper(this,
				this);
		// This activity is also the listener, so download progress reaches onDownload and
		// onFinish.
		mOfflineDownloadServiceHelper.bindService(this);

	}

	/**
	 * 开始播放语音
	 * 
	 * @param sPoint
	 */
	private void startTts(final SPoint sPoint) {
		// With no text nothing happens and the flags stay as resetState left them, finished and
		// not playing.
		if (sPoint == null || TextUtils.isEmpty(sPoint.getRtext()))
			return;
		System.out.println("startTts");
		// The flags are set before the delayed start, so a pause press during the chime clears
		// isTtsPlaying and the runnable then starts the speech paused.
		isTtsPlaying = true;
		isTtsFinish = false;
		playBtn.setImageResource(R.drawable.pause_button);
		mSoundPool.play(mSoundId, 1, 1, 3, 0, 0);
		// The 2000 ms wait lets the chime play before speech starts. resetState removes this
		// callback when the point changes, and onDestroy so it cannot reach a destroyed synthesizer.
		mHandler.postDelayed(mStartSpeaking = new Runnable() {
			@Override
			public void run() {
				mTts.startSpeaking(sPoint.getRtext(), mTtsAutoListener);
				// Paused during the wait: the speech starts paused, and the play button resumes it.
				if (!isTtsPlaying)
					mTts.pauseSpeaking();
			}
		}, 2000);
	}

	/**
	 * 暂停播放语音
	 */
	private void pauseTts() {
		System.out.println("pauseTts");
		// With nothing playing there is nothing to pause, and a finished text stays finished.
		if (!isTtsPlaying)
			return;
		isTtsPlaying = false;
		// Not finished, so the next play press resumes instead of restarting.
		isTtsFinish = false;
		playBtn.setImageResource(R.drawable.play_button);
		mTts.pauseSpeaking();
	}

	/**
	 * 恢复播放语音
	 */
	private void resumeTts() {
		System.out.println("resumeTts");
		// The flags change at once, without waiting for the synthesizer's onSpeakResumed.
		isTtsPlaying = true;
		isTtsFinish = false;
		playBtn.setImageResource(R.drawable.pause_button);
		mTts.resumeSpeaking();
	}

	private void setAutoTtsOn() {
		isAutoTts = true;
		// The stored setting lets later facilities narrate automatically, and it is read again the
		// next time the activity starts.
		editor.putBoolean(Constants.KEY_VOICE_ENABLE, true);
		editor.commit();
	}

	/**
	 * 初始化方法
	 */
	private InitListener mTtsInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
			// A non-zero code only shows a toast; the synthesizer is still used afterwards.
			if (code != 0) {
				Toast.makeText(getApplicationContext(), R.string.voice_engine_load_fail, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Used for every utterance. Its callbacks confirm the flags that startTts, pauseTts and
	 * resumeTts set in advance.
	 */
	private SynthesizerListener mTtsAutoListener = new SynthesizerListener() {
		@Override
		public void onSpeakBegin() {
			System.out.println("onSpeakBegin");
			isTtsFinish = false;
			isTtsPlaying = true;
		}

		@Override
		public void onSpeakPaused() {
			System.out.println("onSpeakBegin");
			isTtsPlaying = false;
		}

		@Override
		public void onSpeakResumed() {
			isTtsPlaying = true;
		}

		@Override
		public void onSpeakProgress(int percent, int beginPos, int endPos) {
		}

		@Override
		public void onCompleted(SpeechError error) {
			System.out.println("onCompleted");
			// The error is not checked, so any completion advances the queue. Example: A showing
			// with [B, C] queued; A ends, B shows; B ends, C shows; C ends, the queue is empty and
			// the UI resets.
			if (!mQueue.isEmpty()) {
				mCurrent = mQueue.remove(0);
				changeState(mCurrent);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						resetState();
					}
				});
			}
		}
		
		@Override
		public void onBufferProgress(int percent, int beginPos, int endPos,
				String info) {
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};

	/**
	 * 填充数据
	 * 
	 * @param result
	 */
	private void fillData(final SPoint result) {
		// 更新浏览记录
		mApp.getHistory().update(result);
		// 设置标题
		titleTv.setText(result.getName());
		// With no text to read the play button is hidden.
		if (TextUtils.isEmpty(result.getRtext())) {
			playBtn.setVisibility(View.GONE);
		} else {
			playBtn.setVisibility(View.VISIBLE);
		}
		if (result instanceof Scenery) {
			final Scenery scenery = (Scenery) result;
			// Already downloaded: full progress is shown unless the scenery's offline info is
			// newer than the stored one. Example: stored timestamp 100, latest 200 gives the
			// update label.
			if (scenery.offline) {
				// 已下载
				offlineProgress.setVisibility(View.VISIBLE);
				offlineProgress.setProgress(100);
				offlineSizeTv.setVisibility(View.GONE);
				// 获取下载信息
				OfflineInfo info = mApp.getCMOLManager().getHistroy(
						scenery.getId());
				// 最新的离线下载数据
				if (lastestOfflineInfo != null && info != null
						&& lastestOfflineInfo.timestamp > info.timestamp) {
					offlineProgress.setVisibility(View.GONE);
					offlineSizeTv.setVisibility(View.VISIBLE);
					offlineSizeTv.setText(R.string.status_update);
					offlineSizeTv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							offlineSizeTv.setVisibility(View.GONE);
							offlineProgress.setVisibility(View.VISIBLE);
							// Adds the newer package to the download service; progress then comes
							// back through onDownload and onFinish.
							mOfflineDownloadServiceHelper.getBoundService().add(
									lastestOfflineInfo);
						}
					});
				}

			} else {
				OfflineInfo info = mApp.getCMOLManager().getHistroy(
						scenery.getId());
				// No history means nothing was downloaded: a hint, a size label and a tap to
				// start. A history without the offline flag means a download in progress, shown by
				// its ratio.
				if (info == null) {
					MyToast.show(this, getString(R.string.offline_hint),
							Toast.LENGTH_SHORT, Gravity.CENTER);
					offlineSizeTv.setVisibility(View.VISIBLE);
					offlineSizeTv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							offlineSizeTv.setVisibility(View.GONE);
							offlineProgress.setVisibility(View.VISIBLE);
							mOfflineDownloadServiceHelper
									.getBoundService().add(scenery.offlineInfo);
						}
					});
					offlineSizeTv.setText(OSUtil
							.formatDataSize(scenery.offlineInfo.serversize));
					offlineProgress.setVisibility(View.GONE);
				} else {
					// 下载中
					offlineSizeTv.setVisibility(View.GONE);
					offlineProgress.setVisibility(View.VISIBLE);
					offlineProgress.setProgress(info.ratio);
				}
			}
		}
		// Only the first image is displayed. The loading view is hidden once the image has loaded.
		if (result.getImgs().size() > 0) {
			loading.setVisibility(View.VISIBLE);
			imageContainer.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(
					result.getImgs().get(0).getImg(), imageIv, options,
					new SimpleImageLoadingListener() {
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
							loading.setVisibility(View.GONE);
						}
					});
		} else {
			imageContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		// 离线下载进度
		offlineProgress = (CloudView) findViewById(R.id.offline_progress);
		offlineSizeTv = (TextView) findViewById(R.id.offline_size);
		// A标背景
		level_a_bg = findViewById(R.id.level_a_bg);
		// 加载A标
		levelA = (AView) findViewById(R.id.level_a);
		// 初始化LoadingDialog
		mLoadingDialog = new LoadingDialog(this);
		mLoadingDialog.setCancelable(true);
		playBtn = (ImageView) findViewById(R.id.play_button);
		imageIv = (ImageView) findViewById(R.id.image);
		gotoBtn = findViewById(R.id.goto_btn);
		navBtn = findViewById(R.id.nav_btn);
		returnBtn = findViewById(R.id.back_button);
		favoriteBtn = findViewById(R.id.favoriteBtn);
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
		// 账户按钮
		accountBtn = findViewById(R.id.account);
		accountBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks are dispatched by view identity against the fields bound in initView.
		if (v == accountBtn) {
			Intent i = new Intent(IflytekViewSceneryActivity.this,
					LoginActivity.class);
			// A saved token opens the user's own page instead of the login screen.
			if (mApp.getToken() != null) {
				i = new Intent(IflytekViewSceneryActivity.this, UserActivity.class);
				i.putExtra("STATE", UserActivity.ME);
				i.putExtra("DATA", mApp.getToken().user);
			}
			startActivity(i);
			// Narration pauses one second after the new screen opens.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					pauseTts();
				}
			}, 1000);
		} else if (v == favoriteBtn) {
			if (mApp.getToken() == null) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						pauseTts();
					}
				}, 1000);
				startActivity(new Intent(this, LoginActivity.class));
			} else {
				// The reply arrives in callback as apiCode 1015.
				mServiceAdapter.setFav(mCurrent.getId(), mApp.getToken().token);
			}
		} else if (v == cancelfavoriteBtn) {
			if (mApp.getToken() == null) {
				startActivity(new Intent(this, LoginActivity.class));
			} else {
				// The reply arrives in callback as apiCode 1016.
				mServiceAdapter.delFav(mCurrent.getId(), mApp.getToken().token);
			}
		} else if (v == returnBtn) {
			finish();
		} else if (v == gotoBtn) {
			Intent intent = new Intent(this, MainActivity.class);
			// The goto button is only visible for sceneries, so mCurrent is a scenery here.
			intent.putExtra("SCENERY", mCurrent);
			startActivity(intent);
		} else if (v == navBtn) {
			if (mApp.getLastLocation() != null) {
				GeoPoint gp;
				// BDFacility coordinates are converted directly; other points go through
				// fromWgs84ToBaidu. The resulting E6 values are then turned back into latitude and
				// longitude for the navigation call.
				if (mCurrent instanceof BDFacility) {
					gp = LatLonUtil.fromLatLngToGeoPoint(mCurrent.getLat(),
							mCurrent.getLng());
				} else {
					gp = LatLonUtil.fromWgs84ToBaidu(mCurrent.getLat(),
							mCurrent.getLng());
				}
				BaiNavUtil.baiduNav(
						this,
						mApp.getLastLocation().getLatitude(),
						mApp.getLastLocation().getLongitude(),
						LatLonUtil.fromGeoToLatLng(gp.getLatitudeE6()),
						LatLonUtil.fromGeoToLatLng(gp.getLongitudeE6()));
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						pauseTts();
					}
				}, 1000);
			} else {
				Toast.makeText(this, R.string.cant_nav, Toast.LENGTH_SHORT)
						.show();
			}
		} else if (v == playBtn) {
			// Playing pauses; finished restarts; paused resumes. Pressing play on a facility also
			// turns automatic narration back on.
			if (isTtsPlaying) {
				pauseTts();
			} else {
				if (isTtsFinish)
					startTts(mCurrent);// 重新开始
				else
					resumeTts();// 恢复播放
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
			// A null token removes every pending runnable, including the delayed start and the
			// delayed pauses, so none runs after mTts is destroyed below.
			mHandler.removeCallbacksAndMessages(null);
		}
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
		if (mSoundPool != null) {
			mSoundPool.unload(mSoundId);
			mSoundPool.release();
			mSoundPool = null;
		}
		if (mQueue != null) {
			mQueue.clear();
		}
		// 解除离线下载服务绑定
		if (mOfflineDownloadServiceHelper != null) {
			mOfflineDownloadServiceHelper.unbindService(this);
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);

		if (mTts != null) {
			mTts.stopSpeaking();
			// 退出时释放连接
			mTts.destroy();
			mTts = null;
		}
	}

	@Override
	public void serviceReady() {
		// 初始化数据
		mCurrent = mQueue.remove(0);
		changeState(mCurrent);
	}

	@Override
	public void callback(int messageId, Result result) {
		mLoadingDialog.dismiss();
		// -10 marks a network failure, checked before any apiCode.
		if (result.statusCode == -10) {
			Toast.makeText(this, getString(R.string.network_error),
					Toast.LENGTH_SHORT).show();
		} else if (result.apiCode == 1015) {
			if (result.statusCode == 1) {
				// The id is taken from mCurrent at reply time, so the list and buttons follow
				// whatever point is then on screen.
				mApp.getFavList().add(String.valueOf(mCurrent.getId()));
				favoriteBtn.setVisibility(View.GONE);
				cancelfavoriteBtn.setVisibility(View.VISIBLE);
				// A successful favorite may carry an announcement, which opens NoticeTtsActivity.
				Announcement annt = (Announcement) result.mResult;
				if (annt != null) {
					Intent intent = new Intent(getApplicationContext(),
							NoticeTtsActivity.class);
					intent.putExtra("NOTICE", annt);
					startActivity(intent);
				}
			} else if (result.statusCode == -1
					&& "token无效".equals(result.errorMessage)) {
				mApp.setToken(null);
				MyToast.show(getApplicationContext(), getResources().getString(
						R.string.logon_failure), Toast.LENGTH_SHORT,
						Gravity.BOTTOM);
				startActivity(new Intent(this, LoginActivity.class));
			}
		} else if (result.apiCode == 1016) {
			if (result.statusCode == 1) {
				mApp.getFavList().remove(String.valueOf(mCurrent.getId()));
				favoriteBtn.setVisibility(View.VISIBLE);
				cancelfavoriteBtn.setVisibility(View.GONE);
			} else if (result.statusCode == -1
					&& "token无效".equals(result.errorMessage)) {
				mApp.setToken(null);
				MyToast.show(getApplicationContext(), getResources().getString(
						R.string.logon_failure), Toast.LENGTH_SHORT,
						Gravity.BOTTOM);
				startActivity(new Intent(this, LoginActivity.class));
			}
		} else if (result.apiCode == 1025) {
			if (result.statusCode == 1) {
				Summary summary = (Summary) result.mResult;
				// Fills the fragment created in the 1007 branch, which is also where the summary
				// request is sent.
				sceneryFragment.fillSummary(summary);
			}
		} else if (result.apiCode == 1007) {
			if (result.statusCode == 1) {
				// The detailed point from the server replaces mCurrent before fillData and the
				// fragment use it.
				mCurrent = (SPoint) result.mResult;
				mServiceAdapter.summary(String.valueOf(mCurrent.getId()));
				// 填充数据
				fillData(mCurrent);
				// 添加Fragment
				sceneryFragment = SceneryFragment.newInstanece(mCurrent);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.content_container, sceneryFragment)
						.commitAllowingStateLoss();
			}
		}
	}

	@Override
	public void onServiceItemClick() {
		// After a service item in the fragment is clicked, narration pauses one second later if it
		// is still playing.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isTtsPlaying) {
					pauseTts();
				}
			}
		}, 1000);
	}

	@Override
	public void onDownload(int sid, int radio) {
		// Progress is applied only when it belongs to the scenery on screen. Example: an update
		// for sid 12 while scenery 7 is shown is ignored.
		if (mCurrent instanceof Scenery) {
			Scenery scenery = (Scenery) mCurrent;
			if (scenery.getId() == sid) {
				offlineProgress.setProgress(radio);
			}
		}
	}

	@Override
	public void onPause(int sid) {
	}

	@Override
	public void onRemove(int sid) {
	}

	@Override
	public void onFinish(int sid) {
		// A finished download fills the progress to 100 when it belongs to the scenery on screen.
		if (mCurrent instanceof Scenery) {
			Scenery scenery = (Scenery) mCurrent;
			if (scenery.getId() == sid) {
				offlineProgress.setProgress(100);
			}
		}
	}
}
