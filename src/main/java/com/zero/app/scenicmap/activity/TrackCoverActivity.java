/*
 * Lets the user set a track's title and pick its cover from the images of its points. It reads the
 * Track from "DATA" and the current cover path from "COVER", then collects every non-empty point
 * image in point order and preselects the one matching the cover. The grid marks the cell at
 * checkedId, and tapping a cell moves the mark. OK returns "TITLE", plus "COVER" when any image
 * exists, with RESULT_OK. Thumbnails are decoded lazily, cached per path and recycled in
 * onDestroy.
 */
package com.zero.app.scenicmap.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Track;
import com.zero.app.scenicmap.bean.TrackPoint;
import com.zero.app.scenicmap.util.BitmapUtils;
import com.zero.app.scenicmap.util.MyToast;

import java.util.ArrayList;

public class TrackCoverActivity extends BaseActivity implements
		View.OnClickListener {
	private GridView gridView;
	private View backBtn;
	private Track track;
	private EditText nameTv;
	private View okBtn;
	private String coverpath;
	private View coverLayout;
	private CoverListAdapter mCoverListAdapter;
	/**
	 * Index into images of the chosen cover; stays 0, the first image, when no path equals the
	 * "COVER" extra.
	 */
	private int checkedId = 0;
	private ArrayList<String> images = new ArrayList<String>();
	/**
	 * Decoded thumbnails keyed by the path's hashCode, filled in getView.
	 */
	private SparseArray<Bitmap> bitmaps=new SparseArray<>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track_cover);
		track = (Track) getIntent().getSerializableExtra("DATA");
		coverpath = getIntent().getStringExtra("COVER");
		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		gridView = (GridView) findViewById(R.id.gridview);
		coverLayout = findViewById(R.id.cover_layout);
		okBtn=findViewById(R.id.okBtn);
		okBtn.setOnClickListener(this);
		nameTv=(EditText) findViewById(R.id.nameTv);
		nameTv.setText(track.title);
		// Example: point images a, empty, b, c with COVER b give images [a, b, c] and checkedId 1.
		for(TrackPoint p:track.points){
			if(!TextUtils.isEmpty(p.image)){
				images.add(p.image);
				if(p.image.equals(coverpath))
					checkedId=images.size()-1;
			}
		}
		gridView.setAdapter(mCoverListAdapter = new CoverListAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				checkedId = position;
				mCoverListAdapter.notifyDataSetChanged();
			}
		});
		// With no images the picker is hidden, and OK then returns only the title.
		if (images.size() == 0) {
			coverLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		images.clear();
		int size=bitmaps.size();
		// Bitmaps are recycled only here, after the grid can no longer draw them.
		for(int i=0;i<size;i++){
			Bitmap bmp=bitmaps.valueAt(i);
			if(bmp!=null&&!bmp.isRecycled())
				bmp.recycle();
		}
		bitmaps.clear();
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		}else if(v==okBtn){
			// An empty title is refused with a toast and the screen stays open.
			if(nameTv.length()==0){
				MyToast.show(this, "请输入足迹标题", Toast.LENGTH_SHORT, Gravity.BOTTOM);
			}else{
				Intent data = new Intent();
				data.putExtra("TITLE", nameTv.getText().toString());
				// Guarded because images.get(checkedId) would throw on an empty list.
				if(images.size()>0)
					data.putExtra("COVER", images.get(checkedId));
				setResult(RESULT_OK,data);
				finish();
			}
		}
	}

	class CoverListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.cover_item,
						parent, false);
			}
			ImageView imageTv = (ImageView) convertView
					.findViewById(R.id.image);
			ImageView stateIv = (ImageView) convertView
					.findViewById(R.id.state);
			String path=images.get(position);
			
			// A path is decoded once and reused. A null decode result is stored too, and reads
			// back like a miss, so the decode is tried again on the next bind.
			Bitmap bmp=bitmaps.get(path.hashCode());
			if(bmp==null){
				bmp=BitmapUtils.decodeSampledBitmapFromFile(path, 480);
				bitmaps.put(path.hashCode(), bmp);
			}
			if(bmp!=null)
				imageTv.setImageBitmap(bmp);
			// Only the checked cell shows the state marker; the others are hidden, since recycled
			// cells may still show it.
			if (checkedId == position) {
				stateIv.setVisibility(View.VISIBLE);
			} else {
				stateIv.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

}
