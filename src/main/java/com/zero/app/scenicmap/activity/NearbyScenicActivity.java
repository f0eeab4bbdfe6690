/*
 * Shows a vertical list of sceneries for a city and opens a detail screen for the one tapped. On
 * create it builds the list and image options and binds a ServiceAdapter; only once serviceReady
 * fires does the first citysc query run for the app's current city. The refresh button and the
 * city picker (reached by tapping the title) send further queries. Each reply comes back through
 * callback, which applies only the reply whose request ID matches the last query sent. It then
 * refills the shared scenery list in place and tells the adapter to redraw.
 */
package com.zero.app.scenicmap.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.Constants;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.CityScenery;
import com.zero.app.scenicmap.bean.SPoint;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.widget.MaskImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener and as the service callback, so onClick and callback both
 * dispatch on which view or which request they were given.
 */
public class NearbyScenicActivity extends BaseActivity implements View.OnClickListener, ServiceAdapter.ServiceAdapterCallback {
    private View backBtn;
    private TextView titleTv;
    private TextView refreshBtn;
    private DisplayImageOptions options;
    private SceneryListAdapter mListAdapter;
    /**
     * Backs the list adapter; it is refilled with clear and addAll, never replaced, so the adapter
     * always reads this same list.
     */
    private List<Scenery> mSceneryList = new ArrayList<Scenery>();
    private ListView mListView;
    private ServiceAdapter mServiceAdapter;
    private LoadingDialog mLoadingDialog;
    /**
     * Holds the request ID of the latest citysc call; callback drops replies with any other ID.
     */
    private int getCitySceneyTaskID;
    /**
     * The city used by every query: the app's current city at first, then whatever the city picker
     * returns.
     */
    private String city;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_scenic);
        backBtn = findViewById(R.id.back_button);
        backBtn.setOnClickListener(this);
        titleTv = (TextView) findViewById(R.id.title);
        titleTv.setOnClickListener(this);
        refreshBtn = (TextView) findViewById(R.id.refreshBtn);
        refreshBtn.setOnClickListener(this);

        city = mApp.getCurrentCity();
        // The title shows a fixed string resource, not the city name, even after a new city is
        // picked.
        titleTv.setText(R.string.city);

        mListView = (ListView) findViewById(R.id.list);
        mListAdapter = new SceneryListAdapter();
        mListView.setAdapter(mListAdapter);
        mListView.setSelector(R.drawable.list_selector);

        // Images are subsampled by integer powers of two, cached in memory and on disk, and
        // rotated by EXIF data.
        options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).build();

        mServiceAdapter = new ServiceAdapter(this, this);
        // Binding completes asynchronously, so no query is sent here; serviceReady starts the
        // first one.
        mServiceAdapter.doBindService();
        mLoadingDialog = new LoadingDialog(this);
        mLoadingDialog.setCancelable(true);
    }

    private void querySceneryList(String city) {
        // Sends the given city plus the app's language and current city; the returned ID is stored
        // so a reply to an older query is ignored.
        getCitySceneyTaskID = mServiceAdapter.citysc(city, 0, Constants.MAP_BAIDU, mApp.getLang(), 0, 0, false, 0.0d, 0.0d, mApp.getCurrentCity());
    }

    @Override
    public void onClick(View v) {
        if (v == backBtn) {
            finish();
        } else if (v == refreshBtn) {
            querySceneryList(city);
        } else if (v == titleTv) {
            Intent intent = new Intent(this, ChooseCityActivity.class);
            // The request code 999 must match the check in onActivityResult.
            startActivityForResult(intent, 999);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, or any other request code, leaves the city and the list unchanged.
        if (requestCode == 999 && resultCode == RESULT_OK) {
            city = data.getStringExtra("CITY");
            querySceneryList(city);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the service binding made in onCreate.
        if (null != mServiceAdapter) {
            mServiceAdapter.doUnbindService();
        }
    }

    @Override
    public void serviceReady() {
        // Runs once the binding is up, so the first load for the initial city happens here.
        querySceneryList(city);
    }

    private void dismissDialog() {
        // Only a dialog that is showing is dismissed, so this is safe to call from every callback
        // branch.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Every branch ends by dismissing the loading dialog; only a success reply for the latest
     * request changes the list.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void callback(int requestId, Result result) {
        // -10: network error, 1: success, 1002: city scenery request
        if (result.statusCode == -10) {
            Toast.makeText(NearbyScenicActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            dismissDialog();
        } else if (result.statusCode == 1) {
            // A success with another apiCode, or with an older request ID, only dismisses the
            // dialog.
            if (result.apiCode == 1002 && getCitySceneyTaskID == requestId) {
                // citysc answers 1002 with a CityScenery; its list holds this page's sceneries.
                ArrayList<Scenery> sceneries = ((CityScenery) result.mResult).list;
                // A null list keeps the rows already shown rather than clearing them.
                if (null != sceneries) {
                    mSceneryList.clear();
                    mSceneryList.addAll(sceneries);
                    mListAdapter.notifyDataSetChanged();
                }
            }
            dismissDialog();
        } else {
            dismissDialog();
            // The server's error message is shown if present, otherwise a generic failure string.
            Toast.makeText(this,
                    TextUtils.isEmpty(result.errorMessage) ? getString(R.string.request_failed) : result.errorMessage,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads straight from mSceneryList, so it shows whatever callback last put there.
     */
    class SceneryListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mSceneryList == null ? 0 : mSceneryList.size();
        }

        @Override
        public SPoint getItem(int position) {
            return mSceneryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolder holder;
            // Recycled rows keep their ViewHolder in the view tag, so the findViewById lookups run
            // once per inflated row.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(NearbyScenicActivity.this).inflate(R.layout.scenic_port_item, null, false);
                holder.scenicIv = (MaskImageView) view.findViewById(R.id.scenicIv);
                holder.loading = view.findViewById(R.id.loading);
                holder.loadingText = (TextView) view.findViewById(R.id.loadingText);
                holder.nameCnTv = (TextView) view.findViewById(R.id.nameCnTv);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The loading overlay and its text are reset on each bind, because a recycled row may
            // still show the previous item's state.
            holder.loadingText.setText(getString(R.string.image_loading));
            holder.loading.setVisibility(View.VISIBLE);

            Scenery spoint = mSceneryList.get(position);
            // Only the first image is shown; with no images the overlay stays visible with the
            // no-data text.
            if (spoint.getImgs().size() > 0) {
                ImageLoader.getInstance().displayImage(spoint.getImgs().get(0).getImg(), holder.scenicIv, options,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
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
                                // The failure type is only logged; the row shows the generic
                                // loading-failed text.
                                System.out.println("loading image fail:" + message);
                                holder.loadingText.setText(getString(R.string.loading_fail));
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // The overlay is hidden only on success, so on failure it stays up
                                // with the failure text.
                                holder.loading.setVisibility(View.GONE);
                            }
                        });
            } else {
                holder.loadingText.setText(getString(R.string.no_data));
            }
            holder.nameCnTv.setText(spoint.getName());
            holder.scenicIv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Acts on ACTION_UP only, opening the detail screen with the tapped scenery in
                    // the "DATA" extra.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        holder.scenicIv.setHover(true);
                        SPoint scenery = mSceneryList.get(position);
                        Intent intent = new Intent(NearbyScenicActivity.this, ViewSceneryActivity.class);
                        intent.putExtra("DATA", scenery);
                        startActivity(intent);
                    }
                    // Returning true consumes every touch on the image, including down and move
                    // events.
                    return true;
                }
            });
            return view;
        }

        public class ViewHolder {
            public View loading;
            public TextView loadingText;
            public MaskImageView scenicIv;
            public TextView nameCnTv;
        }
    }
}
