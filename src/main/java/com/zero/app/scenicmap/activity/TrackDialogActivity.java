/*
 * Offers to end or delete an in-progress Track passed as "DATA". Delete removes the local record
 * by id and returns RESULT_DEL_TRACK. Ending a track that has points asks the service to create it
 * with its title, the user's uid, an optional cover file and the current time in seconds. On a
 * successful 1041 reply, the track and its points are stored locally under the returned id,
 * UploadTrackService is started with the uid, and RESULT_END_TRACK is returned. A track with no
 * points ends at once without any request.
 */
package com.zero.app.scenicmap.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Track;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.service.UploadTrackService;
import com.zero.app.scenicmap.util.MyToast;

import java.io.File;

public class TrackDialogActivity extends BaseActivity implements
		View.OnClickListener, ServiceAdapter.ServiceAdapterCallback {
	private View endBtn, delBtn;
	private Track track;
	private LoadingDialog dialog;
	/**
	 * Result codes handed back to the caller to tell ending from deleting.
	 */
	public static final int RESULT_END_TRACK = 10, RESULT_DEL_TRACK = 11;
	private ServiceAdapter serviceAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_dialog);
		dialog = new LoadingDialog(this);
		dialog.setCancelable(false);
		track = (Track) getIntent().getSerializableExtra("DATA");
		endBtn = findViewById(R.id.endBtn);
		delBtn = findViewById(R.id.delBtn);
		endBtn.setOnClickListener(this);
		delBtn.setOnClickListener(this);
		// Tapping outside the content closes the screen without setResult, so the caller gets
		// RESULT_CANCELED.
		findViewById(R.id.pop_layout).setOnClickListener(this);
		serviceAdapter = new ServiceAdapter(this, this);
		serviceAdapter.doBindService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		serviceAdapter.doUnbindService();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pop_layout:
			finish();
			break;
		case R.id.endBtn:
			if (track.points.size() > 0) {
				dialog.show();
				// The time is sent in Unix seconds: for example, 1,700,000,000,123 ms becomes
				// 1,700,000,000.
				serviceAdapter
						.createTrack(
								track.title,
								mApp.getToken().user.uid,
								TextUtils.isEmpty(track.cover) ? null
										: new File(track.cover),
								System.currentTimeMillis() / 1000);
			} else {
				setResult(RESULT_END_TRACK);
				finish();
			}
			break;
		case R.id.delBtn:
			// Removes only the local copy by id; no request is sent.
			mApp.getTrackDBHelper().deleteTrack(track.id);
			setResult(RESULT_DEL_TRACK);
			finish();
			break;
		}
	}

	@Override
	public void serviceReady() {
	}

	@Override
	public void callback(int messageId, Result result) {
		if (result.statusCode == -10) {
			MyToast.show(this, getString(R.string.network_error),
					Toast.LENGTH_SHORT, Gravity.BOTTOM);
			dialog.dismiss();
			return;
		}
		// Only the create-track reply, api code 1041, is acted on here.
		if (result.apiCode == 1041) {
			if (result.statusCode == 1) {
				// On success mResult holds the new track id as an Integer, and the local rows are
				// stored under it.
				final int tid = (Integer) result.mResult;
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						// The database writes run off the main thread.
						mApp.getTrackDBHelper().addTrack(tid,
								mApp.getToken().user.uid, track.title);
						mApp.getTrackDBHelper().addTrackPoints(tid,
								track.points);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Runs on the main thread after both writes, so the upload service starts
						// only once the track and its points are stored.
						dialog.dismiss();
						Intent intent = new Intent();
						intent.putExtra("UID", mApp.getToken().user.uid);
						intent.setComponent(new ComponentName(
								TrackDialogActivity.this,
								UploadTrackService.class));
						startService(intent);
						setResult(RESULT_END_TRACK);
						finish();
					}
				}.execute();

			} else {
				// On a failed status only the dialog closes; the screen stays open so End can be
				// tapped again.
				dialog.dismiss();
			}
		}
	}
}
