/*
 * Base screen for a facility detail page: it reads a Facility from the "DATA" extra and fills the
 * header, the text, the like and comment counts and a cover image. Speech playback is left to
 * subclasses through initTtsEngine, pauseTts and onPlayButtonClicked. onCreate runs init, which
 * loads preferences, builds image options and calls fillData, and only then calls initTtsEngine. A
 * ServiceAdapter is bound in init; serviceReady requests comments, and callback either fills the
 * comment list or prepends the comment just sent. The action bar background fades in as the page
 * scrolls over the cover image.
 */
package com.zero.app.scenicmap.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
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
import com.zero.app.scenicmap.Constants;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Comment;
import com.zero.app.scenicmap.bean.Facility;
import com.zero.app.scenicmap.bean.Photo;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.service.ServiceAdapter.ServiceAdapterCallback;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.widget.ObservableScrollView;
import com.zero.app.scenicmap.widget.ObservableScrollView.OnScrollListener;

import java.util.ArrayList;

public abstract class BaseTtsActivity extends BaseActivity implements OnClickListener,ServiceAdapterCallback {
	protected Handler mHandler;
	protected TextView scLikeTv,scCmtTv,contentTv,titleTv;
	protected View loadMoreBtn,sendBtn;
	private EditText editText;
	protected View backBtn, pkBtn, hotSpeakerBtn,actionbarBg;
	protected ImageView imageIv;// 顶部图
	protected ImageView playBtn;
	protected SharedPreferences mConfig;
	protected Editor editor;
	// 是否支持自动语音播放
	protected boolean isAutoTts = true;
	protected boolean isTtsFinish = true;
	protected boolean isTtsPlaying = false;
	protected SoundPool mSoundPool;
	protected int mSoundId;
	protected Facility mCurrent;
	protected DisplayImageOptions options;
	/**
	 * Set only by the cover image load listener, so a click on a single image reads the disk cache
	 * only after the image has been fetched.
	 */
	boolean imageLoaded = false;
	protected LoadingDialog mLoadingDialog;
	private ObservableScrollView mObservableScrollView;
	private ListView listView;
	private CommentListAdapter commentListAdapter;
	
	private ServiceAdapter mServiceAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_tts);
		mCurrent = (Facility) this.getIntent().getSerializableExtra("DATA");
		// Without a Facility there is nothing to show, so the screen closes before init touches
		// mCurrent.
		if (mCurrent == null) {
			finish();
			return;
		}
		init();
		initTtsEngine();
	}

	/**
	 * Turns automatic playback on and stores the choice under KEY_VOICE_ENABLE with a synchronous
	 * commit, so a later init reads it back as true.
	 */
	void setAutoTtsOn() {
		isAutoTts = true;
		editor.putBoolean(Constants.KEY_VOICE_ENABLE, true);
		editor.commit();
	}

	private void fillData(Facility spoint) {
		scLikeTv.setText(String.valueOf(spoint.like));
		scCmtTv.setText(String.valueOf(spoint.comment));
		titleTv.setText(spoint.getName());
		contentTv.setText(spoint.getRtext());
		// The play button is hidden when there is no text to read.
		if (TextUtils.isEmpty(spoint.getRtext())) {
			playBtn.setVisibility(View.GONE);
		} else {
			playBtn.setVisibility(View.VISIBLE);
		}
		// Playback starts on its own only for commentating sites and only when the stored
		// preference allows it; init reads isAutoTts before calling fillData, so the stored value
		// is the one checked here.
		if (mCurrent.getCategory() == Facility.CATEGORY_COMMENTATING_SITE) {
			if (isAutoTts) {
				onPlayButtonClicked();
			}
		}
		// Only the first photo becomes the cover; with no photos nothing is loaded into the image
		// view.
		if (spoint.getImgs().size() > 0) {
			// 加载潜在的过度图片
			ImageLoader.getInstance().displayImage(
					spoint.getImgs().get(0).getImg(), imageIv, options,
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
							imageLoaded = true;
						}
					});
		}
	}

	private void init() {
		scLikeTv = (TextView) findViewById(R.id.sc_like);
		scCmtTv = (TextView) findViewById(R.id.sc_comment);
		loadMoreBtn = findViewById(R.id.more);loadMoreBtn.setOnClickListener(this);
		sendBtn = findViewById(R.id.sendBtn);sendBtn.setOnClickListener(this);
		editText = (EditText) findViewById(R.id.input);
		actionbarBg = findViewById(R.id.actionbar_bg);
		// The bar starts fully transparent, and the scroll listener below raises the alpha.
		actionbarBg.getBackground().setAlpha(0);
		mLoadingDialog = new LoadingDialog(this);
		mLoadingDialog.setCancelable(true);
		listView = (ListView)findViewById(R.id.list);
		listView.setAdapter(commentListAdapter = new CommentListAdapter(this));
		playBtn = (ImageView) findViewById(R.id.play_button);
		imageIv = (ImageView) findViewById(R.id.image);
		imageIv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// More than one photo opens the gallery with every photo URL. Exactly one photo
				// opens the cached file in a system viewer once it has loaded. Zero photos does
				// nothing.
				if (mCurrent.getImgs().size() > 1) {
					Intent intent = new Intent(BaseTtsActivity.this,
							GalleryActivity.class);
					intent.putExtra("TITLE", "画廊");
					ArrayList<String> images = new ArrayList<String>();
					for (Photo photo : mCurrent.getImgs()) {
						images.add(photo.getImg());
					}
					intent.putExtra("DATA", images);
					startActivity(intent);
				} else if (mCurrent.getImgs().size() == 1) {
					if (imageLoaded) {
						openImageInSystem(BaseTtsActivity.this, ImageLoader
								.getInstance().getDiskCache()
								.get(mCurrent.getImgs().get(0).getImg()));
					}
				}
			}
		});
	
		mObservableScrollView = (ObservableScrollView)findViewById(R.id.scrollView);
		mObservableScrollView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollChanged(int y, int status) {
				int height = imageIv.getHeight();
				// Maps the scroll offset to alpha over the cover's height: with a height of 510,
				// radio is 0.5, so y = 100 gives alpha 50 and any y of 510 or more gives 255; a
				// negative y leaves the alpha unchanged.
				float radio = 255 / (float)height;
				if(y >=0){
					if(y>=height){
						actionbarBg.getBackground().setAlpha(255);
					}else{
						actionbarBg.getBackground().setAlpha((int)(y * radio));
					}
				}
			}
		});
		backBtn = findViewById(R.id.back_button);
		playBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		titleTv = (TextView) findViewById(R.id.actionbar_text);
		contentTv = (TextView) findViewById(R.id.content);
		hotSpeakerBtn = this.findViewById(R.id.left_button);
		hotSpeakerBtn.setOnClickListener(this);
		pkBtn = this.findViewById(R.id.right_button);
		pkBtn.setOnClickListener(this);
		// One stream on the music channel; the sound id is kept so that onDestroy can unload it.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		mSoundId = mSoundPool.load(this, R.raw.a03, 1);
		mConfig = this.getSharedPreferences(Constants.CONFIG_NAME,
				Context.MODE_PRIVATE);
		editor = mConfig.edit();
		// Defaults to true when no preference has been stored.
		isAutoTts = mConfig.getBoolean(Constants.KEY_VOICE_ENABLE, true);
		mHandler = new Handler();
		// Built before fillData, which passes these options to the image loader.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading4)
				.showImageOnFail(R.drawable.loading4)
				.showImageForEmptyUri(R.drawable.loading4)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();
		// Runs only after every view, preference and option that fillData uses has been set up.
		fillData(mCurrent);
		mServiceAdapter = new ServiceAdapter(this,this);
		mServiceAdapter.doBindService();
	}

	abstract void initTtsEngine();

	/**
	 * Schedules pauseTts one second later on mHandler; onDestroy clears mHandler, so a pending
	 * pause does not run after teardown.
	 */
	public void delayPauseTts() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pauseTts();
			}
		}, 1000);
	}

	abstract void pauseTts();// 暂停本地语音播放的抽象方法

	abstract void onPlayButtonClicked();// 按钮点击抽象方法

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		} else if (v == playBtn) {
			onPlayButtonClicked();
		} else if (v == hotSpeakerBtn) {
			delayPauseTts();// 停止本地语音播放
			Intent intent = new Intent(this, SpeakerListActivity.class);
			intent.putExtra("TITLE", "网友讲解");
			intent.putExtra("STATE", SpeakerListActivity.FACILITY_VOICE);
			intent.putExtra("ID", mCurrent.getId());
			startActivity(intent);
		} else if (v == pkBtn) {
			// Both the PK screen and sending a comment need a login token; without one the login
			// screen opens instead.
			if (mApp.getToken() == null) {
				startActivity(new Intent(this, LoginActivity.class));
			} else {
				delayPauseTts();
				Intent intent = new Intent(this,RandomPkActivity.class);
				intent.putExtra("DATA", mCurrent);
				startActivity(intent);
			}
		} else if(v == sendBtn){
			if(mApp.getToken() == null){
				this.startActivity(new Intent(this,LoginActivity.class));
				MyToast.show(this, "请先登录", Toast.LENGTH_SHORT, Gravity.BOTTOM);
			}else{
				// Text shorter than five characters is rejected locally: "abcd" shows the hint,
				// while five characters or more are sent together with the user's uid.
				if (editText.getText().toString().length() < 5) {
					MyToast.show(this, "请多说两句吧(5个字以上)",Toast.LENGTH_SHORT,Gravity.BOTTOM);
				}else{
					mServiceAdapter.addCommentListByType(Comment.COMMENT_FACILITY, String.valueOf(mCurrent.getId()), 
							editText.getText().toString(), mApp.getToken().user.uid, "");
				}
			}
		}else if(v == loadMoreBtn){
			Intent intent = new Intent(this,CommentListActivity.class);
			intent.putExtra("TYPE", Comment.COMMENT_FACILITY);
			intent.putExtra("ID", String.valueOf(mCurrent.getId()));
			this.startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any delayed pauseTts still queued, then frees the sound pool and unbinds the
		// service; each step is null-checked because onCreate can finish before init creates these
		// objects.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		if (mSoundPool != null) {
			mSoundPool.unload(mSoundId);
			mSoundPool.release();
			mSoundPool = null;
		}
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
	}
	private boolean isFirstLoad = true;
	
	@Override
	public void serviceReady() {
		// The comment request waits until the service binding is ready, and its results are
		// handled in callback.
		mServiceAdapter.getCommentListByType(Comment.COMMENT_FACILITY, String.valueOf(mCurrent.getId()), 0, 5);// 景点类型3
	}
	@Override
	public void callback(int messageId, Result r) {
		// A statusCode of -10 only shows a network error toast, and any status other than 1 is
		// ignored.
		if(r.statusCode == -10){
			MyToast.show(this, this.getString(R.string.network_error), Toast.LENGTH_SHORT,Gravity.BOTTOM);
		}else{
			if(r.statusCode==1){
				if(r.apiCode == 1060){
					ArrayList<Comment> list = (ArrayList<Comment>) r.mResult;
					// A null or empty list leaves both the list and the more button untouched.
					if(list!=null&&list.size()>0){
						loadMoreBtn.setVisibility(View.VISIBLE);
						commentListAdapter.addComments(list, true);
						commentListAdapter.notifyDataSetChanged();
						// Only after the first non-empty load, the scroll view is returned to the
						// top 600 ms later, once the list has grown.
						if(isFirstLoad){
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									mObservableScrollView.scrollTo(0, 0);
								}
							}, 600);
							isFirstLoad = false;
						}
					}
					
				}else if(r.statusCode==1&&r.apiCode == 1061){
					// Builds the new comment locally from the current user, the input text and the
					// time in seconds, puts it at the head of the list, then clears the input; the
					// input must still hold the sent text when this runs.
					Comment comment = new Comment();
					comment.poster = mApp.getToken().user;
					comment.time = System.currentTimeMillis()/1000;
					comment.type = Comment.COMMENT_FACILITY;
					comment.content = editText.getText().toString();
					commentListAdapter.getComments().add(0,comment);
					commentListAdapter.notifyDataSetChanged();
					editText.setText("");
				}
			}
		}
	}
}
