/*
 * Builds the home screen: a scroll view holding an auto-advancing banner pager, a ranked list of
 * voice clips with like, collect and play controls, and a list of tracks, all filled from
 * responses of a bound service. onActivityCreated creates the media player and pager adapter and
 * binds ServiceAdapter. serviceReady then sends the track, top-voice and banner requests, and
 * callback routes each Result by apiCode to code that builds views or updates counters. Like and
 * collect taps store their TextView in tvHolders under the id the request returns, so the later
 * callback carrying that messageId can update it. One MediaPlayer is shared by all play buttons,
 * and currentPlayBtn marks which button shows as selected.
 */
package com.zero.app.scenicmap.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zero.app.scenicmap.CloudMapsApp;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Banner;
import com.zero.app.scenicmap.bean.Track;
import com.zero.app.scenicmap.bean.User;
import com.zero.app.scenicmap.bean.Voice;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.service.ServiceAdapter.ServiceAdapterCallback;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.widget.Indicator;
import com.zero.app.scenicmap.widget.ObservableScrollView;
import com.zero.app.scenicmap.widget.ObservableScrollView.OnScrollListener;
import com.zero.app.scenicmap.widget.TopVoiceView;
import com.zero.app.scenicmap.widget.TripView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class HomeFragment extends Fragment implements OnClickListener,
		ServiceAdapterCallback, OnErrorListener, OnCompletionListener,
		OnPreparedListener {

	/**
	 * Reports vertical scroll offsets, which drive the fade-in of actionbarBg.
	 */
	private ObservableScrollView scrollView;
	private View actionbarBg;

	private View searchBtn;
	private View menuBtn;
	private View accountBtn;

	private LinearLayout tripList;
	private LinearLayout userViewContainer;

	private View scBtn;
	private View pkBtn;
	private View zjBtn;
	private View hotSpeaker;

	private View zujiListBtn;

	protected CloudMapsApp mApp;
	private ServiceAdapter serviceAdapter;

	/**
	 * Shown until the first non-empty banner list arrives, then hidden.
	 */
	private View banner;
	private ViewPager mViewPager;
	private Indicator indicator;

	private DisplayImageOptions options;

	/**
	 * Stays null until a successful banner response, so ViewPagerAdapter.getCount returns 0 before
	 * that.
	 */
	private ArrayList<Banner> banners;
	private ViewPagerAdapter vpAdapter;
	/**
	 * Page the next auto-advance tick will select; it wraps to 0 at getCount() and is overwritten
	 * by onPageSelected when the user swipes.
	 */
	private int index = 0;
	private Handler handler;

	/**
	 * Created in onActivityCreated and released in onDestroy; onStop and the play buttons assume
	 * it exists in between.
	 */
	private MediaPlayer mediaPlayer;

	/**
	 * Maps the id returned by a like, collect or cancel request to the counter TextView waiting
	 * for that response; callback removes the entry once the response is handled.
	 */
	private SparseArray<TextView> tvHolders = new SparseArray<TextView>();
	/**
	 * Play button of the clip last loaded, kept so that starting another clip, completion or
	 * onStop can clear its selected state.
	 */
	private View currentPlayBtn;

	public static HomeFragment newInstance() {
		HomeFragment fragment = new HomeFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows the loading4 drawable while loading, on failure and for an empty URI, and caches
		// banner images in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading4)
				.showImageOnFail(R.drawable.loading4)
				.showImageForEmptyUri(R.drawable.loading4)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();

		// Advances the banner pager every five seconds
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 22:
					// With three banners the ticks select pages 0, 1, 2, then index wraps and the
					// next tick selects 0 again.
					if (vpAdapter.getCount() > 0) {
						mViewPager.setCurrentItem(index);
						index++;
						if (index >= vpAdapter.getCount()) {
							index = 0;
						}
						// Each message schedules exactly one successor, so every
						// sendEmptyMessage(22) starts a chain that runs until getCount() is 0,
						// a later chain replaces it or the fragment is destroyed.
						handler.sendEmptyMessageDelayed(22, 5000);
					}
					break;
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		banner = view.findViewById(R.id.banner);
		mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
		hotSpeaker = view.findViewById(R.id.hot_speaker);
		indicator = (Indicator) view.findViewById(R.id.indicator);
		hotSpeaker.setOnClickListener(this);

		userViewContainer = (LinearLayout) view.findViewById(R.id.tablerow);
		menuBtn = view.findViewById(R.id.ic_menu);
		menuBtn.setOnClickListener(this);
		accountBtn = view.findViewById(R.id.ic_account);
		accountBtn.setOnClickListener(this);
		searchBtn = view.findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);

		scBtn = view.findViewById(R.id.btn_sc);
		scBtn.setOnClickListener(this);
		pkBtn = view.findViewById(R.id.btn_pk);
		pkBtn.setOnClickListener(this);
		zjBtn = view.findViewById(R.id.btn_zj);
		zjBtn.setOnClickListener(this);

		tripList = (LinearLayout) view.findViewById(R.id.list);
		actionbarBg = view.findViewById(R.id.actionbar_bg);
		// Starts fully transparent; the scroll listener below raises alpha as the banner scrolls
		// away.
		actionbarBg.getBackground().setAlpha(0);
		scrollView = (ObservableScrollView) view
				.findViewById(R.id.scrollView);
		scrollView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollChanged(int t, int oldt) {
				// Alpha grows linearly over the banner height: with a 300-pixel pager and t = 150,
				// radio is 0.85 and alpha is 127. If the pager has no height yet, any t of 0 or
				// more takes the full-opacity branch, so the infinite ratio is never applied.
				int bannerHeight = mViewPager.getHeight();
				float radio = 255f / bannerHeight;
				if (t < 0) {
					actionbarBg.getBackground().setAlpha(0);
				} else if (t >= bannerHeight) {
					actionbarBg.getBackground().setAlpha(255);
				} else {
					actionbarBg.getBackground().setAlpha((int) (t * radio));
				}
			}
		});

		zujiListBtn = view.findViewById(R.id.zuji_list);
		zujiListBtn.setOnClickListener(this);
		return view;
	}

	void initMediaPlayer() {
		// Configures only the stream and listeners; each clip is loaded later by
		// setMediaPlayerDataSource.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
	}

	/**
	 * Loads a clip into the shared player and starts asynchronous preparation; playback begins in
	 * onPrepared. Any exception is only printed, leaving the player reset with no source.
	 */
	private void setMediaPlayerDataSource(String path) {
		System.out.println("current audio file:" + path);
		try {
			// Returns the player to the idle state, which setDataSource requires; it also makes a
			// player left stopped by a play-button tap usable again.
			mediaPlayer.reset();
			// Paths containing an http or https scheme are streamed by URI; anything else is
			// treated as a local file path.
			if (path.contains("http://") || path.contains("https://")) {
				// Uri.encode leaves the listed delimiters intact and percent-encodes other
				// characters such as spaces or non-ASCII text, so the URL structure survives.
				mediaPlayer.setDataSource(getActivity(),
						Uri.parse(Uri.encode(path, ":/?&=%#")));
			} else {
				File file = new File(path);
				FileInputStream inputStream = new FileInputStream(file);
				// MediaPlayer keeps its own reference to the descriptor, so the stream can be
				// closed right after setDataSource returns.
				mediaPlayer.setDataSource(inputStream.getFD());
				inputStream.close();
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
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Done here rather than in onCreate so the player exists before any play button or onStop
		// touches it.
		initMediaPlayer();
		vpAdapter = new ViewPagerAdapter(getActivity());
		mViewPager.setAdapter(vpAdapter);

		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {
				// Keeps the auto-advance position in step with swipes; the next tick re-selects
				// this page, so a page the user swiped to stays for one more interval.
				index = pos;
				indicator.setCurrentDot(pos);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		mApp = (CloudMapsApp) getActivity().getApplication();
		// onActivityCreated can run again on the same fragment instance; unbinding the earlier
		// adapter first keeps only one binding open.
		if (serviceAdapter != null) {
			serviceAdapter.doUnbindService();
		}
		// serviceReady and callback on this fragment are invoked through this adapter once binding
		// completes.
		serviceAdapter = new ServiceAdapter(getActivity(), this);
		serviceAdapter.doBindService();
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			// Ends the banner auto-advance chain so the handler no longer touches the pager after
			// destruction.
			handler.removeMessages(22);
			serviceAdapter.doUnbindService();
			TripView tripView = null;
			// Every child of tripList is cast to TripView; fillTrackList adds only TripView rows,
			// and anything else would be caught by the surrounding catch.
			for (int i = 0; i < tripList.getChildCount(); i++) {
				tripView = (TripView) tripList.getChildAt(i);
				tripView.recyle();
			}
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			tvHolders.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// mediaPlayer is non-null here only because onActivityCreated has run before the fragment
		// can stop.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		if (currentPlayBtn != null) {
			currentPlayBtn.setSelected(false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		if (v == menuBtn) {
			((HomeActivity) getActivity()).openOrCloseDrawer();
		} else if (v == scBtn) {
			startActivity(new Intent(getActivity(), CityScActivity.class));
		} else if (v == searchBtn) {
			startActivity(new Intent(getActivity(), SearchActivity.class));
		} else if (v == accountBtn) {
			// A non-null token means a logged-in user: their own profile opens in ME state,
			// otherwise the login screen opens.
			if (mApp.getToken() != null) {
				Intent intent = new Intent(getActivity(), UserActivity.class);
				intent.putExtra("STATE", UserActivity.ME);
				intent.putExtra("DATA", mApp.getToken().user);
				startActivity(intent);
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
		} else if (v == zjBtn) {
			// The footprint map and random PK require login; without a token a toast is shown and
			// login opens instead.
			if (mApp.getToken() != null) {
				startActivity(new Intent(getActivity(), ZuMapActivity.class));
			} else {
				MyToast.show(getActivity(), "请先登录", Toast.LENGTH_SHORT, Gravity.BOTTOM);
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
		} else if (v == hotSpeaker) {
			Intent intent = new Intent(getActivity(),
					TopSpeakerListActivity.class);
			startActivity(intent);
		} else if (v == zujiListBtn) {
			Intent intent = new Intent(getActivity(), TopZujiListActivity.class);
			startActivity(intent);
		} else if (v == pkBtn) {
			if (mApp.getToken() != null) {
				Intent intent = new Intent(getActivity(),
						RandomPkActivity.class);
				startActivity(intent);
			} else {
				MyToast.show(getActivity(), "请先登录", Toast.LENGTH_SHORT, Gravity.BOTTOM);
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
		}
	}

	/**
	 * Adds one TopVoiceView per voice to userViewContainer, ranked by list position starting at
	 * level 0, and wires its like, collect, play, row and avatar taps.
	 */
	private void fillTopSpeakerList(ArrayList<Voice> list) {
		int idx = 0;
		for (final Voice voice : list) {
			final TopVoiceView userview = new TopVoiceView(getActivity());
			userview.setLevel(idx);
			idx++;
			userview.refresh(voice);
			userview.getLikeTextView().setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mApp.getToken() != null) {
						// The selected state of the counter decides the request: unselected sends
						// a like, selected sends the cancel. callback later increments or
						// decrements the number and flips the selection.
						if (!userview.getLikeTextView().isSelected()) {
							tvHolders
									.put(serviceAdapter.likeVoice(
											String.valueOf(voice.voiceId),
											mApp.getToken().user.uid),
											userview.getLikeTextView());
						} else {
							tvHolders.put(serviceAdapter
									.cancelLikeVoice(
											String.valueOf(voice.voiceId),
											mApp.getToken().user.uid),
									userview.getLikeTextView());
						}
					} else {
						MyToast.show(getActivity(), "请先登录", Toast.LENGTH_SHORT, Gravity.BOTTOM);
						startActivity(new Intent(getActivity(),
								LoginActivity.class));
					}
				}
			});

			userview.getCollectTextView().setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mApp.getToken() != null) {
								if (!userview.getCollectTextView().isSelected()) {
									tvHolders.put(serviceAdapter.collectVoice(
											String.valueOf(voice.voiceId),
											mApp.getToken().user.uid),
											userview.getCollectTextView());
								} else {
									tvHolders.put(serviceAdapter
											.cancelCollectVoice(String
													.valueOf(voice.voiceId),
													mApp.getToken().user.uid),
											userview.getCollectTextView());
								}
							} else {
								MyToast.show(getActivity(), "请先登录", Toast.LENGTH_SHORT,
										Gravity.BOTTOM);
								startActivity(new Intent(getActivity(),
										LoginActivity.class));
							}
						}
					});

			userview.getPlayBtn().setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Tapping an idle button stops highlighting the previous one and loads
							// this clip; tapping the playing one stops the player, so only one
							// button stays selected.
							if (!userview.getPlayBtn().isSelected()) {
								if (currentPlayBtn != null) {
									currentPlayBtn.setSelected(false);
								}
								setMediaPlayerDataSource(voice.url);
								currentPlayBtn = v;
								currentPlayBtn.setSelected(true);
							} else {
								mediaPlayer.stop();
							    v.setSelected(false);
							}
						}
					});

			TopVoiceView.addToLinearLayout(userViewContainer, userview);
			userview.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							PkVoiceActivity.class);
					intent.putExtra("ID", String.valueOf(voice.voiceId));
					startActivity(intent);
				}
			});
			userview.setHeadOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							UserActivity.class);
					intent.putExtra("DATA", voice.speaker);
					// The speaker's profile opens in ME state only when the speaker's uid matches
					// the logged-in user.
					if (mApp.getToken() != null
							&& mApp.getToken().user.uid
									.equals(voice.speaker.uid)) {
						intent.putExtra("STATE", UserActivity.ME);
					}
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Appends one TripView per track to tripList; a row tap opens the track in view mode, an
	 * avatar tap opens the author's profile.
	 */
	private void fillTrackList(ArrayList<Track> list) {
		for (final Track track : list) {
			final TripView tripView = new TripView(getActivity());
			tripView.refresh(track);
			TripView.addToLinearLayout(tripList, tripView);
			tripView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							TrackActivity.class);
					intent.putExtra("DATA", track);
					intent.putExtra("STATE", TrackActivity.STATE_VIEW);
					startActivity(intent);
				}
			});
			tripView.setHeadOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							UserActivity.class);
					// Tracks carry only author id, name and head, so a User is assembled from
					// those fields to pass to UserActivity.
					User user = new User();
					user.uid = track.authorId;
					user.nickname = track.author;
					user.head = track.authorHead;
					intent.putExtra("DATA", user);
					if (mApp.getToken() != null
							&& mApp.getToken().user.uid.equals(user.uid)) {
						intent.putExtra("STATE", UserActivity.ME);
					}
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Runs once the service binding is ready and sends the three home-screen requests; the voice
	 * request passes the logged-in uid, or an empty string when logged out.
	 */
	@Override
	public void serviceReady() {
		serviceAdapter.getTrackList(0, 4);
		serviceAdapter.getTopVoices(1, 0, 3, "", 0.0, 0.0,
				mApp.getToken() != null ? mApp.getToken().user.uid : "");
		serviceAdapter.getBanner();
	}

	@Override
	public void callback(int messageId, Result result) {
		// Checked before apiCode, so a network failure on any request only shows a toast and
		// leaves any tvHolders entry for that messageId in place.
		if (result.statusCode == -10) {
			MyToast.show(getActivity(),
					getString(R.string.network_error), Toast.LENGTH_SHORT, Gravity.BOTTOM);
		} else if (result.apiCode == 1038) {
			if (result.statusCode == 1) {
				@SuppressWarnings("unchecked")
				ArrayList<Track> list = (ArrayList<Track>) result.mResult;
				if (list != null) {
					fillTrackList(list);
				}
			}
		} else if (result.apiCode == 1042) {
			if (result.statusCode == 1) {
				@SuppressWarnings("unchecked")
				ArrayList<Voice> list = (ArrayList<Voice>) result.mResult;
				if (list != null) {
					fillTopSpeakerList(list);
				}
			}
		} else if (result.apiCode == 1068) {
			if (result.statusCode == 1) {
				@SuppressWarnings("unchecked")
				ArrayList<Banner> list = (ArrayList<Banner>) result.mResult;
				banners = list;
				// An empty or null banner list leaves the pager, the placeholder banner view and
				// any running auto-advance as they were.
				if (banners != null && banners.size() > 0) {
					indicator.setCount(banners.size());
					// refresh rebuilds the ImageViews before notifyDataSetChanged, so imgs has one
					// view per banner by the time the pager asks for items.
					vpAdapter.refresh();
					banner.setVisibility(View.GONE);
					vpAdapter.notifyDataSetChanged();
					// Removing pending ticks before sending a new one keeps a single auto-advance
					// chain, so repeated banner responses do not speed up the rotation.
					handler.removeMessages(22);
					handler.sendEmptyMessage(22);
				}
			}
		} else if (result.apiCode == 1055) {
			if (result.statusCode == 1) {
				try {
					// Looks up the TextView stored when the request was sent; a missing entry or a
					// non-numeric text throws and is silently ignored.
					TextView tv = tvHolders.get(messageId);
					int num = Integer.valueOf(tv.getText().toString());
					tv.setText(String.valueOf(num + 1));
					tv.setSelected(true);
					MyToast.show(getActivity(), "收藏成功", Toast.LENGTH_SHORT, Gravity.BOTTOM);
				} catch (Exception e) {}
			} else {
				MyToast.show(getActivity(), result.errorMessage, Toast.LENGTH_SHORT,
						Gravity.BOTTOM);
			}
			// Removed whether the request succeeded or failed, so each request id is used once.
			tvHolders.remove(messageId);
		} else if (result.apiCode == 1054) {
			if (result.statusCode == 1) {
				try {
					TextView tv = tvHolders.get(messageId);
					int num = Integer.valueOf(tv.getText().toString());
					tv.setText(String.valueOf(num + 1));
					tv.setSelected(true);
					MyToast.show(getActivity(), result.errorMessage, Toast.LENGTH_SHORT,
							Gravity.BOTTOM);
				} catch (Exception e) {}
			} else {
				MyToast.show(getActivity(), result.errorMessage, Toast.LENGTH_SHORT,
						Gravity.BOTTOM);
			}
			tvHolders.remove(messageId);
		} else if (result.apiCode == 1066) {
			if (result.statusCode == 1) {
				// Unlike the increment branches, this lookup and parse are not wrapped in try, so
				// a missing entry or non-numeric text throws out of callback.
				TextView tv = tvHolders.get(messageId);
				int num = Integer.valueOf(tv.getText().toString());
				tv.setText(String.valueOf(num - 1));
				tv.setSelected(false);
				MyToast.show(getActivity(), "取消收藏", Toast.LENGTH_SHORT, Gravity.BOTTOM);
			} else {
				MyToast.show(getActivity(), result.errorMessage, Toast.LENGTH_SHORT,
						Gravity.BOTTOM);
			}
			tvHolders.remove(messageId);
		} else if (result.apiCode == 1069) {
			if (result.statusCode == 1) {
				TextView tv = tvHolders.get(messageId);
				int num = Integer.valueOf(tv.getText().toString());
				tv.setText(String.valueOf(num - 1));
				tv.setSelected(false);
				MyToast.show(getActivity(), "取消点赞", Toast.LENGTH_SHORT, Gravity.BOTTOM);
			} else {
				MyToast.show(getActivity(), result.errorMessage, Toast.LENGTH_SHORT,
						Gravity.BOTTOM);
			}
			tvHolders.remove(messageId);
		}
	}

	/**
	 * Supplies one ImageView per banner, built ahead of time by refresh and reused each time the
	 * pager shows that page.
	 */
	private class ViewPagerAdapter extends PagerAdapter {

		private Context context;
		private ArrayList<ImageView> imgs;

		public ViewPagerAdapter(Context context) {
			this.context = context;
			imgs = new ArrayList<ImageView>();
			if (banners != null) {
				refresh();
			}
		}

		/**
		 * Must run whenever banners changes and before the pager is notified, because
		 * instantiateItem indexes imgs by the same positions as banners.
		 */
		public void refresh() {
			imgs.clear();

			for (int i = 0; i < banners.size(); i++) {
				ImageView imageView = new ImageView(context);
				imageView.setLayoutParams(new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				imageView.setScaleType(ScaleType.CENTER_CROP);
				// This local Banner shadows the banner view field inside the loop.
				final Banner banner = banners.get(i);
				final String title = banner.title;
				final String url = banner.url;
				final String img = banner.icon;
				// Tapping the image opens WebActivity with the banner's title, icon and link URL.
				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								WebActivity.class);
						intent.putExtra("TITLE", title);
						intent.putExtra("IMG", img);
						intent.putExtra("URL", url);
						startActivity(intent);
					}
				});
				imgs.add(imageView);
			}
		}

		@Override
		public int getCount() {
			// Reads the banner list directly, so it reports 0 until banners arrive.
			return banners == null ? 0 : banners.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).removeView(imgs.get(position));
			((ViewPager) container).addView(imgs.get(position), 0);
			Banner banner = banners.get(position);
			// Loads the banner's img field into the reused view with the shared display options;
			// the listener callbacks do nothing.
			ImageLoader.getInstance().displayImage(banner.img,
					imgs.get(position), options, new SimpleImageLoadingListener() {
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
			return imgs.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(imgs.get(position));
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes MediaPlayer call onCompletion after an error, which clears the
		// selected play button.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (currentPlayBtn != null) {
			currentPlayBtn.setSelected(false);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Starts playback as soon as the asynchronous preparation begun in
		// setMediaPlayerDataSource finishes.
		mp.start();
	}
}
