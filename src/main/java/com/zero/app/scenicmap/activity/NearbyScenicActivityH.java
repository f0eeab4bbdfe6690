/*
 * Lets the user choose a scenery from a city's list, shown as a looping pager with three sceneries
 * per page, and returns the choice to the caller. Loading works as in the list screen: a
 * ServiceAdapter is bound, serviceReady sends the first citysc query, and refresh or the city
 * picker send more. Only the reply matching the latest request ID is used. On that reply the
 * shared list is refilled and a new ViewPagerAdapter is built over it, because the adapter counts
 * its pages once, when it is created. Tapping a scenery image puts it in the "SCENERY" extra, sets
 * RESULT_OK and finishes the activity.
 */
package com.zero.app.scenicmap.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.imbryk.viewPager.LoopViewPager;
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
 * Both the view clicks and the service replies come into this activity, so onClick and callback
 * pick their action by view or by request ID.
 */
public class NearbyScenicActivityH extends BaseActivity implements View.OnClickListener, ServiceAdapter.ServiceAdapterCallback {
    private View backBtn;
    private TextView titleTv;
    private TextView refreshBtn;
    private DisplayImageOptions options;
    /**
     * Refilled in place by callback; each new ViewPagerAdapter receives this same list, not a
     * copy.
     */
    private List<Scenery> mSceneryList = new ArrayList<Scenery>();
    private LoopViewPager mViewpager;
    private ServiceAdapter mServiceAdapter;
    private LoadingDialog mLoadingDialog;
    /**
     * ID of the last citysc request; replies carrying any other ID do not touch the pager.
     */
    private int getCitySceneyTaskID;
    private String city;
    /**
     * Replaced on every successful reply rather than notified, because its page count is fixed
     * when it is built.
     */
    private ViewPagerAdapter vpAdapter;
    /**
     * Shows the selected page as a one-based number.
     */
    private TextView pageNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_scenic_h);
        backBtn = findViewById(R.id.back_button);
        backBtn.setOnClickListener(this);
        titleTv = (TextView) findViewById(R.id.title);
        titleTv.setOnClickListener(this);
        refreshBtn = (TextView) findViewById(R.id.refreshBtn);
        refreshBtn.setOnClickListener(this);
        pageNum = (TextView) findViewById(R.id.pagenum);

        // Queries start with the app's current city; the title shows a fixed string, not the city.
        city = mApp.getCurrentCity();
        titleTv.setText(R.string.city);

        mViewpager = (LoopViewPager) findViewById(R.id.viewpager);

        // Integer subsampling, memory and disk caching and EXIF rotation apply to every image the
        // pager loads.
        options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).build();

        mServiceAdapter = new ServiceAdapter(this, this);
        // No query is sent here; the first one waits until serviceReady confirms the binding.
        mServiceAdapter.doBindService();
        mLoadingDialog = new LoadingDialog(this);
        mLoadingDialog.setCancelable(true);
    }

    private void querySceneryList(String city) {
        // The stored task ID lets callback tell this query's reply from replies to earlier
        // refreshes or city changes.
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
            // Request code 999 ties this launch to the check in onActivityResult.
            startActivityForResult(intent, 999);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the picker changes the city; a cancel keeps the current list.
        if (requestCode == 999 && resultCode == RESULT_OK) {
            city = data.getStringExtra("CITY");
            querySceneryList(city);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the binding made in onCreate.
        if (null != mServiceAdapter) {
            mServiceAdapter.doUnbindService();
        }
    }

    @Override
    public void serviceReady() {
        // The binding is ready, so the initial city's sceneries are requested now.
        querySceneryList(city);
    }

    private void dismissDialog() {
        // Checks isShowing first, so every callback branch can call this without harm.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Each branch dismisses the loading dialog; only a success reply for the latest request
     * rebuilds the pager.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void callback(int requestId, Result result) {
        // -10: network error, 1: success, 1002: city scenery request
        if (result.statusCode == -10) {
            Toast.makeText(NearbyScenicActivityH.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            dismissDialog();
        } else if (result.statusCode == 1) {
            // A success with another apiCode, or with an older request ID, leaves the pager as it
            // is.
            if (result.apiCode == 1002 && getCitySceneyTaskID == requestId) {
                ArrayList<Scenery> sceneries = ((CityScenery) result.mResult).list;
                // A null list keeps the current pages; an empty list gives an adapter with zero
                // pages.
                if (null != sceneries) {
                    mSceneryList.clear();
                    mSceneryList.addAll(sceneries);

                    // The adapter computes its page count from the list size now, so a fresh one
                    // is made after every refill.
                    vpAdapter = new ViewPagerAdapter(this, mSceneryList);
                    mViewpager.setAdapter(vpAdapter);
                    mViewpager.setCurrentItem(0);
                    // Boundary caching is enabled on the loop pager after the adapter is set.
                    mViewpager.setBoundaryCaching(true);
                    // The listener is attached after setCurrentItem(0), so pageNum changes only
                    // when a later page is selected.
                    mViewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                        @Override
                        public void onPageSelected(int position) {
                            // For a 7-item list (3 pages), selecting the last page at position 2
                            // shows "3".
                            pageNum.setText(String.valueOf(position + 1));
                        }

                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }

                    });
                }
            }
            dismissDialog();
        } else {
            dismissDialog();
            // Shows the server's error text if there is any, otherwise the generic request-failed
            // string.
            Toast.makeText(this,
                    TextUtils.isEmpty(result.errorMessage) ? getString(R.string.request_failed) : result.errorMessage,
                    Toast.LENGTH_SHORT).show();
        }
    }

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
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(NearbyScenicActivityH.this).inflate(R.layout.scenic_port_item, null, false);
                holder.scenicIv = (MaskImageView) view.findViewById(R.id.scenicIv);
                holder.loading = view.findViewById(R.id.loading);
                holder.nameCnTv = (TextView) view.findViewById(R.id.nameCnTv);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.loading.setVisibility(View.VISIBLE);

            Scenery spoint = mSceneryList.get(position);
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
                                System.out.println("loading image fail:" + message);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                holder.loading.setVisibility(View.GONE);
                            }
                        });
            }
            holder.nameCnTv.setText(spoint.getName());
            holder.scenicIv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        holder.scenicIv.setHover(true);
                        SPoint scenery = mSceneryList.get(position);
                        Intent data = new Intent();
                        data.putExtra("SCENERY", scenery);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                    return true;
                }
            });
            return view;
        }

        public class ViewHolder {
            public View loading;
            public MaskImageView scenicIv;
            public TextView nameCnTv;
        }
    }

    /**
     * Pages the list into groups of PAGE_SIZE, building each page as a vertical LinearLayout of
     * item views. The layout itself is the page key.
     */
    private class ViewPagerAdapter extends PagerAdapter {
        /**
         * Items per page; both the page count and each page's start index depend on it.
         */
        private static final int PAGE_SIZE = 3;

        private List<Scenery> sceneries;

        /**
         * Page count, fixed at construction; later changes to the list size do not change it.
         */
        private int page = 0;

        private Context context;

        public ViewPagerAdapter(Context context, List<Scenery> sceneries) {
            this.sceneries = sceneries;
            // number of pages, rounded up
            this.page = (sceneries.size() + PAGE_SIZE - 1) / PAGE_SIZE;
            this.context = context;
        }

        @Override
        public int getCount() {
            return page;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Page 2 of a 7-item list starts at index 2 * 3 = 6.
            int index = position * PAGE_SIZE;
            int count = PAGE_SIZE;

            // the last page holds the remaining items
            if (position == page - 1) {
                // For 7 items, the last page (position 2) gets 7 - 6 = 1 item; every other page
                // gets the full three.
                count = sceneries.size() - index;
            }

            LinearLayout ll = new LinearLayout(context);
            ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ll.setOrientation(LinearLayout.VERTICAL);

            for (int i = 0; i < count; i++, index++) {
                View item = LayoutInflater.from(context).inflate(R.layout.scenic_port_item_h, ll, false);
                // A weight of 1 with full width shares the page height evenly among the items on
                // it.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                item.setLayoutParams(params);
                ll.addView(item);
                // The captured views and spoint are final, so each item's image callbacks and
                // click handler act on that item only.
                final MaskImageView scenicIv = (MaskImageView) item.findViewById(R.id.scenicIv);
                final View loading = item.findViewById(R.id.loading);
                final TextView loadingText = (TextView) loading.findViewById(R.id.loadingText);
                TextView nameCnTv = (TextView) item.findViewById(R.id.nameCnTv);
                TextView nameEnTv = (TextView) item.findViewById(R.id.nameEnTv);

                // A fresh item starts with the loading overlay shown; only a finished image load
                // hides it.
                loading.setVisibility(View.VISIBLE);

                final Scenery spoint = sceneries.get(index);
                // Only the first image is loaded; with none, the overlay stays up with the no-data
                // text.
                if (spoint.getImgs().size() > 0) {
                    ImageLoader.getInstance().displayImage(spoint.getImgs().get(0).getImg(), scenicIv, options,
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
                                    // The failure type is only logged; on screen the overlay shows
                                    // the generic loading-failed text.
                                    System.out.println("loading image fail:" + message);
                                    loadingText.setText(getString(R.string.loading_fail));
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    // Success is the only path that hides the overlay.
                                    loading.setVisibility(View.GONE);
                                }
                            });
                } else {
                    loadingText.setText(getString(R.string.no_data));
                }
                nameCnTv.setText(spoint.getName());

                // A click on the image returns this scenery to the caller in the "SCENERY" extra
                // with RESULT_OK and finishes the activity.
                scenicIv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        scenicIv.setHover(true);
                        Intent data = new Intent();
                        data.putExtra("SCENERY", spoint);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            }

            ((ViewPager) container).addView(ll, 0);
            // The layout is added to the container at index 0 and returned as the page key, which
            // isViewFromObject checks by identity.
            return ll;
        }

        /**
         * The key is the page's own layout, so destroying a page just removes that view from the
         * pager.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            ((ViewPager) container).removeView((View) view);
        }
    }
}
