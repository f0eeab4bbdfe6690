/*
 * Shows the hotel list for the spot whose id arrives in the launching intent's "ID" extra, and
 * opens a hotel's detail screen when a row is tapped. onCreate builds the list and its adapter and
 * binds a ServiceAdapter. When the service reports ready, the request goes out in the app language
 * and a loading dialog is shown. The reply arrives in callback, which swaps in the hotel list or
 * shows a toast, then closes the dialog. The inner adapter reads the activity's hotels field
 * directly, so that field is the only data it draws from.
 */
package com.zero.app.scenicmap.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Hotel;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.widget.HotelStarView;

import java.util.ArrayList;

public class HotelListActivity extends BaseActivity implements ServiceAdapter.ServiceAdapterCallback, AdapterView.OnItemClickListener{
    private View backBtn;
    private ListView listView;
	private LoadingDialog mLoadingDialog;
	private HotelListAdapter mHotelListAdapter;
    /**
     * Stays null until the first successful reply; callback replaces the reference with the
     * service's list rather than copying it.
     */
    private ArrayList<Hotel> hotels ;
	private String scId;
    private ServiceAdapter mServiceAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hotel_list);
        // The same id is both the request key and the "SC_ID" extra handed to HotelActivity on a
        // row tap.
        scId = getIntent().getStringExtra("ID");
        initViews();

        // The adapter is attached before any data exists; getCount reports 0 while hotels is still
        // null.
        mHotelListAdapter = new HotelListAdapter();
        listView.setAdapter(mHotelListAdapter);
        listView.setOnItemClickListener(this);

        mLoadingDialog = new LoadingDialog(this);
		// Being cancelable, the dialog may already be gone when a reply comes, which is why
		// callback checks isShowing before dismissing on its normal path.
		mLoadingDialog.setCancelable(true);

		mServiceAdapter = new ServiceAdapter(this, this);
        // Binding is asynchronous: the request is not sent here but from serviceReady, and results
        // come back through callback, both on this activity as the registered
        // ServiceAdapterCallback.
        mServiceAdapter.doBindService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != mServiceAdapter) {
			// Pairs with the bind in onCreate so the service connection does not outlive the
			// activity.
			mServiceAdapter.doUnbindService();
		}
	}
	
	private void initViews(){
		backBtn = findViewById(R.id.back_button);
        backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.list);
	}
	
	@Override
	public void serviceReady() {
        // mApp and its language come from BaseActivity; the dialog is shown only once the request
        // has actually been issued.
        mServiceAdapter.hotel(scId, mApp.getLang());

		mLoadingDialog.show();
	}

	@Override
	public void callback(int messageId, Result result) {
        // A statusCode of -10 takes the network-error path, which shows a toast and dismisses the
        // dialog there rather than below.
        if (-10 == result.statusCode) {
            Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            mLoadingDialog.dismiss();
        } else {
            if (1 == result.statusCode) {
                // Only a successful reply whose apiCode is 1026 is taken as the hotel list; a
                // success with any other apiCode leaves the list untouched but still closes the
                // dialog below.
                if (1026 == result.apiCode) {
                    hotels = (ArrayList<Hotel>) result.mResult;
                    // The adapter holds no copy of the data, so without this call the list would
                    // keep drawing the old count and rows.
                    mHotelListAdapter.notifyDataSetChanged();
                    if (hotels.size() == 0) {
                        MyToast.show(this, getString(R.string.no_hotel), Toast.LENGTH_SHORT, Gravity.BOTTOM);
                    }
                }
            } else {
                MyToast.show(getApplicationContext(),
                        getResources().getString(R.string.request_failed),
                        Toast.LENGTH_SHORT, Gravity.BOTTOM);
            }
            // Reached on both success and ordinary failure; for example statusCode 0 shows the
            // request_failed toast and then closes the dialog here.
            if (null != mLoadingDialog && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, HotelActivity.class);
        // Positions index straight into hotels because the list has no header rows and getItemId
        // is the position itself.
        intent.putExtra("ID", hotels.get(position).id);
        intent.putExtra("SC_ID", scId);
        startActivity(intent);
    }

    class HotelListAdapter extends BaseAdapter {

        /**
         * Covers are subsampled by an integer factor, cached in memory and on disk, and rotated
         * per their EXIF data; no placeholder images are set, so the row's own loading overlay
         * stands in for them.
         */
        private DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true).build();

        @Override
        public int getCount() {
            return hotels == null ? 0 : hotels.size();
        }

        @Override
        public Hotel getItem(int position) {
            return hotels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder ;
            // Rows are recycled: a new row is inflated once and its child views are cached in a
            // ViewHolder tag, so later binds skip the findViewById lookups.
            if (null == convertView) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.hotel_item, parent, false);
                viewHolder.cover = (ImageView) convertView.findViewById(R.id.cover);
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                viewHolder.loading = convertView.findViewById(R.id.loading) ;
                viewHolder.loadingText = (TextView) convertView.findViewById(R.id.loadingText);
                viewHolder.address = (TextView) convertView.findViewById(R.id.address);
                viewHolder.price = (TextView) convertView.findViewById(R.id.price);
                viewHolder.count = (TextView) convertView.findViewById(R.id.count);
                viewHolder.star = (HotelStarView)convertView.findViewById(R.id.star);
                convertView.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // reset the loading indicator for recycled rows
            viewHolder.loadingText.setText(getString(R.string.image_loading));
            viewHolder.loading.setVisibility(View.VISIBLE);

            Hotel info = hotels.get(position);
            if (info.imgs.size() > 0) {
                // The anonymous listener needs a final reference, and viewHolder itself is
                // assigned in two branches, so it cannot be captured directly.
                final ViewHolder loadingHolder = viewHolder;
                ImageLoader.getInstance().displayImage(info.imgs.get(0),
                        viewHolder.cover, options, new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                // The failure type is turned into text only for the log line
                                // below; the user sees the generic loading_fail string instead.
                                String message = null;
                                switch (failReason.getType()) {
                                    case IO_ERROR:
                                        message = "Input/Output error";
                                        break;
                                    case DECODING_ERROR:
                                        message = "Image can't be decoded";
                                        break;
                                    case NETWORK_DENIED:
                                        message = "Downloads are denied";
                                        break;
                                    case OUT_OF_MEMORY:
                                        message = "Out Of Memory error";
                                        break;
                                    case UNKNOWN:
                                        message = "Unknown error";
                                        break;
                                }

                                System.out.println("loading image fail:"+message);
                                // On failure the overlay stays visible and now reads as a failure
                                // message rather than a loading message.
                                loadingHolder.loadingText.setText(getString(R.string.loading_fail));
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // The overlay is hidden only when a bitmap actually arrives, so it
                                // covers the image for the whole load.
                                loadingHolder.loading.setVisibility(View.GONE);
                            }
                        });
            } else {
                // A hotel with no images keeps the overlay up with the failure text, and the null
                // URI makes the loader drop any request still tied to this recycled cover and
                // clear it.
                viewHolder.loadingText.setText(getString(R.string.loading_fail));
                ImageLoader.getInstance().displayImage(null, viewHolder.cover, options);
            }

            viewHolder.name.setText(info.name);
            viewHolder.price.setText(info.price);
            viewHolder.address.setText(info.address);
            // The count is formatted through the R.string.count resource rather than set as plain
            // text.
            viewHolder.count.setText(getString(R.string.count, info.count));
            viewHolder.star.setStarNum(info.star);
            return convertView;
        }

        public class ViewHolder {
            public ImageView cover;
            public TextView name;
            public View loading;
            public TextView loadingText;
            public TextView address;
            public TextView price;
            public TextView count;
            public HotelStarView star;
        }

    }
}
