/*
 * Shows the offline map catalogue and the device's downloaded map packages on one screen, and a
 * radio group switches between the two lists. onCreate registers the activity as a BDOLManager
 * listener, loads the city records, puts the record for the app's current city at index 0, and
 * then builds both adapters. onDestroy unregisters the listener and clears the city list. The
 * expandable adapter reads offlineCityList and the flat adapter reads allUpdateList; click
 * handlers, the radio listener and download callbacks replace these activity fields and then call
 * notifyDataSetChanged. Start, pause and remove go through BDOLManager, and the update list is
 * fetched again afterwards so rows show the new status.
 */
package com.zero.app.scenicmap.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.MKOLSearchRecord;
import com.baidu.mapapi.map.MKOLUpdateElement;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bd.BDOLManager;
import com.zero.app.scenicmap.util.OSUtil;

import java.util.ArrayList;

/**
 * 百度地图离线
 */
public class OfflineMapActivity extends BaseActivity implements BDOLManager.BDOLManagerListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, View.OnClickListener {

    private RadioGroup listGroup;
    private ExpandableListView allCityListView;
    private ListView myMapListView;
    private CityExpandableListAdapter cityAdapter;

    /**
     * Record for the app's current city, or null when the search finds nothing. getGroupView
     * compares against it by reference, so the object inserted into offlineCityList must be this
     * same instance.
     */
    private MKOLSearchRecord currentCity;
    /**
     * Top-level rows of the all-cities list; entries with cityType 1 carry childCities, which
     * appear as expandable children.
     */
    private ArrayList<MKOLSearchRecord> offlineCityList;
    /**
     * Download entries for the local-maps tab. This stays null until that tab is first chosen or a
     * download callback fires, and MyMapAdapter.getCount reports 0 until then.
     */
    private ArrayList<MKOLUpdateElement> allUpdateList;
    private ArrayList<MKOLUpdateElement> localMapList = null;
    private MyMapAdapter myMapAdapter;

    private View backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_map);
        // 注册离线地图事件监听
        mApp.getBDOLManager().registerBDOLManagerListener(this);
        offlineCityList = mApp.getBDOLManager().getOfflineCityList();
        // Only the first search hit is used; if the search returns three records, the second and
        // third are ignored.
        ArrayList<MKOLSearchRecord> searchCity = mApp.getBDOLManager().searchCity(
                mApp.getCurrentCity());
        if (searchCity != null && searchCity.size() > 0) {
            currentCity = searchCity.get(0);
            // 将当前记录插入到表头，使其和全国离线地图位于同一级别
            offlineCityList.add(0, currentCity);
        }

        // Must run before the adapters are attached, because it assigns the list view fields used
        // just below.
        initView();

        cityAdapter = new CityExpandableListAdapter(this);
        allCityListView.setAdapter(cityAdapter);
        myMapAdapter = new MyMapAdapter();
        myMapListView.setAdapter(myMapAdapter);
    }

    /**
     * 初始化视图对象
     */
    private void initView() {
        listGroup = (RadioGroup) findViewById(R.id.listGroup);
        listGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            // Any checked id other than citysRadio is treated as the local-maps tab.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.citysRadio) {
                    allCityListView.setVisibility(View.VISIBLE);
                    myMapListView.setVisibility(View.GONE);

                    // The catalogue is fetched again and the current city is reinserted at index
                    // 0, so it stays the first group each time the user switches back to this tab.
                    offlineCityList = mApp.getBDOLManager().getOfflineCityList();
                    if (currentCity != null) {
                        offlineCityList.add(0, currentCity);
                    }
                    cityAdapter.notifyDataSetChanged();
                } else {
                    allCityListView.setVisibility(View.GONE);
                    myMapListView.setVisibility(View.VISIBLE);

                    // The local list is reloaded on every switch, so progress made while the other
                    // tab was showing appears at once.
                    allUpdateList = mApp.getBDOLManager().getAllUpdateInfo();
                    myMapAdapter.notifyDataSetChanged();
                }
            }
        });

        backBtn = findViewById(R.id.back_button);
        backBtn.setOnClickListener(this);

        // The radio listener above only reads these fields when the checked item changes later, so
        // looking them up after attaching it is enough.
        allCityListView = (ExpandableListView) findViewById(R.id.allcitylist);
        allCityListView.setOnChildClickListener(this);
        allCityListView.setOnGroupClickListener(this);

        myMapListView = (ListView) findViewById(R.id.mymapList);
    }

    /**
     * 所有城市的列表
     */
    public class CityExpandableListAdapter extends BaseExpandableListAdapter {

        private LayoutInflater mLayoutInflater;
        private Context context;

        public CityExpandableListAdapter(Context context) {
            this.context = context;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reads childCities directly; the list only asks for children of groups whose
         * getChildrenCount was positive, which here means cityType 1 records.
         */
        public MKOLSearchRecord getChild(int groupPosition, int childPosition) {
            return offlineCityList.get(groupPosition).childCities
                    .get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Only records with cityType 1 expose children; every other record reports 0, so it cannot
         * expand.
         */
        public int getChildrenCount(int groupPosition) {
            int count = 0;
            if (offlineCityList != null) {
                MKOLSearchRecord record = offlineCityList.get(groupPosition);
                if (record.cityType == 1) {
                    count = record.childCities.size();
                }
            }
            return count;
        }

        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            MKOLSearchRecord child = getChild(groupPosition, childPosition);
            return generateChildView(convertView, parent, child,
                    R.layout.city_list_city);
        }

        /**
         * Builds a row for one city with its name and formatted size. changeState then picks
         * either the download icon or a status label, using the manager's update info for the
         * city's cityID.
         */
        private View generateChildView(View convertView, ViewGroup parent,
                                       final MKOLSearchRecord record, int layoutId) {
            View itemView = mLayoutInflater.inflate(layoutId, parent, false);
            TextView cityName = (TextView) itemView.findViewById(R.id.city_name);
            final TextView cityStatus = (TextView) itemView.findViewById(R.id.city_status);
            TextView citySize = (TextView) itemView.findViewById(R.id.city_size);
            final ImageView downloadIcon = (ImageView) itemView.findViewById(R.id.downloadIcon);
            // 城市名称
            cityName.setText(record.cityName);
            citySize.setText(OSUtil.formatDataSize(record.size));
            // Null when the manager has no entry for this city, and changeState then leaves the
            // layout's default visibility unchanged.
            final MKOLUpdateElement temp = mApp.getBDOLManager().getUpdateInfo(record.cityID);
            // 点击下载图标 开始下载
            downloadIcon.setOnClickListener(new View.OnClickListener() {

                // After starting, the status is read again so the row swaps the icon for the
                // status text at once, without waiting for a list refresh.
                public void onClick(View v) {
                    mApp.getBDOLManager().start(record.cityID);
                    MKOLUpdateElement local = mApp.getBDOLManager().getUpdateInfo(
                            record.cityID);
                    changeState(v, local, cityStatus);
                }
            });
            changeState(downloadIcon, temp, cityStatus);
            return itemView;
        }

        // 根据下载状态改变视图
        private void changeState(View v, MKOLUpdateElement temp,
                                 TextView cityStatus) {
            // Any known status other than UNDEFINED hides the icon. For example, a WAITING entry
            // shows its status text and no icon, while an UNDEFINED entry shows the icon and hides
            // the text.
            if (temp != null) {
                cityStatus.setText(BDOLManager.getStatus(context,
                        temp.status));
                if (temp.status != MKOLUpdateElement.UNDEFINED) {
                    // 已有下载状态，隐藏下载图标并显示状态
                    v.setVisibility(View.GONE);
                    cityStatus.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.VISIBLE);
                    cityStatus.setVisibility(View.GONE);
                }
            }
        }

        public MKOLSearchRecord getGroup(int groupPosition) {
            return offlineCityList.get(groupPosition);
        }

        public int getGroupCount() {
            return offlineCityList == null ? 0 : offlineCityList.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * The checks run in order. The current-city record is matched first by reference, so it
         * always gets the current-city layout whatever its name or type. The national package is
         * matched next by name, then provinces by cityType 1, and everything else uses the plain
         * city row.
         */
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            MKOLSearchRecord record = offlineCityList.get(groupPosition);

            View v;
            if (record == currentCity) {
                v = generateChildView(convertView, parent, record, R.layout.city_list_current_city);
            } else if (record.cityName.contains("全国概略地图包")) {
                v = generateChildView(convertView, parent,
                        record, R.layout.city_list_all);
            } else if (record.cityType == 1) {
                // 处理省份的城市,需要进行展开/收起的操作
                v = generateGroupView(convertView, isExpanded, parent, record);
            } else {
                // 其他城市直接使用城市条目视图
                v = generateChildView(convertView, parent, record, R.layout.city_list_city);
            }
            return v;
        }

        // 针对省份的城市视图生成
        private View generateGroupView(View convertView, boolean isExpanded,
                                       ViewGroup parent, final MKOLSearchRecord record) {
            // 处理省份的城市,需要进行展开/收起的操作
            View v = mLayoutInflater.inflate(R.layout.city_list_province, parent, false);

            // Province rows show a name, a status text and an expand arrow, but no download icon.
            TextView cityName = (TextView) v.findViewById(R.id.city_name);
            final TextView cityStatus = (TextView) v.findViewById(R.id.city_status);
            ImageView expandIcon = (ImageView) v.findViewById(R.id.province_expand);

            cityName.setText(record.cityName);

            MKOLUpdateElement temp = mApp.getBDOLManager().getUpdateInfo(record.cityID);

            // Without update info the status view keeps its layout default text.
            if (temp != null) {
                cityStatus.setText(BDOLManager.getStatus(context, temp.status));
            }

            // isExpanded is supplied by the ExpandableListView, so the arrow flips whenever the
            // group is redrawn after an expand or collapse.
            if (isExpanded) {
                expandIcon.setImageResource(R.drawable.icon_arrow_up);
            } else {
                expandIcon.setImageResource(R.drawable.sort_arrow_down_normal);
            }

            // getGroupView only calls this for cityType 1, so the hide branch is not reached from
            // there.
            if (record.cityType != 1) {
                // 不是省份则隐藏展开图标
                expandIcon.setVisibility(View.GONE);
            } else {
                expandIcon.setVisibility(View.VISIBLE);
            }
            return v;
        }

        /**
         * Group and child ids are the positions themselves.
         */
        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * 子项目条目映射类
         */
        public class ChildViewHolder {
            public TextView cityName;
            public TextView cityStatus;
            public TextView citySize;
            public ImageView downloadIcon;

            /**
             * Clears the texts and re-enables the icon, so a reused holder shows no data from the
             * previous city.
             */
            public void reset() {
                if (cityName != null) {
                    cityName.setText("");
                }

                if (cityStatus != null) {
                    cityStatus.setText("");
                }

                if (citySize != null) {
                    citySize.setText("");
                }

                if (downloadIcon != null) {
                    downloadIcon.setEnabled(true);
                }
            }
        }

        /**
         * 组条目映射类
         *
         */
        public class GroupViewHolder {
            public TextView cityName;
            public TextView cityStatus;
            public ImageView expandIcon;

            /**
             * Same clearing as the child holder; the arrow goes back to the collapsed image.
             */
            public void reset() {
                if (cityName != null) {
                    cityName.setText("");
                }

                if (cityStatus != null) {
                    cityStatus.setText("");
                }

                if (expandIcon != null) {
                    expandIcon.setImageResource(R.drawable.sort_arrow_down_normal);
                }
            }
        }

    }

    /**
     * 本机的离线地图数据
     * 
     */
    public class MyMapAdapter extends BaseAdapter {

        private int expendPosition = -1;

        public int getCount() {
            return allUpdateList == null ? 0 : allUpdateList.size();
        }

        public Object getItem(int position) {
            return allUpdateList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView and its ViewHolder tag when one is given, so every visible field and
         * every listener must be set again on each call, or a row would show the state of a
         * previous entry.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            final MKOLUpdateElement temp = allUpdateList.get(position);

            ViewHolder vh = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(OfflineMapActivity.this)
                        .inflate(R.layout.my_map_item, parent, false);
                vh = new ViewHolder();
                vh.cityName = (TextView) convertView.findViewById(R.id.city_name);
                vh.cityStatus = (TextView) convertView.findViewById(R.id.city_status);
                vh.citySize = (TextView) convertView.findViewById(R.id.city_size);
                vh.progress = (ProgressBar) convertView.findViewById(R.id.progress);
                vh.pauseBtn = convertView.findViewById(R.id.btn_pause);
                vh.startBtn = convertView.findViewById(R.id.btn_start);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // A ratio of 100 counts as finished even if status has not yet become FINISHED; both
            // buttons are hidden in that case.
            if (temp.status == MKOLUpdateElement.FINISHED || temp.ratio == 100) {
                // 已完成的状态
                vh.startBtn.setVisibility(View.GONE);
                vh.pauseBtn.setVisibility(View.GONE);
            } else {
                // Downloading and waiting rows offer pause, and suspended and undefined rows offer
                // start. Any other status leaves the buttons as the reused view had them.
                if (temp.status == MKOLUpdateElement.DOWNLOADING) {
                    vh.startBtn.setVisibility(View.GONE);
                    vh.pauseBtn.setVisibility(View.VISIBLE);
                } else if (temp.status == MKOLUpdateElement.WAITING) {
                    vh.startBtn.setVisibility(View.GONE);
                    vh.pauseBtn.setVisibility(View.VISIBLE);  
                } else if (temp.status == MKOLUpdateElement.SUSPENDED) {
                    vh.startBtn.setVisibility(View.VISIBLE);  
                    vh.pauseBtn.setVisibility(View.GONE);
                } else if (temp.status == MKOLUpdateElement.UNDEFINED) {
                    vh.startBtn.setVisibility(View.VISIBLE);
                    vh.pauseBtn.setVisibility(View.GONE);  
                }
            }

            // ratio is used as the progress value directly, taken as a 0 to 100 percentage as the
            // checks above assume.
            vh.progress.setProgress(temp.ratio);

            vh.cityName.setText(temp.cityName);
            vh.citySize.setText("(" + OSUtil.formatDataSize(temp.serversize) + ")");

            if (temp.status == MKOLUpdateElement.FINISHED || temp.ratio == 100) {
                vh.cityStatus.setText(getString(R.string.status_downloaded));
                vh.progress.setVisibility(View.GONE);
            } else {
                vh.progress.setVisibility(View.VISIBLE);
                // The status label and the percentage are joined; a suspended entry at ratio 45
                // shows the suspended text followed by 45%.
                vh.cityStatus.setText(BDOLManager.getStatus(OfflineMapActivity.this,
                        temp.status) + temp.ratio + "%");
            }
            // Listeners are attached again on every call so that, on a reused row, they act on
            // this position's temp and not on the row's earlier entry.
            vh.startBtn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    mApp.getBDOLManager().start(temp.cityID);
                    // 要更新列表中的项目状态
                    allUpdateList = mApp.getBDOLManager().getAllUpdateInfo();
                    // The list is replaced and redrawn so the row moves from start to pause once
                    // the manager reports the new status.
                    myMapAdapter.notifyDataSetChanged();
                }
            });

            vh.pauseBtn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Pause mirrors start: the list is fetched again so the start button reappears
                    // for a suspended entry.
                    mApp.getBDOLManager().pause(temp.cityID);
                    // 要更新列表中的项目状态
                    allUpdateList = mApp.getBDOLManager().getAllUpdateInfo();
                    notifyDataSetChanged();
                }
            });

            // A long press asks for confirmation before the city's offline data is removed.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {

                public boolean onLongClick(View v) {
                    new AlertDialog.Builder(OfflineMapActivity.this)
                            .setMessage(
                                    getString(R.string.msg_remove,
                                            temp.cityName))
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            // After removal the list is fetched again so the
                                            // removed entry no longer counts toward getCount.
                                            mApp.getBDOLManager().remove(temp.cityID);
                                            allUpdateList = mApp
                                                    .getBDOLManager()
                                                    .getAllUpdateInfo();
                                            myMapAdapter.notifyDataSetChanged();
                                        }
                                    })
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                    // Returning false leaves the long click unconsumed by this listener.
                    return false;
                }
            });

            return convertView;
        }

        /**
         * 列表条目需要进行映射的对象
         * 
         * 
         */
        public class ViewHolder {
            public TextView cityName;
            public TextView cityStatus;
            public TextView citySize;
            public ProgressBar progress;
            public View pauseBtn;
            public View startBtn;
        }
    }

    /**
     * Progress updates refresh only the local-maps list; the all-cities rows keep their status
     * text until they are redrawn or onFinish runs.
     */
    @Override
    public void onDownload(int cityId, String cityName, int ratio) {
        allUpdateList = mApp.getBDOLManager().getAllUpdateInfo();
        myMapAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFinish(int cityId, String cityName) {
        // On completion both lists are refreshed, so the all-cities rows can switch from the
        // download icon to the downloaded status.
        allUpdateList = mApp.getBDOLManager().getAllUpdateInfo();
        myMapAdapter.notifyDataSetChanged();
        cityAdapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the manager stops calling back into this
        // activity once it is destroyed.
        mApp.getBDOLManager().unregisterBDOLManagerListener(this);
        if (offlineCityList != null) {
            // Empties the list this screen holds, including the current-city entry inserted at
            // index 0.
            offlineCityList.clear();
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        // Returning false lets the ExpandableListView handle the click with its default behaviour.
        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                long id) {
        // Returning false lets the list expand or collapse the group as usual; downloads are
        // started from the row's icon instead.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only the back button is routed here; it closes the screen.
        if (v == backBtn) {
            finish();
        }
    }
}
