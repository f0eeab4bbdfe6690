/*
 * Plays back a track's points on a Baidu map one at a time. The Track comes from "DATA" and the
 * starting point from "INDEX". An overlay draws all points. Overlay taps and the previous and next
 * buttons set index and call showPointLayout, which moves a popup onto the point, shows its image
 * and centres the map. Stepping skips points whose lat is 0.0 or whose lng is NaN, and wraps at
 * both ends. Tapping the popup returns the current index with RESULT_OK.
 */
package com.zero.app.scenicmap.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.baidu.mapapi.map.MKMapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.Constants;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bd.TrackPointOverlay;
import com.zero.app.scenicmap.bean.Track;
import com.zero.app.scenicmap.bean.TrackPoint;
import com.zero.app.scenicmap.util.BitmapUtils;
import com.zero.app.scenicmap.util.LatLonUtil;
import com.zero.app.scenicmap.util.OSUtil;
import com.zero.app.scenicmap.widget.CircleBitmapDisplayer;

public class TrackPlayActivity extends BaseActivity implements View.OnClickListener {
	private MapView mMapView;
	private View backBtn, shareBtn, previousBtn, nextBtn;
	private Track track;// 轨迹
	/**
	 * Position of the point shown in the popup; set from the intent, overlay taps and stepping,
	 * and returned when the popup is tapped.
	 */
	private int index=0;
	/**
	 * options loads point images with a placeholder for loading, empty and failed loads;
	 * headOptions draws the author head through CircleBitmapDisplayer.
	 */
	private DisplayImageOptions options,headOptions;
	private TrackPointOverlay mTrackPointOverlay;
	private View popupView;
	private ImageView popheadIv;
	private ImageView popImgIv;
	private View popImglayout;
	/**
	 * Local point images decoded once, keyed by path hashCode, recycled in onDestroy.
	 */
	private SparseArray<Bitmap> bitmaps=new SparseArray<>();
	@Override
	protected void onDestroy() {
		super.onDestroy();
		int size=bitmaps.size();
		for(int i=0;i<size;i++){
			Bitmap bmp=bitmaps.valueAt(i);
			if(bmp!=null&&!bmp.isRecycled())
				bmp.recycle();
		}
		bitmaps.clear();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track_play);
		track = (Track) getIntent().getSerializableExtra("DATA");
		index=getIntent().getIntExtra("INDEX", 0);
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.showImageForEmptyUri(R.drawable.loading3)
				.showImageOnFail(R.drawable.loading3)
				.showImageOnLoading(R.drawable.loading3)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).build();
		headOptions = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.displayer(new CircleBitmapDisplayer())
		.cacheInMemory(true).cacheOnDisk(true)
		.considerExifParams(true).build();
		mMapView = (MapView) findViewById(R.id.bmapView);
		// 显示popupview
		popupView = getLayoutInflater().inflate(R.layout.pop_layout, null, false);
		popImglayout = popupView.findViewById(R.id.pop_img_layout);
		popImgIv=(ImageView) popupView.findViewById(R.id.pop_img);
		popheadIv=(ImageView) popupView.findViewById(R.id.pop_head);
		// The popup is attached to the map with no point yet, aligned so that its bottom centre
		// sits on the point.
		mMapView.addView(popupView, new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, null,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		// Stays hidden until showPointLayout gives it a point.
		popupView.setVisibility(View.GONE);
		popupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data=new Intent();
				data.putExtra("INDEX", index);
				setResult(RESULT_OK,data);
				finish();
			}
		});
		backBtn = findViewById(R.id.back_button);
		shareBtn = findViewById(R.id.zu_share);
		previousBtn = findViewById(R.id.last_button);
		nextBtn = findViewById(R.id.next_button);

		backBtn.setOnClickListener(this);
		shareBtn.setOnClickListener(this);
		previousBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		mTrackPointOverlay = new TrackPointOverlay(this, mMapView) {
			@Override
			public boolean onTap(int position) {
				// index is set before showing so a later popup tap returns this point.
				index=position;
				showPointLayout(position);
				return true;
			}
		};
		mTrackPointOverlay.addTrackPoints(track.points, true);
		mMapView.getOverlays().add(mTrackPointOverlay);
		mMapView.getController().enableClick(true);
		mMapView.setBuiltInZoomControls(false);
		mMapView.showScaleControl(true);
		mMapView.getController().setRotationGesturesEnabled(false);
		mMapView.getController().setCompassMargin(OSUtil.dip2px(this, 30),
				OSUtil.dip2px(this, 80));
		MKMapStatus status = new MKMapStatus();
		status.zoom = 18.0f;
		// With no points the map centres on the last known location, or on the Constants defaults
		// if none, and the stepping bar is hidden.
		if (track.points.size()==0) {
			if (mApp.getLastLocation() != null)
				status.targetGeo = LatLonUtil.fromLatLngToGeoPoint(mApp
						.getLastLocation().getLatitude(), mApp
						.getLastLocation().getLongitude());
			else
				status.targetGeo = LatLonUtil.fromLatLngToGeoPoint(
						Constants.GL_LAT, Constants.GL_LNG);
			findViewById(R.id.controlbar).setVisibility(View.GONE);
		}else{
			showPointLayout(index);
		}
		mMapView.getController().setMapStatusWithAnimation(status);
		// The head is loaded once, since every point shares the track's author; with no head url a
		// default image is used.
		if (!TextUtils.isEmpty(track.authorHead))
			ImageLoader
					.getInstance()
					.displayImage(track.authorHead, popheadIv,headOptions,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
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
		else
			popheadIv.setImageResource(R.drawable.tou2);
		mMapView.refresh();
	}

	@Override
	public void onClick(View v) {

		if (v == backBtn) {
			finish();
		} else if (v == shareBtn) {
			doShare();
		} else if (v == previousBtn) {
			doPrevious();
		} else if (v == nextBtn) {
			doNext();
		}
	}

	private void doNext() {
		int size=track.points.size();
		// With a single point, or none with a location, there is nothing to step to.
		if(size==1||!hasLocatedPoint())
			return;
		index++;
		// Example: 4 points with index 3 wrap to 0. If point 0 has lat 0.0, the recursive call
		// moves on to 1.
		if(index>size-1)
			index=0;
		TrackPoint p=track.points.get(index);
		if(p.lat == 0.0 || Double.isNaN(p.lng))
			doNext();
		else
			showPointLayout(index);
	}

	/** Whether any point has a location to step to. */
	private boolean hasLocatedPoint() {
		for(TrackPoint t:track.points)
			if(!(t.lat == 0.0 || Double.isNaN(t.lng)))
				return true;
		return false;
	}

	private void doPrevious() {
		int size=track.points.size();
		if(size==1||!hasLocatedPoint())
			return;
		index--;
		// Example: 5 points with index 0 wrap to 4, and unlocated points are skipped the same way
		// as in doNext.
		if(index<0)
			index=size-1;
		TrackPoint p=track.points.get(index);
		if(p.lat == 0.0 || Double.isNaN(p.lng))
			doPrevious();
		else
			showPointLayout(index);
	}

	private void doShare() {
	
	}

	/**
	 * Moves the popup by setting the point in its layout params. The index must be in range for
	 * track.points.
	 */
	public void showPointLayout(int index) {
		TrackPoint p = track.points.get(index);
		GeoPoint point = LatLonUtil.fromLatLngToGeoPoint(p.lat, p.lng);
		// 更新地图图层
		MapView.LayoutParams geoLP = (MapView.LayoutParams) popupView.getLayoutParams();
		geoLP.point = point;
		mMapView.updateViewLayout(popupView, geoLP);
		// 更新图片
		if(!TextUtils.isEmpty(p.image)){
			// A path containing an http or https scheme is loaded through ImageLoader; any other
			// path is read as a local file.
			if(p.image.contains("http://")||p.image.contains("https://")){
				popImglayout.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(
						p.image, 
						popImgIv, options,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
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
			}else{
				popImglayout.setVisibility(View.VISIBLE);
				// Local files are decoded once; a null result is retried on the next show, as a
				// stored null reads back like a miss.
				Bitmap bmp=bitmaps.get(p.image.hashCode());
				if(bmp==null){
					bmp=BitmapUtils.decodeSampledBitmapFromFile(p.image,480);
					bitmaps.put(p.image.hashCode(), bmp);
				}
				if(bmp!=null)
					popImgIv.setImageBitmap(bmp);
			}
		}else
			popImglayout.setVisibility(View.GONE);
		// 显示
		popupView.setVisibility(View.VISIBLE);
		// Centring on the point keeps the popup on screen after stepping.
		mMapView.getController().setCenter(point);
		mMapView.invalidate();
	}

}
