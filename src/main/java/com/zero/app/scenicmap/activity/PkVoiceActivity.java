/*
 * Shows one voice recording, named by the "ID" intent extra, with its cover, speaker, like and
 * collect counts, a strip of top challengers and a paged comment list where users can reply and
 * post. No request is sent until the ServiceAdapter binds and calls serviceReady, which fetches
 * the voice. Its response fills the views, prepares the audio and then asks for the top
 * challengers and the first comment page. Every later response also arrives in callback and is
 * routed by apiCode. One MediaPlayer is shared by the play, share and lifecycle handlers, and the
 * play button's selected state tracks whether it is playing.
 */
package com.zero.app.scenicmap.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.zero.app.scenicmap.bean.TopPker;
import com.zero.app.scenicmap.bean.User;
import com.zero.app.scenicmap.bean.Voice;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.util.TimeUtils;
import com.zero.app.scenicmap.widget.CircleBitmapDisplayer;
import com.zero.app.scenicmap.widget.LoadMoreListViewWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own listener for clicks, service results and MediaPlayer events, so onClick compares
 * the source against the stored views and callback branches on apiCode.
 */
public class PkVoiceActivity extends BaseActivity implements View.OnClickListener, ServiceAdapter.ServiceAdapterCallback, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	/**
	 * Number of comments asked for by the first page request and by each load-more request.
	 */
	private static final int PAGE_SIZE = 15;
	
	private View backBtn;
	/**
	 * Shown by serviceReady while the voice loads and dismissed at the start of every callback,
	 * whatever request the response belongs to.
	 */
	private LoadingDialog dialog;
	private ListView listView;
	private TextView sendBtn;
	private EditText inputEt;
	/**
	 * Loading row that is added while a comment page is being fetched and removed when a page
	 * response or a network failure arrives.
	 */
	private View footerView;
	private ImageView authorHead;
	private TextView titleTv;
	private TextView nameTv;
	private View shareBtn;
	private TextView likeTv;
	private TextView collectTv;
	/**
	 * Row of challenger avatars; each child is a LinearLayout whose first child is the ImageView
	 * filled from the top-challengers response, for at most five slots.
	 */
	private LinearLayout heads;
	private View pkBtn;
	
	/**
	 * pkerLayout and pkerEmpty are toggled against each other by the top-challengers response.
	 */
	private View pkerLayout;
	private View pkerEmpty;
	/**
	 * Gets its click listener only after a top-challengers response lists other challengers, which
	 * comes after the voice has loaded.
	 */
	private View pks;
	
	private CommentListAdapter commentListAdapter;
	
	private LoadMoreListViewWrapper<ListView> mLoadMoreListViewWrapper;
	
	/**
	 * Raw id from the intent, used only for the first getVoice request; later requests use
	 * voice.voiceId.
	 */
	private String voiceId;
	private ServiceAdapter serviceAdapter;
	
	/**
	 * Null until the voice-detail response succeeds, which is why most click handlers check it
	 * before acting.
	 */
	private Voice voice;
	/**
	 * Current reply target, set by tapping a comment and cleared after a comment posts
	 * successfully.
	 */
	private User replyer;
	
	private ImageView imageIv;
	private View playBtn;
	private DisplayImageOptions options;
	private DisplayImageOptions headOptions;
	/**
	 * Created in onCreate, then released and set to null in onDestroy.
	 */
	private MediaPlayer mPlayer = null;
	
	/**
	 * mConfig and editor only read and write the first-visit flag for the intro dialog.
	 */
	private SharedPreferences mConfig;
	private SharedPreferences.Editor editor;
	
	/**
	 * initial media player
	 */
	void initMediaPlayer() {
		// Registers this activity for all three events, so preparation ends in onPrepared, which
		// starts playback.
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnPreparedListener(this);
	}
	
	/**
	 * Prepares the player without blocking; playback itself starts later in onPrepared. When any
	 * exception is caught here, the player stays reset and the play button stays unselected.
	 */
	private void setMediaPlayerDataSource(String path) {
		System.out.println("current audio file:" + path);
		try {
			// Reset first so the player accepts a new source whatever state it is in, including
			// stopped or already playing.
			mPlayer.reset();
			// Any path containing an http or https scheme is streamed through a Uri, and
			// everything else is opened as a local file.
			if (path.contains("http://") || path.contains("https://")) {
				mPlayer.setDataSource(this, Uri.parse(path));
			} else {
				File file = new File(path);
				FileInputStream is = new FileInputStream(file);
				// The MediaPlayer takes the descriptor during setDataSource, so the stream can be
				// closed right after that call.
				mPlayer.setDataSource(is.getFD());
				is.close();
			}
			mPlayer.prepareAsync();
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
	 * Index of the next comment page to request, by the first request after the voice loads and by
	 * each onLoadMore. It starts at 0 and advances when a page arrives.
	 */
	private int page = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice);
		// Resizes the layout when the keyboard opens, so the input bar stays visible, and keeps
		// the keyboard hidden on entry.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		mConfig = getSharedPreferences(Constants.CONFIG_NAME, MODE_PRIVATE);
		editor = mConfig.edit();
		
		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		
		dialog = new LoadingDialog(this);
		dialog.setCancelable(false);
		
		sendBtn = (TextView) findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(this);
		// The send button starts grey; afterTextChanged recolours it, and its label is the same in
		// both branches.
		sendBtn.setTextColor(getApplicationContext().getResources().getColor(R.color.color999));
		
		inputEt = (EditText) findViewById(R.id.input);
		inputEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (inputEt.getText().length() > 0) {
					sendBtn.setTextColor(getResources().getColorStateList(R.color.color59a4dd));
					sendBtn.setText("发送");
				} else {
					sendBtn.setTextColor(getResources().getColorStateList(R.color.color999));
					sendBtn.setText("发送");
				}
			}
		});
		
		heads = (LinearLayout) findViewById(R.id.heads);
		
		voiceId = getIntent().getStringExtra("ID");
		
		// options is used for the cover image and shows the same placeholder while loading, on
		// failure and for an empty URI.
		options = new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.loading3)
		.showImageForEmptyUri(R.drawable.loading3)
		.showImageOnLoading(R.drawable.loading3)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
		
		// headOptions is used for every avatar and draws it round with CircleBitmapDisplayer, with
		// its own placeholder.
		headOptions = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.showImageForEmptyUri(R.drawable.tou2)
		.showImageOnFail(R.drawable.tou2)
		.showImageOnLoading(R.drawable.tou2)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new CircleBitmapDisplayer())
		.build();
		
		playBtn = findViewById(R.id.playBtn);
		playBtn.setOnClickListener(this);
		imageIv = (ImageView) findViewById(R.id.image);
		
		authorHead = (ImageView) findViewById(R.id.head);
		authorHead.setOnClickListener(this);
		titleTv = (TextView) findViewById(R.id.title);
		nameTv = (TextView) findViewById(R.id.name);
		
		pkerLayout = findViewById(R.id.pker_layout);
		pkerEmpty = findViewById(R.id.pker_empty);
		
		shareBtn = findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(this);
		
		pkBtn = findViewById(R.id.pkBtn);
		pkBtn.setOnClickListener(this);
		
		pks = findViewById(R.id.pks);
		
		likeTv = (TextView)findViewById(R.id.like_count);
		likeTv.setOnClickListener(this);
		collectTv = (TextView)findViewById(R.id.collect_count);
		collectTv.setOnClickListener(this);
		
		listView = (ListView)findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping a comment sets its poster as the reply target. Tapping a comment by the
				// current target again clears it, and another poster replaces it. The target's uid
				// is sent with the next comment, or "" when there is none. The loading footer has no
				// comment.
				if (position >= commentListAdapter.getCount()) {
					return;
				}
				Comment comment = (Comment)commentListAdapter.getItem(position);
				if (replyer != null) {
					if (replyer.uid.equals(comment.poster.uid)) {
						inputEt.setHint("我来说两句");
						replyer = null;
					} else {
						replyer = comment.poster;
						inputEt.setHint("回复 " + replyer.nickname);
					}					
				} else {
					replyer = comment.poster;
					inputEt.setHint("回复 " + replyer.nickname);
				}				
			}
		});
		// The empty view is shown while the adapter has no comments.
		listView.setEmptyView(findViewById(R.id.empty));
		
		footerView = ((LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_loading_footer, null, false);
		// The footer is added before setAdapter, as older ListView versions require for footers.
		listView.addFooterView(footerView);
		
		mLoadMoreListViewWrapper = new LoadMoreListViewWrapper<ListView>(new LoadMoreListViewWrapper.LoadMoreListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScrollDistanceChanged(int distance, int totalDistance) {
			}

			@Override
			public void onLoadMore() {
				// Requests the current page index again. page only advances when a page arrives
				// successfully, so a failed page is asked for once more on the next load-more.
				listView.addFooterView(footerView);
				serviceAdapter.getCommentListByType(Comment.COMMENT_VOICE, String.valueOf(voice.voiceId), page, PAGE_SIZE);
			}
		});
		mLoadMoreListViewWrapper.setDelegateView(listView);
		
		listView.setSelector(R.drawable.list_selector);
		listView.setAdapter(commentListAdapter = new CommentListAdapter(this));
		
		// Binding is asynchronous; serviceReady runs once the service is connected and starts the
		// first request.
		serviceAdapter = new ServiceAdapter(this, this);
		serviceAdapter.doBindService();
		
		initMediaPlayer();
		
		// The flag is written only when the button is pressed. Dismissing the dialog with back
		// leaves it true, so the dialog shows again on the next visit.
		if (mConfig.getBoolean("FIRST_ENTER_PK", true)) {
			new AlertDialog.Builder(this).setMessage("(๑• . •๑)再不秀自己的声音就OUT了！还不来挑战他！")
			.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					editor.putBoolean("FIRST_ENTER_PK", false);
					editor.commit();
				}
			}).create().show();
		}
	}
	
	/**
	 * Runs once per successful voice-detail response and ends by preparing the audio, so playback
	 * starts by itself when preparation finishes.
	 */
	private void fillData(Voice v) {
		titleTv.setText(v.facilityName);
		likeTv.setText(String.valueOf(v.likeCount));
		likeTv.setSelected(v.isLike);
		
		collectTv.setText(String.valueOf(v.collection));
		collectTv.setSelected(v.isCollected);
		
		nameTv.setText(v.speaker.nickname);
		ImageLoader.getInstance().displayImage(v.speaker.head, authorHead, headOptions, new SimpleImageLoadingListener() {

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
		
		// An empty cover URL skips the image loader and shows the placeholder directly.
		if (!TextUtils.isEmpty(v.cover)) {
			ImageLoader.getInstance().displayImage(v.cover, imageIv, options, new SimpleImageLoadingListener() {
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
			imageIv.setImageResource(R.drawable.loading3);
		}
		
		setMediaPlayerDataSource(v.url);
	}
	
	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			this.onBackPressed();
		} else if (v == playBtn) {
			if (voice != null) {
				// Unselected means not playing. A stopped player must be prepared again, so play
				// always reloads voice.url instead of calling start.
				if (!playBtn.isSelected()) {
					setMediaPlayerDataSource(voice.url);
				} else {
					mPlayer.stop();
					playBtn.setSelected(false);
				}
			}
		} else if (v == authorHead) {
			if (voice != null) {
				Intent intent = new Intent(this, UserActivity.class);
				intent.putExtra("DATA", voice.speaker);
				// Marks the profile as the viewer's own when the logged-in uid matches the
				// speaker.
				if (mApp.getToken() != null && mApp.getToken().user.uid.equals(voice.speaker.uid)) {
					intent.putExtra("STATE", UserActivity.ME);
				}
				startActivity(intent);
			}			
		} else if (v == likeTv) {
			if (mApp.getToken() != null) {
				if (voice != null) {
					// The selected state picks like or cancel. The count and selection change only
					// in callback after the server confirms.
					if (!likeTv.isSelected()) {
						serviceAdapter.likeVoice(String.valueOf(voice.voiceId), mApp.getToken().user.uid);
					} else {
						serviceAdapter.cancelLikeVoice(String.valueOf(voice.voiceId), mApp.getToken().user.uid);
					}
				}
			} else {
				MyToast.show(this, "请先登录", Toast.LENGTH_SHORT, Gravity.BOTTOM);
				startActivity(new Intent(this, LoginActivity.class));
			}
		} else if (v == collectTv) {
			if (mApp.getToken() != null) {
				if (voice != null) {
					if (!collectTv.isSelected()) {						
						serviceAdapter.collectVoice(String.valueOf(voice.voiceId), mApp.getToken().user.uid);
					} else {
						serviceAdapter.cancelCollectVoice(String.valueOf(voice.voiceId), mApp.getToken().user.uid);
					}
				}
			} else {
				MyToast.show(this, "请先登录", Toast.LENGTH_SHORT, Gravity.BOTTOM);
				startActivity(new Intent(this, LoginActivity.class));
			}
		} else if (v == pkBtn) {
			if (voice != null) {
				Intent intent = new Intent(this, RandomPkActivity.class);
				// Builds a Facility from the voice's facility fields, with the cover as its only
				// image, for the challenge screen.
				Facility spoint = new Facility();
				spoint.setId(voice.facilityId);
				spoint.setName(voice.facilityName);
				spoint.setRtext(voice.fRtext);
				Photo photo = new Photo();
				photo.setImg(voice.cover);
				spoint.getImgs().add(photo);
				intent.putExtra("DATA", spoint);
				startActivity(intent);
			}
		} else if (v == sendBtn) {
			if (mApp.getToken() == null) {
				startActivity(new Intent(this, LoginActivity.class));
				MyToast.show(this, "请先登录", Toast.LENGTH_SHORT, Gravity.BOTTOM);
			} else {
				if (voice != null) {
					String txt = inputEt.getText().toString();
					// More than five characters are needed: a five-character text is rejected and
					// a six-character one is sent.
					if (!TextUtils.isEmpty(txt) && txt.length() > 5) {
						// The reply target's uid, or an empty string when no comment was tapped.
						serviceAdapter.addCommentListByType(Comment.COMMENT_VOICE, String.valueOf(voice.voiceId), txt, mApp.getToken().user.uid, replyer == null ? "" : replyer.uid);
						InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			            // Hides the keyboard once the comment is sent. The text stays in the box
			            // until the add-comment response arrives.
			            im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);					
					} else {
						MyToast.show(this, "请输入你要评论的内容(5个字以上)", Toast.LENGTH_SHORT, Gravity.BOTTOM);
					}				
				}
			}
		} else if (v == shareBtn) {
			if (voice == null) {
				return;
			}
			// Stops playback before leaving for the share screen and clears the play button to
			// match.
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
				playBtn.setSelected(false);
			}
			Intent intent = new Intent(this, ShareActivity.class);
			intent.putExtra("TITLE", voice.speaker.nickname + "的" + voice.facilityName);
			intent.putExtra("CONTENT", voice.speaker.nickname + "的" + voice.facilityName + "语音讲解已发布，快来帮我上头条");
			intent.putExtra("SINA_CONTENT", "#让世界听见你的声音#，从景点导览开始，我在@景点导览scenicguide 上面参与了大咖声音秀，快来帮我上头条");
			intent.putExtra("IMG", "http://mobile.scenicguide.example/images/ad/play_button.png");
			intent.putExtra("SINA_IMG", "NO");
			intent.putExtra("URL", "http://share.scenicguide.example/voicepk-detail.html?id=" + voice.voiceId);
			serviceAdapter.shareVoice(String.valueOf(voice.voiceId));
			startActivity(intent);
		} else if (v == pks) {
			// voice.facilityId is set here because pks only becomes clickable after the voice has
			// loaded.
			Intent intent = new Intent(this, PkerListActivity.class);
			intent.putExtra("ID", String.valueOf(voice.facilityId));
			startActivity(intent);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// release frees the player's native resources; setting it to null afterwards marks it as
		// no longer usable.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		serviceAdapter.doUnbindService();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stops only when playing, but always clears the button, because a prepared but paused
		// player also counts as not playing.
		if (mPlayer.isPlaying()) {
			mPlayer.stop();
		}
		playBtn.setSelected(false);
	}
	
	@Override
	public void serviceReady() {
		dialog.show();
		// Logged-out users send an empty uid, so the like and collect state comes back for no
		// user.
		serviceAdapter.getVoice(voiceId, mApp.getToken() != null ? mApp.getToken().user.uid : "");
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void callback(int messageId, Result result) {
		dialog.dismiss();
		// -10 is handled as a network failure for every request, which also ends a comment page
		// load. Any other status is dispatched by apiCode.
		if (result.statusCode == -10) {
			MyToast.show(this, getString(R.string.network_error), Toast.LENGTH_SHORT, Gravity.BOTTOM);
			mLoadMoreListViewWrapper.completeLoadMore();
			listView.removeFooterView(footerView);
		} else {
			// voice detail
			if (result.apiCode == 1071) {
				// On success, fills the views and requests five top challengers from index 0, then
				// the first comment page, with page still 0.
				if (result.statusCode == 1) {
					voice = (Voice)result.mResult;
					fillData(voice);
					serviceAdapter.getTopPkers(String.valueOf(voice.facilityId), 0, 5, mApp.getToken() == null ? "" : mApp.getToken().user.uid);
					// get comments
					serviceAdapter.getCommentListByType(Comment.COMMENT_VOICE, String.valueOf(voice.voiceId), page, PAGE_SIZE);
				}
			} else if (result.apiCode == 1069) {
				// cancel like
				if (result.statusCode == 1) {
					// The new count is worked out from the displayed text, for example "12"
					// becomes 11, not from the voice object.
					int num = Integer.valueOf(likeTv.getText().toString());
					likeTv.setText(String.valueOf(num - 1));
					likeTv.setSelected(false);
					MyToast.show(this, "取消点赞", Toast.LENGTH_SHORT, Gravity.BOTTOM);
				} else {
					MyToast.show(this, result.errorMessage, Toast.LENGTH_SHORT, Gravity.BOTTOM);
				}
			}
			// This starts a separate if chain, but the apiCodes are distinct, so at most one
			// branch runs for a response.
			if (result.apiCode == 1066) {
				// cancel collect
				if (result.statusCode == 1) {
					int num = Integer.valueOf(collectTv.getText().toString());
					collectTv.setText(String.valueOf(num - 1));
					collectTv.setSelected(false);
					MyToast.show(this, "取消收藏", Toast.LENGTH_SHORT, Gravity.BOTTOM);
				} else {
					MyToast.show(this, result.errorMessage, Toast.LENGTH_SHORT, Gravity.BOTTOM);
				}
			} else if (result.apiCode == 1055) {
				// collect
				if (result.statusCode == 1) {
					try {
						int num = Integer.valueOf(collectTv.getText().toString());
						collectTv.setText(String.valueOf(num + 1));
						collectTv.setSelected(true);
						MyToast.show(this, "收藏成功", Toast.LENGTH_SHORT, Gravity.BOTTOM);
					} catch (Exception e) {

					}
				} else {
					MyToast.show(this, result.errorMessage, Toast.LENGTH_SHORT, Gravity.BOTTOM);
				}
			} else if (result.apiCode == 1054) {
				// like
				if (result.statusCode == 1) {
					try {
						int num = Integer.valueOf(likeTv.getText().toString());
						likeTv.setText(String.valueOf(num + 1));
						likeTv.setSelected(true);
						MyToast.show(this, result.errorMessage, Toast.LENGTH_SHORT, Gravity.BOTTOM);
					} catch (Exception e) {

					}
				} else {
					MyToast.show(this, result.errorMessage, Toast.LENGTH_SHORT, Gravity.BOTTOM);
				}
			} else if (result.apiCode == 1060) {
				// comment list page
				if (result.statusCode == 1) {
					ArrayList<Comment> list = (ArrayList<Comment>)result.mResult;
					// page advances on any successful response, even an empty one. After the first
					// page it is 1, so the next load-more asks for index 1.
					page++;
					if (list != null && list.size() > 0) {
						commentListAdapter.addComments(list, true);
						commentListAdapter.notifyDataSetChanged();
					}
				}
				// Runs for both success and failure status, so the load-more wrapper is always
				// released and the footer removed.
				mLoadMoreListViewWrapper.completeLoadMore();
				listView.removeFooterView(footerView);
			} else if (result.apiCode == 1061) {
				// comment added
				if (result.statusCode == 1) {
					// Builds the new comment locally from the text still in the input box, with
					// the time in seconds, and inserts it at index 0 so it shows first.
					Comment commnet = new Comment();
					commnet.poster = mApp.getToken().user;
					commnet.time = System.currentTimeMillis() / 1000L;
					commnet.type = Comment.COMMENT_VOICE;
					if (replyer != null) {
						commnet.toNickname = replyer.nickname;
					}
					commnet.content = inputEt.getText().toString();
					inputEt.setText("");
					inputEt.setHint("我来说两句");
					replyer = null;	
					commentListAdapter.getComments().add(0, commnet);
					commentListAdapter.notifyDataSetChanged();
				}
			} else if (result.apiCode == 1072) {
				// top pkers
				if (result.statusCode == 1) {
					TopPker topPker = (TopPker)result.mResult;
					// The strip shows only when other challengers exist. The viewer's own entries
					// come first, then the others, capped at five: one own entry plus six others
					// fills one own and four others.
					if (topPker.others.size() > 0) {
						pks.setOnClickListener(this);						
						pkerLayout.setVisibility(View.VISIBLE);
						pkerEmpty.setVisibility(View.GONE);
						
						ArrayList<Voice> list = new ArrayList<Voice>();
						list.addAll(topPker.me);
						list.addAll(topPker.others);
						int size = list.size() > 5 ? 5 : list.size();
						for (int i = 0; i < size; i++) {
							ImageView imageView = (ImageView)((LinearLayout)heads.getChildAt(i)).getChildAt(0);
							Voice v = list.get(i);
							// A speaker without a head URL gets the placeholder avatar without
							// going through the loader.
							if (v.speaker != null && !TextUtils.isEmpty(v.speaker.head)) {
								ImageLoader.getInstance().displayImage(v.speaker.head, imageView, headOptions, new SimpleImageLoadingListener() {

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
								imageView.setImageResource(R.drawable.tou2);
							}
							imageView.setVisibility(View.VISIBLE);
						}
					} else {
						pkerLayout.setVisibility(View.GONE);
						pkerEmpty.setVisibility(View.VISIBLE);
					}
				} 
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Clears the button when the audio ends, so the next tap re-prepares the player from the
		// start.
		playBtn.setSelected(false);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false means the error is not handled here, so MediaPlayer then calls
		// onCompletion, which clears the button.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Reached only after prepareAsync in setMediaPlayerDataSource. It starts playback and
		// marks the button as playing.
		mp.start();
		playBtn.setSelected(true);
	}
}
