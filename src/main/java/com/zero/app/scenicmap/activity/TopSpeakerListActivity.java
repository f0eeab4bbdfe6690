/*
 * Shows a paged ranking of voice recordings in three tabs, plays one recording at a time, and lets
 * a signed-in user like or collect entries. Every list request goes through
 * serviceAdapter.getTopVoices and returns a request id that is kept in listId; callback then
 * routes each reply by apiCode. List replies append to voices and advance page, while like and
 * collect taps store a Holder under their request token in tvHolders until their reply arrives.
 * All rows share one MediaPlayer, and playPosition and currentPlayBtn track which row is playing.
 * The first list request is sent from serviceReady, once the service bound at the end of onCreate
 * is available.
 */
package com.zero.app.scenicmap.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Voice;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.service.ServiceAdapter.ServiceAdapterCallback;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.widget.LoadMoreListViewWrapper;
import com.zero.app.scenicmap.widget.LoadMoreListViewWrapper.LoadMoreListener;
import com.zero.app.scenicmap.widget.TopVoiceView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class TopSpeakerListActivity extends BaseActivity implements
		ServiceAdapterCallback, OnItemClickListener, OnErrorListener,
		OnCompletionListener, OnPreparedListener {

	/**
	 * Page size sent with every list request. In callback, a reply shorter than this turns
	 * load-more off; for example, a reply of 9 items calls ignoreLoadMore(true).
	 */
	private static final int PAGE_SIZE = 15;
	private LoadingDialog dialog;
	private View backBtn;
	private View footerView;
	private RadioGroup radioGroup;
	private ListView listView;
	private ServiceAdapter serviceAdapter;
	/**
	 * Rows behind the adapter. Each accepted list reply adds one page, and the list is emptied
	 * only when changed is set.
	 */
	private ArrayList<Voice> voices = new ArrayList<Voice>();
	/**
	 * page is the next page index to request and goes up once per accepted list reply. type is the
	 * selected tab (1, 2 or 3) and also decides whether getView shows a rank level.
	 */
	private int page = 0, type = 1;
	/**
	 * callback compares this with the reply token and drops any apiCode 1042 reply that does not
	 * match.
	 */
	private int listId; // 最近一次列表请求的id
	/**
	 * Set by a tab switch so that the next accepted list reply replaces voices instead of
	 * extending it. It is reset right after the clear.
	 */
	private boolean changed = false;
	private MediaPlayer mediaPlayer;
	/**
	 * Play button of the row that is playing. playPosition holds that row's adapter position, or
	 * -1 for none, so getView can reselect the button after views are recycled.
	 */
	private View currentPlayBtn;
	private int playPosition = -1;
	/**
	 * Maps the token returned by a like or collect call to the text view and voice that its reply
	 * must update. callback removes the entry once the reply is handled.
	 */
	private SparseArray<Holder> tvHolders = new SparseArray<>();

	private LoadMoreListViewWrapper<ListView> mLoadMoreListViewWrapper;

	/**
	 * Creates the single player shared by all rows and routes error, completion and prepared
	 * events to this activity. As a result, prepareAsync in setMediaPlayerDataSource ends in
	 * onPrepared, which starts playback.
	 */
	void initMediaPlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initMediaPlayer();
		setContentView(R.layout.activity_top_speaker_list);
		dialog = new LoadingDialog(this);
		dialog.setCancelable(false);
		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Every tab resets to page 0, marks the list for replacement, turns load-more back
				// on, and stops playback with its button deselected. Tabs 1 and 2 send an empty
				// city and zero coordinates, while tab 3 sends the current city and last location.
				switch (checkedId) {
				case R.id.left_button:
					dialog.show();
					page = 0;
					changed = true;
					mLoadMoreListViewWrapper.ignoreLoadMore(false);
					// This request asks for page 0; page advances to 1 when the page arrives, and
					// the next load-more asks for 1.
					listId = serviceAdapter.getTopVoices(type = 1, page, PAGE_SIZE,
							"", 0, 0,
							mApp.getToken() != null ? mApp.getToken().user.uid
									: "");
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					if (currentPlayBtn != null) {
						currentPlayBtn.setSelected(false);
					}
					break;
				case R.id.middle_button:
					dialog.show();
					page = 0;
					changed = true;
					mLoadMoreListViewWrapper.ignoreLoadMore(false);
					listId = serviceAdapter.getTopVoices(type = 2, page, PAGE_SIZE,
							"", 0, 0,
							mApp.getToken() != null ? mApp.getToken().user.uid
									: "");
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					if (currentPlayBtn != null) {
						currentPlayBtn.setSelected(false);
					}
					break;
				case R.id.right_button:
					dialog.show();
					page = 0;
					changed = true;
					mLoadMoreListViewWrapper.ignoreLoadMore(false);
					listId = serviceAdapter.getTopVoices(
							type = 3,
							page,
							PAGE_SIZE,
							mApp.getCurrentCity(),
							mApp.getLastLocation().getLatitude(),
							mApp.getLastLocation().getLongitude(),
							mApp.getToken() != null ? mApp.getToken().user.uid
									: "");
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					if (currentPlayBtn != null) {
						currentPlayBtn.setSelected(false);
					}
					break;
				default:
					break;
				}
			}
		});
		// The footer is added before the first request so a loading row shows. callback removes it
		// after each reply, and onLoadMore adds it back.
		listView = (ListView) findViewById(R.id.list);
		footerView = ((LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.item_loading_footer, null, false);
		listView.addFooterView(footerView);
		mLoadMoreListViewWrapper = new LoadMoreListViewWrapper<ListView>(
				new LoadMoreListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {

					}

					@Override
					public void onLoadMore() {
						listView.addFooterView(footerView);
						// Requests the next page for the current tab. Unlike a tab switch, it
						// always sends the city and last location, whatever the type.
						listId = serviceAdapter
								.getTopVoices(
										type,
										page,
										PAGE_SIZE,
										mApp.getCurrentCity(),
										mApp.getLastLocation().getLatitude(),
										mApp.getLastLocation().getLongitude(),
										mApp.getToken() != null ? mApp
												.getToken().user.uid : "");

					}

					@Override
					public void onScrollDistanceChanged(int distance,
							int totalDistance) {

					}

				});
		mLoadMoreListViewWrapper.setDelegateView(listView);
		listView.setSelector(R.drawable.list_selector);
		listView.setAdapter(speakerListAdapter = new SpeakerListAdapter());
		// The service is bound last. Its serviceReady callback issues the first list request.
		serviceAdapter = new ServiceAdapter(this, this);
		serviceAdapter.doBindService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		voices.clear();
		serviceAdapter.doUnbindService();
		if (mediaPlayer != null) {
			// Released once here, and the field is nulled afterwards.
			mediaPlayer.release();
			mediaPlayer = null;
		}
		tvHolders.clear();
	}

	private void setMediaPlayerDataSource(String filePath) {
		System.out.println("current audio file:" + filePath);
		try {
			mediaPlayer.reset();
			if (filePath.contains("http://") || filePath.contains("https://")) {
				mediaPlayer.setDataSource(this, Uri.parse(filePath));
			} else {
				File file = new File(filePath);
				FileInputStream fis = new FileInputStream(file);
				mediaPlayer.setDataSource(fis.getFD());
				// The stream is closed once setDataSource has taken its descriptor.
				fis.close();
			}
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			onCompletion(mediaPlayer);
		}
	}

	/**
	 * Stops any playback when the screen is no longer visible and deselects the playing row's
	 * button.
	 */
	protected void onStop() {
		super.onStop();
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		if (currentPlayBtn != null) {
			currentPlayBtn.setSelected(false);
		}
	}

	@Override
	public void serviceReady() {
		dialog.show();
		listId = serviceAdapter.getTopVoices(type, page, PAGE_SIZE,
				mApp.getCurrentCity(), mApp.getLastLocation().getLatitude(),
				mApp.getLastLocation().getLongitude(),
				mApp.getToken() != null ? mApp.getToken().user.uid : "");
	}

	@Override
	@SuppressWarnings("unchecked")
	public void callback(int token, Result result) {
		// A list reply of an earlier tab is dropped. These three steps run for every other
		// response, including like and collect ones, so the loading dialog and footer never
		// outlive a request.
		if (result.apiCode == 1042 && token != listId) {
			return;
		}
		dialog.dismiss();
		mLoadMoreListViewWrapper.completeLoadMore();
		listView.removeFooterView(footerView);
		// A statusCode of -10 only shows the network error toast; no list or counter is touched.
		if (result.statusCode == -10) {
			MyToast.show(this, getString(R.string.network_error),
					Toast.LENGTH_SHORT, Gravity.BOTTOM);
		} else {
			if (result.apiCode == 1042) {// 获取红人榜
				if (result.statusCode == 1) {
					ArrayList<Voice> vs = (ArrayList<Voice>) result.mResult;
					if (vs != null) {
						if (changed) {
							voices.clear();
							changed = false;
						}
						// Example: a page-0 reply of 15 items moves page to 1 with 15 rows, and
						// load-more stays on. A following reply of 4 items moves page to 2 with 19
						// rows and turns load-more off.
						page++;
						voices.addAll(vs);
						if (vs.size() < PAGE_SIZE) {
							mLoadMoreListViewWrapper.ignoreLoadMore(true);
						}
						speakerListAdapter.notifyDataSetChanged();
					}
				}
			} else if (result.apiCode == 1055) {// 收藏
				if (result.statusCode == 1) {
					try {
						// The holder is looked up by request token. If it is missing or the shown
						// count is not a number, the exception is swallowed and nothing changes,
						// but the entry is still removed below.
						Holder holder = tvHolders.get(token);
						TextView textView = holder.textView;
						holder.voice.isCollected = true;
						// The shown count is updated locally instead of being fetched again; for
						// example, "12" becomes "13" and the view is marked selected, so the next
						// tap sends a cancel.
						int i = Integer.valueOf(textView.getText().toString());
						textView.setText(String.valueOf(i + 1));
						textView.setSelected(true);
						MyToast.show(this, "收藏成功", Toast.LENGTH_SHORT,
								Gravity.BOTTOM);
					} catch (Exception e) {
					}

				} else {
					MyToast.show(this, result.errorMessage, Toast.LENGTH_SHORT,
							Gravity.BOTTOM);
				}
				tvHolders.remove(token);
			} else if (result.apiCode == 1054) {// 点赞
				if (result.statusCode == 1) {
					try {
						Holder holder = tvHolders.get(token);
						TextView textView = holder.textView;
						holder.voice.isLike = true;
						int i = Integer.valueOf(textView.getText().toString());
						textView.setText(String.valueOf(i + 1));
						textView.setSelected(true);
						MyToast.show(this, result.errorMessage,
								Toast.LENGTH_SHORT, Gravity.BOTTOM);
					} catch (Exception e) {
					}
				} else {
					MyToast.show(this, result.errorMessage, Toast.LENGTH_SHORT,
							Gravity.BOTTOM);
				}
				tvHolders.remove(token);
			} else if (result.apiCode == 1066) {// 取消收藏
				if (result.statusCode == 1) {
					// Undoes the collect locally: the voice flag is cleared, the count goes from
					// "13" to "12", and the view is deselected so the next tap collects again.
					Holder holder = tvHolders.get(token);
					TextView textView = holder.textView;
					holder.voice.isCollected = false;
					int i = Integer.valueOf(textView.getText().toString());
					textView.setText(String.valueOf(i - 1));
					textView.setSelected(false);
					MyToast.show(this, "取消收藏", Toast.LENGTH_SHORT,
							Gravity.BOTTOM);
				} else {
					MyToast.show(this, result.errorMessage, Toast.LENGTH_SHORT,
							Gravity.BOTTOM);
				}
				tvHolders.remove(token);
			} else if (result.apiCode == 1069) {// 取消点赞
				if (result.statusCode == 1) {
					// Same local undo for likes: the flag is cleared, the count is decremented,
					// and the view is deselected.
					Holder holder = tvHolders.get(token);
					TextView textView = holder.textView;
					holder.voice.isLike = false;
					int i = Integer.valueOf(textView.getText().toString());
					textView.setText(String.valueOf(i - 1));
					textView.setSelected(false);
					MyToast.show(this, "取消点赞", Toast.LENGTH_SHORT,
							Gravity.BOTTOM);
				} else {
					MyToast.show(this, result.errorMessage, Toast.LENGTH_SHORT,
							Gravity.BOTTOM);
				}
				tvHolders.remove(token);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the detail screen of the tapped voice, passing its id as a string under "ID".
		Intent intent = new Intent(TopSpeakerListActivity.this,
				PkVoiceActivity.class);
		intent.putExtra("ID", String.valueOf(voices.get(position).voiceId));
		startActivity(intent);
	}

	private SpeakerListAdapter speakerListAdapter;

	/**
	 * Builds one TopVoiceView per entry in voices, reusing recycled views and rebinding every
	 * listener on each call.
	 */
	public class SpeakerListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return voices.size();
		}

		@Override
		public Object getItem(int position) {
			return voices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = new TopVoiceView(TopSpeakerListActivity.this);
			}
			final TopVoiceView topVoiceView = (TopVoiceView) view;
			final Voice voice = voices.get(position);
			topVoiceView.refresh(voice);
			// Only the first tab shows a rank, which is taken from the list position; the other
			// tabs pass -1.
			if (type == 1) {
				topVoiceView.setLevel(position);
			} else {
				topVoiceView.setLevel(-1);
			}
			topVoiceView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			// Tapping the avatar opens the speaker's profile. When the speaker is the signed-in
			// user, it is opened in the ME state.
			topVoiceView.setHeadOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TopSpeakerListActivity.this,
							UserActivity.class);
					intent.putExtra("DATA", voice.speaker);
					if (mApp.getToken() != null
							&& mApp.getToken().user.uid
									.equals(voice.speaker.uid)) {
						intent.putExtra("STATE", UserActivity.ME);
					}
					startActivity(intent);
				}
			});
			// Replaces the empty listener set just above; tapping the row opens the voice's detail
			// screen.
			topVoiceView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TopSpeakerListActivity.this,
							PkVoiceActivity.class);
					intent.putExtra("ID",
							String.valueOf(voices.get(position).voiceId));
					startActivity(intent);
				}
			});
			topVoiceView.getLikeTextView().setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The like view's selected state decides whether to send a like or a
							// cancel. The returned token is stored with a Holder so callback can
							// update this view. Without a token, the user is sent to the login
							// screen instead.
							if (mApp.getToken() != null) {
								if (!topVoiceView.getLikeTextView()
										.isSelected()) {
									tvHolders
											.put(serviceAdapter.likeVoice(
													String.valueOf(voice.voiceId),
													mApp.getToken().user.uid),
													Holder.getInstance(
															topVoiceView
																	.getLikeTextView(),
															voice));
								} else {
									tvHolders
											.put(serviceAdapter
													.cancelLikeVoice(
															String.valueOf(voice.voiceId),
															mApp.getToken().user.uid),
													Holder.getInstance(
															topVoiceView
																	.getLikeTextView(),
															voice));
								}
							} else {
								MyToast.show(TopSpeakerListActivity.this,
										"请先登录", Toast.LENGTH_SHORT,
										Gravity.BOTTOM);
								startActivity(new Intent(
										TopSpeakerListActivity.this,
										LoginActivity.class));
							}
						}
					});
			topVoiceView.getCollectTextView().setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The collect view follows the same toggle as like, using the collect
							// and cancel-collect calls.
							if (mApp.getToken() != null) {
								if (!topVoiceView.getCollectTextView()
										.isSelected()) {
									tvHolders.put(serviceAdapter.collectVoice(
													String.valueOf(voice.voiceId),
													mApp.getToken().user.uid),
													Holder.getInstance(
															topVoiceView
																	.getCollectTextView(),
															voice));
								} else {
									tvHolders.put(serviceAdapter.cancelCollectVoice(
													String.valueOf(voice.voiceId),
													mApp.getToken().user.uid),
													Holder.getInstance(
															topVoiceView
																	.getCollectTextView(),
															voice));
								}
							} else {
								MyToast.show(TopSpeakerListActivity.this,
										"请先登录", Toast.LENGTH_SHORT,
										Gravity.BOTTOM);
								startActivity(new Intent(
										TopSpeakerListActivity.this,
										LoginActivity.class));
							}
						}
					});
			// Recycled views reselect the play button only for the playing row, and currentPlayBtn
			// is repointed to that row's current button view.
			if (position == playPosition) {
				topVoiceView.getPlayBtn().setSelected(true);
				currentPlayBtn = topVoiceView.getPlayBtn();
			} else {
				topVoiceView.getPlayBtn().setSelected(false);
			}
			topVoiceView.getPlayBtn().setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping an idle button deselects the previous row, records this row and
					// starts loading its url. Tapping the selected button stops playback and
					// clears the state.
					if (!topVoiceView.getPlayBtn().isSelected()) {
						if (currentPlayBtn != null) {
							playPosition = -1;
							currentPlayBtn.setSelected(false);
						}
						currentPlayBtn = v;
						playPosition = position;
						currentPlayBtn.setSelected(true);
						setMediaPlayerDataSource(voice.url);
					} else {
						mediaPlayer.stop();
						playPosition = -1;
						v.setSelected(false);
					}
				}
			});
			return view;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		// Returning false means the player goes on to call onCompletion, which clears the row's
		// play state.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Shared end point for normal completion, player errors and IOException from
		// setMediaPlayerDataSource.
		if (currentPlayBtn != null) {
			currentPlayBtn.setSelected(false);
			playPosition = -1;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Runs when prepareAsync finishes and starts playback.
		mp.start();
	}

	/**
	 * Pairs a counter text view with the voice it shows, so a like or collect reply can update
	 * both the displayed count and the voice's flag.
	 */
	public static class Holder {

		TextView textView;

		Voice voice;

		public static Holder getInstance(TextView textView, Voice voice) {
			Holder holder = new Holder();
			holder.textView = textView;
			holder.voice = voice;
			return holder;
		}

	}

}
