/*
 * Lists one user's recorded voices in an expandable list, grouped by scenery, and plays a voice's
 * audio in place. Pages of ten are loaded from a bound service. Requests go out through
 * ServiceAdapter, and every reply comes back through callback, which tells replies apart by
 * apiCode and finds delete requests by the id kept in positions. Setup runs in order: onCreate
 * reads uid, onCreateView inflates the list and footer, onActivityCreated wires paging, adapter,
 * service and player, and serviceReady then asks for the first page. All rows share one
 * MediaPlayer, and playGroupPostion, playChildPosition and current mark the playing row so that
 * recycled rows show the right state.
 */
package com.zero.app.scenicmap.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zero.app.scenicmap.CloudMapsApp;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.bean.SceneryVoice;
import com.zero.app.scenicmap.bean.Voice;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.widget.LoadMoreListViewWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class UserVoiceListFragment extends Fragment implements
		ServiceAdapter.ServiceAdapterCallback, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	private static final String ARG_UID = "uid";

	/**
	 * Whose voices are listed. It is read from the arguments in onCreate and sent with every page
	 * request, and it is compared with the signed-in user's uid before long-click delete is
	 * offered.
	 */
	private String uid;
	private ExpandableListView listView;

	/**
	 * Pages are appended here. Group and child indices in playGroupPostion and playChildPosition
	 * point into this list.
	 */
	private ArrayList<SceneryVoice> voices = new ArrayList<SceneryVoice>();
	/**
	 * Number of the next page to request. serviceReady resets it to 0, and every page that arrives
	 * increments it.
	 */
	private int page;
	private static final int PAGE_SIZE = 10;

	private ServiceAdapter serviceAdapter;
	/**
	 * Loading row shown while a page request is in flight; it is added before a request and
	 * removed in callback.
	 */
	private View footerView;
	private LoadMoreListViewWrapper<ExpandableListView> mLoadMoreListViewWrapper;
	private LoadingDialog dialog;
	private VoiceListAdapter voiceListAdapter;
	private DisplayImageOptions options;
	// request id of a pending delete -> the voice being deleted and its group
	private SparseArray<Position> positions = new SparseArray<UserVoiceListFragment.Position>();

	/**
	 * Group and child index of the voice that is playing, or -1 for both when none is;
	 * getChildView compares them with each row it binds.
	 */
	private int playGroupPostion = -1;
	private int playChildPosition = -1;
	/**
	 * Play button currently selected for the playing voice; it is deselected when playback ends or
	 * another voice starts.
	 */
	private View current;
	private MediaPlayer mediaPlayer;
	private CloudMapsApp mApp;
	/**
	 * TextViews keyed by request id, whose number callback raises by one when a 1054 reply
	 * succeeds.
	 */
	private SparseArray<TextView> tvHolders = new SparseArray<TextView>();

	@Override
	public void onStop() {
		super.onStop();
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}

	/**
	 * uid travels in the arguments Bundle, so onCreate can read it back even after the fragment is
	 * recreated.
	 */
	public static UserVoiceListFragment newInstance(String uid) {
		UserVoiceListFragment fragment = new UserVoiceListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_UID, uid);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mApp = (CloudMapsApp) getActivity().getApplication();

		dialog = new LoadingDialog(getActivity());
		dialog.setCancelable(false);

		mLoadMoreListViewWrapper = new LoadMoreListViewWrapper<ExpandableListView>(
				new LoadMoreListViewWrapper.LoadMoreListener() {

					@Override
					public void onScrollStateChanged(
							AbsListView listView, int state) {

					}

					@Override
					public void onLoadMore() {
						// Shows the loading row and asks for the next page; page already points
						// past the last page received, e.g. 1 after the first reply.
						listView.addFooterView(footerView);
						serviceAdapter.getUserVoice(page, PAGE_SIZE, uid);
					}

					@Override
					public void onScrollDistanceChanged(int distance, int totalDistance) {

					}
				});
		mLoadMoreListViewWrapper.setDelegateView(listView);

		// The footer is added before setAdapter because older ListView versions reject a footer
		// added after an adapter is set; callback removes it when the first reply arrives.
		listView.addFooterView(footerView);

		listView.setAdapter(voiceListAdapter = new VoiceListAdapter());

		serviceAdapter = new ServiceAdapter(getActivity(), this);
		// The first request is not sent here but from serviceReady, once the service reports it is
		// connected.
		serviceAdapter.doBindService();

		initMediaPlayer();
	}

	/**
	 * Registers this fragment for prepared, completion and error events, so onPrepared starts
	 * playback and onCompletion resets the playing row.
	 */
	void initMediaPlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
	}

	/**
	 * Resets the player so it takes a new source from any state, then prepares asynchronously.
	 * onPrepared starts playback. Exceptions are only printed, so playback simply does not start; a
	 * source that cannot be opened also puts the playing row back to stopped.
	 */
	private void setMediaPlayerDataSource(String path) {
		System.out.println("current audio file:" + path);
		try {
			mediaPlayer.reset();
			// Remote paths become a URI; Uri.encode escapes every character outside the listed
			// set, e.g. a space becomes %20, while scheme, slashes, query marks and existing
			// percent escapes stay as they are.
			if (path.contains("http://") || path.contains("https://")) {
				mediaPlayer.setDataSource(getActivity(),
						Uri.parse(Uri.encode(path, ":/?#[]@!$&'()*+,;=%")));
			} else {
				File file = new File(path);
				FileInputStream fileInputStream = new FileInputStream(file);
				// Local files are passed as a descriptor; closing the stream right after
				// setDataSource is allowed because the player keeps its own reference to the file.
				mediaPlayer.setDataSource(fileInputStream.getFD());
				fileInputStream.close();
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		serviceAdapter.doUnbindService();

		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			uid = getArguments().getString(ARG_UID);
		}
		// One option set for every group image: the same placeholder shows while loading, on
		// failure and for an empty URI, and images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.loading3)
				.showImageForEmptyUri(R.drawable.loading3)
				.showImageOnLoading(R.drawable.loading3)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_user_voice_list,
				container, false);
		listView = (ExpandableListView) root.findViewById(R.id.list);
		footerView = inflater.inflate(R.layout.item_loading_footer, null,
				false);
		listView.setEmptyView(root.findViewById(R.id.empty));
		return root;
	}

	@Override
	public void serviceReady() {
		// Runs only while nothing is loaded, so a later serviceReady after data has arrived
		// neither reloads nor resets paging.
		if (voices.size() == 0) {
			dialog.show();
			page = 0;
			serviceAdapter.getUserVoice(page, PAGE_SIZE, uid);
		}
	}

	@Override
	public void callback(int id, Result result) {
		// Every reply, of any kind, ends the loading state: the dialog, the load-more flag and the
		// footer row.
		dialog.dismiss();
		mLoadMoreListViewWrapper.completeLoadMore();
		listView.removeFooterView(footerView);
		// A statusCode of -10 is treated as a network failure whatever the request was.
		if (result.statusCode == -10) {
			MyToast.show(getActivity(), getString(R.string.network_error),
					Toast.LENGTH_SHORT, Gravity.BOTTOM);
		} else {
			// apiCode 1053 carries one page of groups. page advances only when the list is not
			// null, so a null list leaves the same page to be requested again.
			if (result.apiCode == 1053) {
				if (result.statusCode == 1) {
					@SuppressWarnings("unchecked")
					ArrayList<SceneryVoice> voices_tmp = (ArrayList<SceneryVoice>) result.mResult;
					if (voices_tmp != null) {
						page++;
						voices.addAll(voices_tmp);
						voiceListAdapter.notifyDataSetChanged();
					}
				}
			} else if (result.apiCode == 1067) {
				if (result.statusCode == 1) {
					// Voice and group recorded when this delete was requested. A group left with
					// no voices is removed too.
					Position position = positions.get(id);
					if (position != null) {
						position.group.voices.remove(position.voice);
						if (position.group.voices.size() == 0) {
							voices.remove(position.group);
						}
						voiceListAdapter.notifyDataSetChanged();
					}
				}
				// The entry is dropped whether or not the delete succeeded, so positions keeps
				// only deletes still waiting for a reply.
				positions.remove(id);
			} else if (result.apiCode == 1054) {
				if (result.statusCode == 1) {
					// Any exception here, such as text that is not an integer or no TextView
					// stored for this id, is caught, and the shown count stays unchanged.
					try {
						TextView tv = tvHolders.get(id);
						int likeCount = Integer.valueOf(tv.getText().toString());
						++likeCount;
						tv.setText(String.valueOf(likeCount));
						tvHolders.remove(id);
						// The host's voice count is raised only when the host is a UserActivity.
						if(getActivity() instanceof UserActivity){
							((UserActivity)getActivity()).vociceCountPP();
						}
					} catch (Exception e) {
						
					}
				} else {
					// Failed 1054 replies show the server's error message.
					MyToast.show(getActivity(), result.errorMessage,
							Toast.LENGTH_SHORT, Gravity.BOTTOM);
				}
			}
		}
	}

	/**
	 * Group and voice of a row, kept until its delete reply arrives.
	 */
	class Position {
		public SceneryVoice group;
		public Voice voice;
	}

	/**
	 * Each SceneryVoice in voices is a group, and its voices list holds the group's children. Ids
	 * are plain positions and hasStableIds is false, since deletes shift positions.
	 */
	public class VoiceListAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return voices.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return voices.get(groupPosition).voices.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return voices.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return voices.get(groupPosition).voices.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			// Child views are looked up once per inflated row and reused through the view's tag.
			if (convertView == null) {
				holder = new GroupViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.user_voice_group_item, parent, false);
				holder.imageIv = (ImageView) convertView
						.findViewById(R.id.image);
				holder.indicatorBtn = (ImageView) convertView
						.findViewById(R.id.indicatorBtn);
				holder.nameTv = (TextView) convertView.findViewById(R.id.name);
				holder.addressTv = (TextView) convertView
						.findViewById(R.id.address);
				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder) convertView.getTag();
			}

			final SceneryVoice sceneryVoice = voices.get(groupPosition);

			holder.nameTv.setText(sceneryVoice.scName);
			holder.addressTv.setText(sceneryVoice.address);
			ImageLoader.getInstance().displayImage(sceneryVoice.img,
					holder.imageIv, options, new SimpleImageLoadingListener() {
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
			// Tapping the image opens ViewSceneryActivity with a Scenery that holds only this
			// group's id and name.
			holder.imageIv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							ViewSceneryActivity.class);
					Scenery scenery = new Scenery();
					scenery.setId(sceneryVoice.scId);
					scenery.setName(sceneryVoice.scName);
					intent.putExtra("DATA", scenery);
					startActivity(intent);
				}
			});

			// The arrow follows the expanded state passed in by the list.
			if (isExpanded) {
				holder.indicatorBtn.setImageResource(R.drawable.up23);
			} else {
				holder.indicatorBtn.setImageResource(R.drawable.down23);
			}

			return convertView;
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			ChildViewHolder holder;
			if (convertView == null) {
				holder = new ChildViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.user_voice_child_item, parent, false);
				holder.playBtn = (ImageView) convertView
						.findViewById(R.id.playBtn);
				holder.nameTv = (TextView) convertView.findViewById(R.id.name);
				holder.timeTv = (TextView) convertView.findViewById(R.id.time);
				holder.likeTv = (TextView) convertView
						.findViewById(R.id.like_count);
				holder.collectTv = (TextView) convertView
						.findViewById(R.id.collect_count);
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder) convertView.getTag();
			}

			final SceneryVoice sceneryVoice = voices.get(groupPosition);
			final Voice facilityVoice = sceneryVoice.voices.get(childPosition);

			holder.nameTv.setText(facilityVoice.facilityName);
			
			// Listeners are set again on every bind so that a recycled row acts on the voice it
			// now shows.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							PkVoiceActivity.class);
					intent.putExtra("ID", String.valueOf(facilityVoice.voiceId));
					startActivity(intent);
				}
			});
			
			// only the owner of the list may delete voices
			if(mApp.getToken() != null){
				if(uid.equals(mApp.getToken().user.uid)){
			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
						public boolean onLongClick(View v) {
							new AlertDialog.Builder(getActivity())
									.setMessage("确定要删除该条语音吗?")
									.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Stores this group and voice under the id that
													// deleteVoice returns; callback uses it to remove
													// just that voice once the server confirms.
													Position position = new Position();
													position.group = sceneryVoice;
													position.voice = facilityVoice;

													int id = serviceAdapter
															.deleteVoice(
																	String.valueOf(facilityVoice.voiceId),
																	mApp.getToken().user.uid);
													positions.put(id, position);
												}
											})
									.setNegativeButton(R.string.cancel,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).create().show();
							return true;
						}
					});
				}
			}

			// Length is in seconds and shown as minutes and seconds, with minutes left out when
			// zero: 75 gives min 1 and sec 15, so 1分15秒, while 42 gives 42秒.
			if (facilityVoice.voiceLength == 0) {
				holder.timeTv.setText("0秒");
			} else {
				int min = facilityVoice.voiceLength / 60;
				int sec = facilityVoice.voiceLength % 60;
				holder.timeTv.setText(((min == 0 ? "" : min + "分") + sec + "秒"));
			}
			holder.likeTv.setText("点赞：" + facilityVoice.likeCount);
			holder.collectTv.setText("收藏：" + facilityVoice.collection);

			final ChildViewHolder childHolder = holder;
			holder.playBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A selected button means this row is playing, so a tap stops the player and
					// clears the playing position.
					if (childHolder.playBtn.isSelected()) {
						mediaPlayer.stop();
						playGroupPostion = -1;
						playChildPosition = -1;
						childHolder.playBtn.setSelected(false);
					} else {
						// Starting another voice first deselects the previous button. E.g. with
						// group 0 child 1 playing, a tap on group 2 child 0 deselects the old
						// button, stores 2 and 0, and loads the new URL, whose reset stops the old
						// audio.
						if (current != null) {
							playGroupPostion = -1;
							playChildPosition = -1;
							current.setSelected(false);
						}
						current = v;
						playGroupPostion = groupPosition;
						playChildPosition = childPosition;
						childHolder.playBtn.setSelected(true);
						setMediaPlayerDataSource(facilityVoice.url);
					}
				}
			});
			// Rows are recycled, so the selected state is rebuilt from the stored position, and
			// current is pointed at this button so that onCompletion deselects the one now on
			// screen.
			if (playGroupPostion == groupPosition
					&& playChildPosition == childPosition) {
				holder.playBtn.setSelected(true);
				current = holder.playBtn;
			} else {
				holder.playBtn.setSelected(false);
			}

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		public class GroupViewHolder {
			public TextView addressTv;
			public TextView nameTv;
			public ImageView indicatorBtn;
			public ImageView imageIv;
		}

		public class ChildViewHolder {
			public TextView nameTv;
			public TextView timeTv;
			public TextView likeTv;
			public TextView collectTv;
			public ImageView playBtn;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Reached at the normal end of playback, after onError returns false, and from
		// setMediaPlayerDataSource when a file cannot be opened; each case clears the playing
		// position and the button.
		if (current != null) {
			playGroupPostion = -1;
			playChildPosition = -1;
			current.setSelected(false);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes MediaPlayer call onCompletion, which puts the row back to stopped.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Called once prepareAsync has finished, so playback starts only on a prepared source.
		mp.start();
	}
}
