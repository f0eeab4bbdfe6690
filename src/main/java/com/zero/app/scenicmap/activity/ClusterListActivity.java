/*
 * Lists the facilities passed in the launching intent's "DATA" extra, showing each one's first
 * thumbnail and its name. Tapping a row opens a speech activity for that facility:
 * IflytekTtsActivity when the app language is "zh", and GoogleTtsActivity otherwise. The list is
 * read once in onCreate and never changes, so the adapter is never told to refresh.
 */
package com.zero.app.scenicmap.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Facility;
import com.zero.app.scenicmap.bean.SPoint;

import java.util.ArrayList;

public class ClusterListActivity extends BaseActivity {
	private View backBtn;
	private ListView listView;
	private MyListAdapter mMyListAdapter;
	private ArrayList<Facility> facilities;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cluster_list);
		// Unchecked cast of the serialized extra. If the extra is missing, facilities stays null,
		// and getCount then reports an empty list.
		facilities = (ArrayList<Facility>) getIntent().getSerializableExtra("DATA");
		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.list);
		mMyListAdapter = new MyListAdapter();
		listView.setAdapter(mMyListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {

				Intent intent = new Intent();
				// The tapped facility is forwarded under the same "DATA" key the next activity
				// reads.
				intent.putExtra("DATA", facilities.get(position));
				// The literal comes first, so a null language falls through to GoogleTtsActivity
				// instead of failing.
				if ("zh".equals(mApp.getLang())) {
					intent.setClass(ClusterListActivity.this,
							IflytekTtsActivity.class);
				} else {
					intent.setClass(ClusterListActivity.this,
							GoogleTtsActivity.class);
				}
				startActivity(intent);
			}
		});
	}

	class MyListAdapter extends BaseAdapter {
		private DisplayImageOptions options;

		public MyListAdapter() {
			// The options are built once per adapter and shared by every row. loading3 serves as
			// the loading, failure and empty-URI image, with in-sample scaling, memory and disk
			// caching, and corners of radius 15.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.loading3)
					.showImageOnFail(R.drawable.loading3)
					.showImageForEmptyUri(R.drawable.loading3)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true)
					.displayer(new RoundedBitmapDisplayer(15)).build();
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the activity shows no rows rather than failing.
			return facilities == null ? 0 : facilities.size();
		}

		@Override
		public SPoint getItem(int position) {
			// Facility elements are returned as SPoint, the declared return type.
			return facilities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup root) {
			ViewHolder holder = null;
			// A new row is inflated against the parent but not attached. Its image and text views
			// are kept in a holder in the tag for reuse.
			if (contentView == null) {
				holder = new ViewHolder();
				contentView = getLayoutInflater().inflate(R.layout.facility_item,
						root, false);
				holder.scenicIv = (ImageView) contentView.findViewById(R.id.image);
				holder.nameCnTv = (TextView) contentView.findViewById(R.id.text);
				contentView.setTag(holder);
			} else {
				holder = (ViewHolder) contentView.getTag();
			}

			Facility spoint = facilities.get(position);
			// Only the first image's thumbnail is shown; a facility without images shows the placeholder.
			if (spoint.getImgs().size() > 0) {
				ImageLoader.getInstance().displayImage(spoint.getImgs().get(0).getThumb(),
								holder.scenicIv,
								options,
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
									public void onLoadingComplete(
											String imageUri, View view,
											Bitmap loadedImage) {
									}
								});
			} else {
				// A null URI shows the empty-URI placeholder, which also clears an image left in a
				// recycled row.
				ImageLoader.getInstance().displayImage(null, holder.scenicIv, options);
			}
			holder.nameCnTv.setText(spoint.getName());
			return contentView;
		}

		public class ViewHolder {
			public ImageView scenicIv;
			public TextView nameCnTv;
		}
	}
}
