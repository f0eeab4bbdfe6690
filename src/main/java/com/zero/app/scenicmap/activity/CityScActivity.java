/*
 * Shows a paged list of sceneries for one chosen place next to an expandable province and city
 * picker, with both lists fed through a bound service. When the service reports ready,
 * serviceReady fills the picker from the app's cached provinces or requests them, then asks for
 * the first scenery page. callback routes each Result by apiCode (1002 for scenery pages, 1009 for
 * the city list) and by status. Picking a province, a city or the current-city label goes through
 * reload, which resets paging and the app's selected city before querying again. Reaching the list
 * end through LoadMoreListViewWrapper fetches the next page while a loading footer is shown.
 */
package com.zero.app.scenicmap.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tool.hz2py.Hz2py;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.Constants;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.CityScenery;
import com.zero.app.scenicmap.bean.SPoint;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.service.Provinces;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.widget.LoadMoreListViewWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CityScActivity extends BaseActivity implements
        ServiceAdapter.ServiceAdapterCallback, View.OnClickListener, AdapterView.OnItemClickListener {
    private View backBtn, searchBtn, accountBtn, nearbyBtn;
    private TextView currentCity;
    private List<Scenery> mSceneryList = new ArrayList<Scenery>();
    private SceneryListAdapter mscListAdapter;
    private ListView mListView;
    /**
     * Wraps mListView and calls onLoadMore when the user scrolls to the end, unless
     * ignoreLoadMore(true) has switched that off after a short page.
     */
    private LoadMoreListViewWrapper<ListView> mLoadMoreListViewWrapper;
    private ServiceAdapter mServiceAdapter;
    private CityListAdapter mCityAdapter;
    private DisplayImageOptions options;
    /**
     * Index of the next page to request. querySceneryList sends it and then increments it, and
     * reload sets it back to 0. A failed request for the latest page steps it back again.
     */
    private int page = 0;
    private static final int PAGE_SIZE = 10;
    private ExpandableListView cityListView;
    /**
     * Backs the picker's groups. It is filled in serviceReady from the app cache or in callback
     * from a 1009 reply, and the click listeners index into it by the same positions the adapter
     * drew.
     */
    private ArrayList<Provinces> provinceList;
    private Hz2py mHz2py;
    private View footerView;
    /**
     * Id returned by the latest citysc call. callback treats a 1002 reply as a scenery page only
     * when its messageId equals this value, so a reply to an earlier request is not appended to
     * the list.
     */
    private int getCitySceneyTaskID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_sc);
        mListView = (ListView) findViewById(R.id.scList);

        currentCity = (TextView) findViewById(R.id.current_city);
        // The label shows the app's current city, and tapping it goes back to that city's
        // sceneries.
        currentCity.setText(mApp.getCurrentCity());
        currentCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reload queries the current city, then selectedCity expands its province and
                // selects it in the picker.
                reload(mApp.getCurrentCity());
                selectedCity();
            }
        });

        mHz2py = new Hz2py();
        cityListView = (ExpandableListView) findViewById(R.id.cityList);
        mCityAdapter = new CityListAdapter();
        cityListView.setAdapter(mCityAdapter);
        cityListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView,
                                        View view,
                                        int groupPosition,
                                        long id) {
                Provinces p = provinceList.get(groupPosition);
                // A province with no cities counts as a place of its own, so tapping its header
                // loads sceneries by the province name. Returning false keeps the default expand
                // and collapse.
                if(p.getCitys().size() == 0){
                    reload(p.getName());
                }
                return false;
            }
        });
        cityListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView,
                                        View view,
                                        int groupPosition,
                                        int childPosition,
                                        long id) {
                // The city name comes from the same provinceList position the adapter rendered, so
                // it matches the tapped row.
                reload(provinceList.get(groupPosition).getCitys().get(childPosition));
                return false;
            }
        });

        backBtn = findViewById(R.id.back_button);
        backBtn.setOnClickListener(this);
        // No listener is set here; callback sets one only when a reply carries a nearby scenery.
        nearbyBtn = findViewById(R.id.nearby);

        searchBtn = findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(this);

        accountBtn = findViewById(R.id.ic_account);
        accountBtn.setOnClickListener(this);

        provinceList = new ArrayList<>();

        mscListAdapter = new SceneryListAdapter();
        // Loading footer. It is added before each page query and removed in callback once that
        // query's reply arrives, whether it succeeded or failed.
        footerView = ((LayoutInflater) getApplicationContext().getSystemService(
                LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_loading_footer,
                null, false);

        mLoadMoreListViewWrapper = new LoadMoreListViewWrapper<>(
                new LoadMoreListViewWrapper.LoadMoreListener() {
                    @Override
                    public void onLoadMore() {
                        // The query uses the selected city stored in the app, which reload keeps
                        // up to date. The page number continues from where the last page ended.
                        mListView.addFooterView(footerView);
                        querySceneryList(mApp.getSelectCity());
                    }

                    @Override
                    public void onScrollStateChanged(AbsListView view,
                                                     int scrollState) {
                    }

                    @Override
                    public void onScrollDistanceChanged(int distanceX,
                                                        int distanceY) {
                    }
                });
        mLoadMoreListViewWrapper.setDelegateView(mListView);
        mListView.setOnItemClickListener(this);
        mListView.setSelector(R.drawable.list_selector);

        // loading3 is used while loading, on failure and for an empty URI. Images are decoded with
        // in-sample scaling, cached in memory and on disk, and drawn with corners of radius 15.
        options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .showImageForEmptyUri(R.drawable.loading3).showImageOnFail(R.drawable.loading3)
                .showImageOnLoading(R.drawable.loading3).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).displayer(new RoundedBitmapDisplayer(15)).build();

        // No query is sent here. The first requests start in serviceReady, because they all go
        // through mServiceAdapter.
        mServiceAdapter = new ServiceAdapter(this, this);
        mServiceAdapter.doBindService();

    }

    private void reload(String city) {
        // Clearing the list and notifying before the query makes the old place's items disappear
        // at once. Notifying mCityAdapter moves the highlight to the new selection, and
        // ignoreLoadMore(false) turns paging back on if a short last page had turned it off.
        page = 0;
        mSceneryList.clear();
        mscListAdapter.notifyDataSetChanged();
        mApp.setSelectCity(city);
        mCityAdapter.notifyDataSetChanged();
        mLoadMoreListViewWrapper.ignoreLoadMore(false);
        querySceneryList(mApp.getSelectCity());
    }

    @Override
    public void serviceReady() {
        // Uses the cached provinces when there are any. Otherwise getcityname requests them, and
        // the 1009 reply fills the picker later.
        if(mApp.getProvinces() != null && mApp.getProvinces().size() > 0){
            provinceList.addAll(mApp.getProvinces());
            selectedCity();
        }else{
            getCityList();
        }

        // The footer is added before setAdapter, because Android versions before KitKat reject
        // addFooterView once an adapter is set. It also stays visible while the first page loads.
        mListView.addFooterView(footerView);
        mListView.setAdapter(mscListAdapter);

        querySceneryList(mApp.getSelectCity());
    }

    private void getCityList() {
        mServiceAdapter.getcityname();
    }

    private void querySceneryList(String city) {
        // Latitude and longitude fall back to 0.0 when the app has no last location. The first
        // call from serviceReady or reload sends page 0, and the next sends page 1.
        getCitySceneyTaskID = mServiceAdapter.citysc(city,
                0, Constants.MAP_BAIDU, "zh",
                page++, PAGE_SIZE,
                true,
                mApp.getLastLocation() != null ? mApp.getLastLocation().getLatitude() : 0.0d,
                mApp.getLastLocation() != null ? mApp.getLastLocation().getLongitude() : 0.0d,
                mApp.getCurrentCity());
    }

    @Override
    public void callback(int messageId, Result result) {
        // Status -10 is the network-failure case. If the failed request was the latest scenery
        // query, the page increment is undone and loading ends, so the next attempt asks for the
        // same page.
        if (result.statusCode == -10) {
            MyToast.show(this, getString(R.string.network_error), Toast.LENGTH_SHORT, Gravity.BOTTOM);
            if (result.apiCode == 1002 && getCitySceneyTaskID == messageId) {
                page--;
                mLoadMoreListViewWrapper.completeLoadMore();
                mListView.removeFooterView(footerView);
            }
        } else if (result.apiCode == 1002 && getCitySceneyTaskID == messageId) {
            /*
             * 获得城市的景点
             */
            if (result.statusCode == 1) {
                // Loading ends and the footer is removed before items are appended, so the footer
                // never sits among the new rows.
                mLoadMoreListViewWrapper.completeLoadMore();
                mListView.removeFooterView(footerView);
                final CityScenery cityScenery = (CityScenery) result.mResult;
                if (cityScenery.list != null) {
                    mSceneryList.addAll(cityScenery.list);
                    mscListAdapter.notifyDataSetChanged();
                    // A short page means there is nothing more to load. With PAGE_SIZE 10, a page
                    // of 7 turns load-more off and shows the finish toast. A full page of 10
                    // leaves it on, and if the page after that is empty, it is turned off then.
                    if (cityScenery.list.size() < PAGE_SIZE) {
                        mLoadMoreListViewWrapper.ignoreLoadMore(true);
                        MyToast.show(this, getString(R.string.load_finish), Toast.LENGTH_SHORT, Gravity.BOTTOM);
                    }
                }
                // The nearby button appears only when the reply names a nearby scenery. Its
                // listener captures this reply's cityScenery, and a later reply without one hides
                // the button again.
                if (cityScenery.nearbyScenery != null) {
                    nearbyBtn.setVisibility(View.VISIBLE);
                    nearbyBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(CityScActivity.this, ViewSceneryActivity.class);
                            intent.putExtra("DATA", cityScenery.nearbyScenery);
                            startActivity(intent);
                        }
                    });
                } else {
                    nearbyBtn.setVisibility(View.GONE);
                }
            } else {
                // A non-success status for the latest scenery query steps the page back, ends
                // loading, and shows the server's message, or the generic failure text when the
                // message is empty.
                page--;
                mLoadMoreListViewWrapper.completeLoadMore();
                mListView.removeFooterView(footerView);
                MyToast.show(this, TextUtils
                        .isEmpty(result.errorMessage) ? getString(R.string.request_failed)
                        : result.errorMessage, Toast.LENGTH_SHORT, Gravity.BOTTOM);
            }
        } else if (result.statusCode == 1) {
            /*
             * 获得城市列表
             */
            if (result.apiCode == 1009) {
                // Unchecked cast, which relies on a 1009 reply carrying a list of provinces.
                ArrayList<Provinces> list = (ArrayList<Provinces>) result.mResult;
                // Sort cities and provinces by their pinyin spelling
                for (Provinces p : list) {
                    Collections.sort(p.getCitys(), new Comparator<String>() {
                        @Override
                        public int compare(String lhs, String rhs) {
                            // Each comparison converts both names again, and the results are
                            // compared as plain strings.
                            return mHz2py.convertHz2Py(lhs).substring(0).compareTo(mHz2py.convertHz2Py(rhs).substring(0));
                        }
                    });
                }
                Collections.sort(list, new Comparator<Provinces>() {
                    @Override
                    public int compare(Provinces lhs, Provinces rhs) {
                        String l = mHz2py.convertHz2Py(lhs.getName()).substring(0);
                        String r = mHz2py.convertHz2Py(rhs.getName()).substring(0);
                        return l.compareTo(r);
                    }
                });
                // The sorted list replaces both the picker's contents and the app's cache.
                // selectedCity then expands the group that holds the selected place.
                provinceList.clear();
                provinceList.addAll(list);
                mApp.getProvinces().clear();
                mApp.setProvinces(list);
                selectedCity();
            }
        } else {
            // Any other failed reply lands here. That includes a 1002 reply whose messageId no
            // longer matches the latest query, which shows the toast without touching paging.
            MyToast.show(this, TextUtils
                    .isEmpty(result.errorMessage) ? getString(R.string.request_failed)
                    : result.errorMessage, Toast.LENGTH_SHORT, Gravity.BOTTOM);
        }
    }

    private void selectedCity() {
        // The search goes through provinces in order. A province whose name equals the selected
        // place breaks out and uses child 0 of that group. A city match expands its province,
        // selects that city and returns. If nothing matches, group 0 and child 0 are used. For
        // example, a selected place that is the third city of the second province expands group 1
        // and selects child 2.
        int groupPosition = 0;
        int childPosition = 0;
        String selectedCity = mApp.getSelectCity();
        for (int i = 0, n = provinceList.size(); i < n; i++) {
            Provinces p = provinceList.get(i);
            if (p.getName().equals(selectedCity)) {
                groupPosition = i;
                break;
            }
            for (int j = 0, m = p.getCitys().size(); j < m; j++) {
                if (p.getCitys().get(j).equals(selectedCity)) {
                    childPosition = j;
                    groupPosition = i;
                    cityListView.expandGroup(groupPosition);
                    cityListView.setSelectedChild(groupPosition, childPosition, true);
                    return;
                }
            }
        }
        cityListView.expandGroup(groupPosition);
        cityListView.setSelectedChild(groupPosition, childPosition, true);
    }

    @Override
    public void onClick(View v) {
        // The three buttons registered in onCreate are told apart by view identity.
        if (v == backBtn) {
            finish();
        } else if(v == searchBtn){
            startActivity(new Intent(this, SearchActivity.class));
        } else if (v == accountBtn) {
            // With a token, the user opens their own profile and the token's user is passed along.
            // Without one, the login screen opens.
            if(mApp.getToken() != null){
                Intent intent = new Intent(this, UserActivity.class);
                intent.putExtra("STATE", UserActivity.ME);
                intent.putExtra("DATA", mApp.getToken().user);
                startActivity(intent);
            }else{
                startActivity(new Intent(this, LoginActivity.class));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mServiceAdapter != null) {
            mServiceAdapter.doUnbindService();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The bounds check skips the loading footer, which sits one past the last scenery, and
        // ignores taps while the list is empty.
        if (mSceneryList.size() > 0 && position < mSceneryList.size()) {
            Scenery scenery = mSceneryList.get(position);
            Intent intent = new Intent(CityScActivity.this, ViewSceneryActivity.class);
            intent.putExtra("DATA", scenery);
            startActivity(intent);
        }
    }

    /**
     * Shows each scenery with the thumbnail of its first image and its name. Items without images
     * show the placeholder.
     */
    class SceneryListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reads the activity's live list, so every notifyDataSetChanged reflects appends and
            // clears made in callback and reload.
            return mSceneryList == null ? 0 : mSceneryList.size();
        }

        @Override
        public SPoint getItem(int position) {
            // Scenery elements are returned as SPoint, the declared return type.
            return mSceneryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup root) {
            ViewHolder holder = null;
            // A new row is inflated against the parent for layout params but not attached. Its
            // views are cached in a holder kept in the tag and reused when the row is recycled.
            if (contentView == null) {
                holder = new ViewHolder();
                contentView = LayoutInflater.from(CityScActivity.this).inflate(
                        R.layout.scenery_item, root, false);
                holder.scenicIv = (ImageView) contentView.findViewById(R.id.scenicIv);
                holder.nameCnTv = (TextView) contentView.findViewById(R.id.nameCnTv);
                contentView.setTag(holder);
            } else {
                holder = (ViewHolder) contentView.getTag();
            }

            Scenery spoint = mSceneryList.get(position);
            if (spoint.getImgs().size() > 0) {
                // Only the first image's thumbnail is requested. The listener's hooks are empty,
                // so placeholders and rounding come entirely from options.
                ImageLoader.getInstance().displayImage(spoint.getImgs().get(0).getThumb(),
                        holder.scenicIv, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                                        FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                                          Bitmap loadedImage) {
                            }
                        });
            } else {
                // A null URI makes ImageLoader show the empty-URI placeholder, which also replaces
                // any image left over in a recycled row.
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

    /**
     * Groups are the entries of provinceList and children are their city names. A row whose text
     * equals the app's selected place is marked selected so the layout can highlight it.
     */
    class CityListAdapter extends BaseExpandableListAdapter {

        @Override
        public String getChild(int groupPosition, int childPosition) {
            return provinceList.get(groupPosition).getCitys().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are just positions. Since hasStableIds returns false, the list does not rely on
            // them staying tied to items across changes.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition,
                                 int childPosition,
                                 boolean isLastChild,
                                 View convertView,
                                 ViewGroup parent) {
            if (convertView == null) {
                // Child rows are inflated without a parent and reused when convertView is passed
                // back.
                convertView = getLayoutInflater().inflate(R.layout.city_layout, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.text);
            // Both branches are needed because a recycled row may still carry the selected state
            // from another city.
            if (mApp.getSelectCity().equals(getChild(groupPosition, childPosition))) {
                textView.setSelected(true);
            } else {
                textView.setSelected(false);
            }
            textView.setText(getChild(groupPosition, childPosition));
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return provinceList.get(groupPosition).getCitys().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return provinceList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            // Returns 0 while provinceList is null, so the list can be drawn before any provinces
            // arrive.
            return provinceList == null ? 0 : provinceList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition,
                                 boolean isExpanded,
                                 View convertView,
                                 ViewGroup parent) {
            Provinces province = provinceList.get(groupPosition);
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.province_layout, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.text);
            // A province header is highlighted only when the province itself was chosen, which
            // happens for provinces without cities.
            if (mApp.getSelectCity().equals(province.getName())) {
                textView.setSelected(true);
            } else {
                textView.setSelected(false);
            }
            textView.setText(province.getName());
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for the onChildClick listener in onCreate to fire.
            return true;
        }

    }

}
