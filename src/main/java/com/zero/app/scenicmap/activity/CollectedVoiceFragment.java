/*
 * Lists the voices the user has collected, loads them page by page as the list scrolls, plays one
 * at a time, and lets a long press cancel a collection. onCreateView inflates the list and the
 * loading footer, and onActivityCreated then wires the player, the load-more wrapper, the adapter
 * and the long-press handler and binds the service, so the views must exist first. serviceReady
 * fetches the first page, onLoadMore fetches the following ones, and callback appends pages for
 * api 1062 or removes a cancelled voice for api 1066, finding the voice by message id in
 * pendingCancels. Playback state is shared between playing (the voice) and current (the row
 * holder): a play click stops the previous voice and resets its row, prepareAsync leads to
 * onPrepared starting the sound, and onCompletion clears both.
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
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.zero.app.scenicmap.CloudMapsApp;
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

public class CollectedVoiceFragment extends Fragment implements
    ServiceAdapter.ServiceAdapterCallback, MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
{

  /**
   * Grows by whole pages and shrinks on confirmed cancels; adapter positions index straight into
   * it.
   */
  private ArrayList<Voice> voices = new ArrayList<Voice>();
  private ListView listView;
  /**
   * Loading row, attached only while a load-more request is in flight.
   */
  private View footerView;
  /**
   * Turns scrolling into onLoadMore calls; callback calls completeLoadMore after every reply and
   * ignoreLoadMore(true) once a short page arrives.
   */
  private LoadMoreListViewWrapper<ListView> mLoadMoreListViewWrapper;
  private final static int PAGE_SIZE = 15; // 每次加载的数量
  /**
   * Zero-based index of the next page. It advances when a page arrives, so a failed request asks
   * for the same page again: the first request asks for page 0, then each load-more for 1, 2 and
   * so on.
   */
  private int page = 0;
  private SpeakerListAdapter speakerListAdapter;
  /**
   * One player shared by all rows; created in initMediaPlayer and released in onDestroy.
   */
  private MediaPlayer mediaPlayer;
  /**
   * Holder of the row now showing the pause button; reset on completion or when another row starts
   * playing.
   */
  private SpeakerListAdapter.ViewHolder current;
  /**
   * Compared by reference in getView, so a recycled row bound to this voice shows the pause button
   * again.
   */
  private Voice playing;
  private CloudMapsApp mApp;
  private LoadingDialog dialog;
  private ServiceAdapter serviceAdapter;
  /**
   * Maps the message id of a cancel request to the voice it targets, so the reply removes the right
   * entry.
   */
  private SparseArray<Voice> pendingCancels = new SparseArray<Voice>();
  private int id;
  private SparseArray<TextView> tvHolders = new SparseArray<TextView>();

  @Override
  public void onStop()
  {
    super.onStop();
    // Leaving the screen stops any sound that is playing.
    if (mediaPlayer.isPlaying())
    {
      mediaPlayer.stop();
    }
  }

  public static CollectedVoiceFragment newInstanece()
  {
    return new CollectedVoiceFragment();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    mApp = (CloudMapsApp) getActivity().getApplication();
    dialog = new LoadingDialog(getActivity());
    dialog.setCancelable(false);
    // The player must exist before any play button can be pressed.
    initMediaPlayer();
    mLoadMoreListViewWrapper = new LoadMoreListViewWrapper<ListView>(
        new LoadMoreListViewWrapper.LoadMoreListener()
        {
          @Override
          public void onScrollStateChanged(AbsListView view, int scrollState)
          {
          }

          @Override
          public void onScrollDistanceChanged(int distance, int totalScrollY)
          {
          }

          // The wrapper calls this when scrolling nears the end; it shows the footer and asks for
          // page number page with the user's uid.
          @Override
          public void onLoadMore()
          {
            // 开始加载更多
            listView.addFooterView(footerView);
            // The footer added above is removed in callback().
            serviceAdapter.getCollectedVoice(page, PAGE_SIZE, mApp
                .getToken().user.uid);
          }
        });
    // listView was set in onCreateView, which runs before onActivityCreated.
    mLoadMoreListViewWrapper.setDelegateView(listView);
    listView.setSelector(R.drawable.list_selector);
    speakerListAdapter = new SpeakerListAdapter();
    listView.setAdapter(speakerListAdapter);
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
    {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view,
          final int position, long id)
      {
        // Positions past the end of voices belong to the loading footer, so that press is ignored
        // and returns false.
        if (position >= voices.size())
          return false;
        final Voice voice = voices.get(position);
        // Nothing is sent until the user confirms; cancelling the dialog leaves the list as it is.
        new AlertDialog.Builder(getActivity())
            .setMessage("确定要取消收藏该条语音吗?")
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                // The voice is captured at long-press time and stored against the request's
                // message id until the reply arrives.
                int messageId = serviceAdapter.cancelCollectVoice(
                    String.valueOf(voice.voiceId),
                    mApp.getToken().user.uid);
                pendingCancels.put(messageId, voice);
              }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
              }
            }).create().show();
        // Returning true consumes the long press.
        return true;
      }
    });
    // Bound last, so every listener and the adapter are ready before serviceReady can arrive.
    serviceAdapter = new ServiceAdapter(getActivity(), this);
    serviceAdapter.doBindService();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.collected_voice_fragment, container,
        false);
    listView = (ListView) view.findViewById(R.id.list);
    listView.setEmptyView(view.findViewById(R.id.empty));
    // Inflated once with no parent and kept for the fragment's life, since it is added and removed
    // again on each load-more.
    footerView = inflater.inflate(R.layout.item_loading_footer, null, false);
    return view;
  }

  public class SpeakerListAdapter extends BaseAdapter
  {
    /**
     * Round avatars with a 2-pixel border value, the same placeholder for loading, failure and an
     * empty URI, and caching in memory and on disk.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
        .showImageOnFail(R.drawable.tou2).showImageForEmptyUri(R.drawable.tou2)
        .showImageOnFail(R.drawable.tou2).showImageOnLoading(R.drawable.tou2)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true)
        .cacheOnDisk(true).displayer(new CircleBitmapDisplayer(2))
        .considerExifParams(true).build();

    @Override
    public int getCount()
    {
      return voices.size();
    }

    @Override
    public Object getItem(int position)
    {
      // Rows are read from voices by position, never through getItem.
      return null;
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
      ViewHolder holder = null;
      // Views are inflated and looked up once; recycled rows reuse the holder kept in their tag.
      if (convertView == null)
      {
        holder = new ViewHolder();
        convertView = getActivity().getLayoutInflater().inflate(
            R.layout.sc_speaker_item, parent, false);
        convertView.setTag(holder);
        holder.collectTv = (TextView) convertView
            .findViewById(R.id.collect_count);
        holder.likeTv = (TextView) convertView.findViewById(R.id.like_count);
        holder.seqTv = (TextView) convertView.findViewById(R.id.seqTv);
        holder.nameTv = (TextView) convertView.findViewById(R.id.username);
        holder.fnameTv = (TextView) convertView.findViewById(R.id.fname);
        holder.sexIv = (ImageView) convertView.findViewById(R.id.sex);
        holder.headIv = (ImageView) convertView.findViewById(R.id.head);
        holder.playBtn = (ImageView) convertView.findViewById(R.id.voice_play);
        holder.pauseBtn = (ImageView) convertView
            .findViewById(R.id.voice_pause);
      }
      else
      {
        holder = (ViewHolder) convertView.getTag();
      }
      final Voice voice = voices.get(position);
      holder.nameTv.setText(voice.speaker.nickname);
      // Rows without a facility name hide that field instead of showing blank text.
      if (!TextUtils.isEmpty(voice.facilityName))
      {
        holder.fnameTv.setText(voice.facilityName);
        holder.fnameTv.setVisibility(View.VISIBLE);
      }
      else
        holder.fnameTv.setVisibility(View.GONE);
      holder.collectTv.setText(String.valueOf(voice.collection));
      holder.likeTv.setText(String.valueOf(voice.likeCount));
      // A recycled row bound to the playing voice shows pause and becomes current again; every
      // other row is reset, which clears a pause icon left over from the voice it showed before.
      if (voice == playing)
      {
        holder.playBtn.setVisibility(View.GONE);
        holder.pauseBtn.setVisibility(View.VISIBLE);
        current = holder;
      }
      else
        holder.reset();
      // Numbers are one-based: position 0 shows "1.".
      holder.seqTv.setText(String.valueOf(position + 1) + ".");
      // Sex 1 shows the male icon, 2 the female icon, and any other value the unknown icon.
      if (voice.speaker.sex == 1)
        holder.sexIv.setImageResource(R.drawable.ic_male);
      else if (voice.speaker.sex == 2)
        holder.sexIv.setImageResource(R.drawable.ic_female);
      else
        holder.sexIv.setImageResource(R.drawable.ic_unknown);
      // An empty head URL skips the image load.
      if (!TextUtils.isEmpty(voice.speaker.head))
      {
        ImageLoader.getInstance().displayImage(voice.speaker.head,
            holder.headIv, options, new SimpleImageLoadingListener()
            {
              @Override
              public void onLoadingStarted(String imageUri, View view)
              {
              }

              @Override
              public void onLoadingFailed(String imageUri, View view,
                  FailReason failReason)
              {

              }

              @Override
              public void onLoadingComplete(String imageUri, View view,
                  Bitmap loadedImage)
              {

              }
            });
      }
      // Tapping the avatar opens the speaker's profile with the speaker object under "DATA".
      holder.headIv.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          Intent intent = new Intent(getActivity(), UserActivity.class);
          intent.putExtra("DATA", voice.speaker);
          startActivity(intent);
        }
      });
      // The listeners below capture this final copy so they act on this row's holder.
      final ViewHolder holder1 = holder;
      holder.playBtn.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // Only one row plays at a time: the earlier row goes back to its play icon and its sound
          // is stopped before the new one starts.
          if (current != null)
          {
            current.reset();
            mediaPlayer.stop();
          }
          holder1.playBtn.setVisibility(View.GONE);
          holder1.pauseBtn.setVisibility(View.VISIBLE);
          current = holder1;
          playing = voice;
          // This only prepares the audio; playback begins in onPrepared.
          setMediaPlayerDataSource(voice.url);
        }
      });
      holder.pauseBtn.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // Pause is a full stop, so pressing play again resets the player and restarts the voice
          // from the beginning.
          mediaPlayer.stop();
          playing = null;
          holder1.playBtn.setVisibility(View.VISIBLE);
          holder1.pauseBtn.setVisibility(View.GONE);
        }
      });
      return convertView;
    }

    public class ViewHolder
    {
      public TextView seqTv;
      public TextView fnameTv;
      public TextView nameTv;
      public ImageView sexIv;
      public ImageView headIv;
      public ImageView playBtn;
      public ImageView pauseBtn;
      public TextView collectTv;
      public TextView likeTv;

      /**
       * Returns the row to its idle state, with play shown and pause hidden.
       */
      public void reset()
      {
        playBtn.setVisibility(View.VISIBLE);
        pauseBtn.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    serviceAdapter.doUnbindService();
    // Released and set to null so the native player is freed with the fragment.
    if (mediaPlayer != null)
    {
      mediaPlayer.release();
      mediaPlayer = null;
    }
    tvHolders.clear();
  }

  /**
   * 初始化播放器
   */
  void initMediaPlayer()
  {
    // This fragment handles the player's error, completion and prepared events.
    mediaPlayer = new MediaPlayer();
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    mediaPlayer.setOnErrorListener(this);
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnPreparedListener(this);
  }

  private void setMediaPlayerDataSource(String url)
  {
    // 设置播放文件
    try
    {
      // Reset first, so a new source can be set even while the previous voice is playing or
      // preparing.
      mediaPlayer.reset();
      // Remote URLs are percent-encoded apart from structural characters, so a space in the path
      // becomes %20 while ':', '/', '?', '&' and '=' stay as they are; anything else is treated as
      // a local file path.
      if (url.contains("http://") || url.contains("https://"))
      {
        // encode only characters that are not part of the URL structure
        mediaPlayer.setDataSource(getActivity(),
            Uri.parse(Uri.encode(url, ":/?&=#%@+")));
      }
      else
      {
        File pathFile = new File(url);
        FileInputStream fis = new FileInputStream(pathFile);
        // The player reads through the file descriptor, and the stream is closed right after the
        // source is set.
        mediaPlayer.setDataSource(fis.getFD());
        fis.close();
      }
      // Returns at once; onPrepared starts playback when the player is ready.
      mediaPlayer.prepareAsync();
    }
    catch (IllegalArgumentException e)
    {
      // These failures are only logged, so the row keeps its pause icon.
      e.printStackTrace();
    }
    catch (SecurityException e)
    {
      e.printStackTrace();
    }
    catch (IllegalStateException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      // An unreadable file resets the row through onCompletion, as if playback had ended.
      onCompletion(mediaPlayer);
    }
  }

  @Override
  public void serviceReady()
  {
    // Only the first page is requested here, and only while the list is empty.
    if (voices.size() == 0)
    {
      dialog.show();
      serviceAdapter.getCollectedVoice(page, PAGE_SIZE, mApp
          .getToken().user.uid);
    }
  }

  @Override
  public void callback(int messageId, Result result)
  {
    // Every reply, including cancel replies, closes the dialog, re-arms load-more and removes the
    // footer.
    dialog.dismiss();
    mLoadMoreListViewWrapper.completeLoadMore();
    listView.removeFooterView(footerView);
    // Status -10 shows the network toast; any other status goes through the api switch, where only
    // status 1 changes the list.
    if (result.statusCode == -10)
    {
      MyToast.show(getActivity(), getString(R.string.network_error),
          Toast.LENGTH_SHORT, Gravity.BOTTOM);
    }
    else
    {
      switch (result.apiCode)
      {
        case 1062:
          if (result.statusCode == 1)
          {
            ArrayList<Voice> array = (ArrayList<Voice>) result.mResult;
            if (array != null)
            {
              // page moves on only when a list arrives: after page 0 it becomes 1.
              page++;
              voices.addAll(array);
              // With PAGE_SIZE 15, a reply of 9 voices stops further loads; a full 15 allows one
              // more request.
              if (array.size() < PAGE_SIZE)
              {
                mLoadMoreListViewWrapper.ignoreLoadMore(true);
              }
              speakerListAdapter.notifyDataSetChanged();
            }
          }
          break;
        case 1066:
          if (result.statusCode == 1)
          {
            // Removes the voice recorded for this message id by the long-press handler.
            voices.remove(pendingCancels.get(messageId));
            speakerListAdapter.notifyDataSetChanged();
          }
          // The pending entry is dropped whether the cancel succeeded or failed.
          pendingCancels.remove(messageId);
          break;
      }
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp)
  {
    // Also reached from the IOException path in setMediaPlayerDataSource, so a failed load resets
    // the row as well.
    playing = null;
    if (current != null)
    {
      current.reset();
      current = null;
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    // Returning false lets the player go on to call onCompletion, which resets the playing row.
    return false;
  }

  @Override
  public void onPrepared(MediaPlayer mp)
  {
    // Runs after prepareAsync finishes; this is where the sound actually starts.
    mp.start();
  }

}
