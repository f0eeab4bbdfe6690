/*
 * Reads a scenic point's text aloud by downloading the speech in audio parts through
 * GoogleTtsLoader and playing the parts in order with one MediaPlayer. startTts shows the loading
 * dialog and starts the download. onPrgress collects each part's file path and begins playback
 * once a third of the parts has arrived. Each part is prepared asynchronously, started in
 * onPrepared, and followed by the next part in onCompletion. The isTtsPlaying and isTtsFinish
 * flags, shared with BaseTtsActivity, decide what the play button does.
 */
package com.zero.app.scenicmap.activity;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.widget.Toast;

import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.SPoint;
import com.zero.app.scenicmap.tts.GoogleTtsLoader;
import com.zero.app.scenicmap.util.MyToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GoogleTtsActivity extends BaseTtsActivity implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, GoogleTtsLoader.OnAudioLoadListener {

	private MediaPlayer mediaPlayer;
	/**
	 * File paths of the parts, in arrival order; currentIdx is the index of the part being played.
	 */
	private ArrayList<String> audioFiles = new ArrayList<String>();
	private int currentIdx = 0;
	/**
	 * Set when the last part received so far has ended; a part that arrives later plays at once.
	 */
	private boolean ranOut = false;

	@Override
	void initTtsEngine() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		// Errors, completions and finished preparations of the player all come back to this
		// activity.
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
	}

	private void startTts(SPoint spoint) {
		mLoadingDialog.show();
		GoogleTtsLoader.loadAudio(mApp.getLang(), spoint.getRtext(), this);
	}

	private void setPlayingState() {
		playBtn.setImageResource(R.drawable.pause_button);
		isTtsPlaying = true;
		isTtsFinish = false;
	}

	@Override
	void pauseTts() {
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

	@Override
	void onPlayButtonClicked() {
		// Three cases: while playing, pause; after finishing, replay or reload; otherwise resume
		// the paused player.
		if (isTtsPlaying) {
			pauseTts();
		} else {
			if (isTtsFinish) {
				if (mCurrent != null) {
					// onCompletion resets currentIdx to 0, so a replay starts from the first
					// stored part. The text is downloaded again only when no part is stored at
					// that index.
					if (audioFiles == null || currentIdx >= audioFiles.size()) {
						startTts(mCurrent);
					} else {
						mediaPlayer.reset();
						setMediaPlayerDataSource(audioFiles.get(currentIdx));
					}
				}
			} else {
				mediaPlayer.start();
				setPlayingState();
			}

			setAutoTtsOn();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		setloadFailState();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Each finished part queues the next one. Parts that arrive during playback are picked up
		// here, and one that arrives after the last has ended is played by onPrgress.
		if (currentIdx < audioFiles.size() - 1) {
			// A player that has already played must be reset before it accepts a new data source.
			mediaPlayer.reset();
			setMediaPlayerDataSource(audioFiles.get(++currentIdx));
		} else {
			isTtsFinish = true;
			isTtsPlaying = false;
			currentIdx = 0;
			ranOut = true;
			playBtn.setImageResource(R.drawable.play_button);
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

	@Override
	public void onPrgress(String idx, String total, String audioFile) {
		try {
			audioFiles.add(audioFile);
			// A non-numeric index or total throws and is caught below, but the part has already
			// been stored.
			int i = Integer.valueOf(idx);
			int all = Integer.valueOf(total);
			// Integer division: with a total of 9, playback starts when part 3 arrives; with a
			// total of 2, it starts at part 0.
			if (i == all / 3) { // start playing once a third of the parts has arrived
				mLoadingDialog.dismiss();
				mSoundPool.play(mSoundId, 1.0f, 1.0f, 3, 0, 1.0f);
				currentIdx = 0;
				setMediaPlayerDataSource(audioFiles.get(currentIdx));
			} else if (ranOut) {
				// Playback ran out of parts before this one arrived: it goes on with this one.
				ranOut = false;
				// This points at the part that was just appended.
				currentIdx = audioFiles.size() - 1;
				mediaPlayer.reset();
				setMediaPlayerDataSource(audioFiles.get(currentIdx));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setMediaPlayerDataSource(String path) {
		try {
			File file = new File(path);
			FileInputStream inputStream = new FileInputStream(file);
			// The player gets the file descriptor rather than the path.
			mediaPlayer.setDataSource(inputStream.getFD());
			inputStream.close();
			// Playback starts in onPrepared once preparation finishes.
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
	public void onLoadFail(int error) {
		mLoadingDialog.dismiss();
		// Resetting lets a later replay set a fresh data source.
		mediaPlayer.reset();
		setloadFailState();
	}

	private void setloadFailState() {
		isTtsPlaying = false;
		// Marking the text finished makes the next play click try again through
		// onPlayButtonClicked.
		isTtsFinish = true;
		playBtn.setImageResource(R.drawable.play_button);
		MyToast.show(getApplicationContext(), getString(R.string.voice_engine_load_fail), Toast.LENGTH_SHORT, Gravity.BOTTOM);
	}

}
