/*
 * Shows one scenery on a Baidu map: the Scenery passed in the DATA extra names the place, the
 * bound ServiceAdapter fetches its detail and facilities, and FacilitiesOverlay draws them,
 * filtered by the category grid. Location fixes from BDLocationHelper move the my-location marker
 * and are stored on the application object. Each fix is also tested against every facility's
 * radius, so a point is handed to a speech activity when the user walks into it. Control starts in
 * onCreate, which builds the views and binds the service; serviceReady then issues the queries
 * whose answers arrive in callback. checkedItems, categories, the overlay filter and FilterAdapter
 * all share one index order.
 */
package com.zero.app.scenicmap.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapStatus;
import com.baidu.mapapi.map.MKMapStatusChangeListener;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zero.app.scenicmap.ActivityStateManager;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.Constants;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bd.BDLocationHelper;
import com.zero.app.scenicmap.bd.FacilitiesOverlay;
import com.zero.app.scenicmap.bd.FacilityOverlayItem;
import com.zero.app.scenicmap.bean.Announcement;
import com.zero.app.scenicmap.bean.SPoint;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.bean.SceneryDetail;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.LatLonUtil;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.util.OSUtil;
import com.zero.app.scenicmap.widget.ClusterView;

import java.util.ArrayList;

/**
 * The activity is its own listener for language choice, location fixes, service results, view
 * clicks, marker clicks and map status, so the interface callbacks below are its entry points;
 * onClick tells the click sources apart by comparing the view with the stored fields.
 */
public class ScMapActivity extends BaseActivity implements LangFragment.OnLanguageSelectListener, BDLocationListener, ServiceAdapter.ServiceAdapterCallback, View.OnClickListener, FacilitiesOverlay.OnMarkerClickedListener, MKMapStatusChangeListener, MKMapViewListener{

    private ImageButton sosBtn;
    /**
     * MapView 是地图主控件
     */
    private MapView mMapView = null;
    private View backBtn;
    private ImageView filterBtn;
    /**
     * Id returned by getsc; callback accepts a 1003 answer only when its messageId equals this, so
     * any other 1003 answer is ignored.
     */
    private int getSceneyInfoTaskID;
    private ImageView langBtn;
    private TextView scNameTv;
    private ImageView mapTypeBtn;
    /**
     * Mirrors the map's satellite mode, because the toggle in onClick reads this flag instead of
     * asking the MapView.
     */
    private boolean isSatellite = false;
    private BDLocationHelper mBDLocationHelper;
    /**
     * Reused for every fix: onReceiveLocation overwrites its fields and passes it to
     * mLocationOverlay.
     */
    private LocationData locData = new LocationData();
    /**
     * Last fix that passed the filter in onReceiveLocation; it stays null until the first accepted
     * fix, so the 10 m check is skipped for that first one.
     */
    private BDLocation mLastLocation;
    private MyLocationOverlay mLocationOverlay;
    private GridView gridView;
    private CheckBox allCheckBox;
    private View zoomControler;
    private ServiceAdapter mServiceAdapter;
    private LoadingDialog mLoadingDialog;
    private SceneryDetail sceneryInfo;
    private FacilitiesOverlay mFacilitiesOverlay;
    /**
     * Previous status seen by onMapStatusChange, used only to detect zoom changes.
     */
    private MKMapStatus lastkMapStatus;
    private FilterAdapter filterAdapter;
    /**
     * Parallel to categories: checkedItems[i] says whether category i is shown, and that
     * category's overlay filter key is i+2.
     */
    private boolean[] checkedItems;
    private String[] categories;
    
    private ImageButton zoomInBtn;
    private ImageButton zoomOutBtn;
    
    private Scenery scenery;
    
    private ViewStub guide;
    
    private SharedPreferences mConfig;
    private SharedPreferences.Editor editor;
    
    private LangFragment langLl;

    @Override
    protected void onPause() {
        // The MapView has to follow the activity lifecycle, so each of these hooks forwards to it.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mMapView.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sc_map);
        
        // Must be present: initView reads the scenery's name at once, and serviceReady later uses
        // its id.
        this.scenery = (Scenery) getIntent().getSerializableExtra("DATA");
        // initView runs before categories is loaded, so at this point FilterAdapter.getCount
        // returns 0 through its null check.
        initView();
        
        mBDLocationHelper = BDLocationHelper.getInstance(this);
        mBDLocationHelper.registerLocationListener(this);
        
        categories = getResources().getStringArray(R.array.category);
        // Every category starts checked.
        checkedItems = new boolean[categories.length];
        for(int i=0;i<categories.length;i++){
            checkedItems[i] = true;
        }
        
        mLoadingDialog =  new LoadingDialog(this);
        mLoadingDialog.setCancelable(true);
        
        // serviceReady is the callback that starts the queries; mLoadingDialog is created before
        // binding because getQuery shows it.
        mServiceAdapter = new ServiceAdapter(this,this);
        mServiceAdapter.doBindService();
        
        this.guide = (ViewStub) findViewById(R.id.guide);
        
        mConfig = getSharedPreferences(Constants.CONFIG_NAME, MODE_PRIVATE);
        editor = mConfig.edit();
        
        // The guide stub is inflated until its OK button has been pressed once; the flag is kept
        // in the Constants.CONFIG_NAME preferences, so later launches skip the guide.
        if(!mConfig.getBoolean("sc_guide_click", false)){
            final View view = guide.inflate();
            View guideBtn = view.findViewById(R.id.okBtn);
            guideBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    view.setVisibility(View.GONE);
                    editor.putBoolean("sc_guide_click", true);
                    editor.commit();
                }
            });
        }
    }
    
    /**
     * The dialog is shown and the task id is recorded so callback can match the answer; callback
     * closes the dialog for any status other than -10.
     */
    public void getQuery(int sceneryId){
        mLoadingDialog.show();
        getSceneyInfoTaskID = mServiceAdapter.getsc(sceneryId, 0, Constants.MAP_BAIDU ,mApp.getLang());
    }
    
    /**
     * Rebuilds the overlay filter from scratch: each checked index i adds key i+2. For example,
     * with three categories all checked the filter becomes {2, 3, 4}, and with none checked it
     * stays empty. The overlay and the grid are both refreshed, so the icons match checkedItems.
     */
    public void setCheckedAll(boolean checked){
        mFacilitiesOverlay.getFilter().clear();
        for(int i=0;i<checkedItems.length;i++){
            checkedItems[i] = checked;
            if(checkedItems[i]){
                mFacilitiesOverlay.getFilter().add(Integer.valueOf(i+2));
            }else{
                mFacilitiesOverlay.getFilter().remove(Integer.valueOf(i+2));
            }
        }
        mFacilitiesOverlay.notifyDatasetChanged();
        filterAdapter.notifyDataSetChanged();
    }
    
    private void initView() {
        this.scNameTv = (TextView) findViewById(R.id.scName);
        this.scNameTv.setText(this.scenery.getName());
        
        // The language fragment is declared in the layout and hidden right after lookup; langBtn
        // toggles it in onClick.
        this.langLl = (LangFragment) getSupportFragmentManager().findFragmentById(R.id.lang_layout);
        
        this.allCheckBox = (CheckBox) findViewById(R.id.all_check);
        this.allCheckBox.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                setCheckedAll(allCheckBox.isChecked());
            }
        });
        
        getSupportFragmentManager().beginTransaction().hide(langLl).commit();
        this.langBtn = (ImageView) findViewById(R.id.lang_btn);
        this.langBtn.setOnClickListener(this);
        
        this.mapTypeBtn = (ImageView) findViewById(R.id.maptype_btn);
        this.mapTypeBtn.setOnClickListener(this);
        
        this.zoomInBtn = (ImageButton) findViewById(R.id.zoomInBtn);
        this.zoomInBtn.setOnClickListener(this);
        
        this.zoomOutBtn = (ImageButton) findViewById(R.id.zoomOutBtn);
        this.zoomOutBtn.setOnClickListener(this);
        
        this.sosBtn = (ImageButton) findViewById(R.id.sos_btn);
        this.sosBtn.setOnClickListener(this);
        
        this.zoomControler = findViewById(R.id.zoomControler);
        
        this.backBtn = findViewById(R.id.back_button);
        this.backBtn.setOnClickListener(this);
        
        this.filterBtn = (ImageView) findViewById(R.id.filterBtn);
        this.filterBtn.setOnClickListener(this);
        
        this.gridView = (GridView) findViewById(R.id.gridview);
        this.gridView.setAdapter(this.filterAdapter = new FilterAdapter());
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles one category and restyles only the tapped row through its ViewHolder
                // instead of rebuilding the grid; position p maps to filter key p+2, as in
                // setCheckedAll.
                checkedItems[position] = !checkedItems[position];
                
                FilterAdapter.ViewHolder holder = (FilterAdapter.ViewHolder) view.getTag();
                holder.setSelected(checkedItems[position]);
                
                if(checkedItems[position]){
                    mFacilitiesOverlay.getFilter().add(Integer.valueOf(position+2));
                }else{
                    mFacilitiesOverlay.getFilter().remove(Integer.valueOf(position+2));
                }
                
                mFacilitiesOverlay.notifyDatasetChanged();
            }
        });
        
        // 地图初始化
        this.mMapView = (MapView) findViewById(R.id.bmapView);
        // Tapping the map closes the filter panel the same way a filterBtn press on the open panel
        // does, and restores the closed icon.
        this.mMapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterBtn.setImageResource(R.drawable.ic_filter2);
                allCheckBox.setVisibility(View.GONE);
                gridView.setVisibility(View.GONE);
            }
        });
        // The compass and the scale bar are placed from the top bar and zoom controls in pixels,
        // with dip values converted by OSUtil.dip2px.
        this.mMapView.getController().setCompassMargin(OSUtil.dip2px(getApplicationContext(), 38) , findViewById(R.id.topbar).getBottom() + OSUtil.dip2px(getApplicationContext(), 30));
        this.mMapView.setScaleControlPosition(this.zoomControler.getLeft() , this.zoomControler.getTop() - OSUtil.dip2px(getApplicationContext(), 38));
        this.mMapView.getController().enableClick(true);
        // Initial view is zoom 16 centred on Constants.GL_LAT/GL_LNG; callback replaces it by
        // zooming to the facilities' bounds once they arrive.
        MKMapStatus status = new MKMapStatus();
        status.zoom = 16.0f;
        status.targetGeo = LatLonUtil.fromLatLngToGeoPoint(Constants.GL_LAT, Constants.GL_LNG);
        this.mMapView.getController().setMapStatusWithAnimation(status);
        this.mMapView.showScaleControl(true);
        // Built-in zoom buttons are off, and zoomInBtn and zoomOutBtn drive the controller
        // instead.
        this.mMapView.setBuiltInZoomControls(false);
        this.mMapView.regMapStatusChangeListener(this);
        this.mMapView.regMapViewListener(mApp.getBMapManager(), this);
        
        this.mLocationOverlay = new MyLocationOverlay(this.mMapView);
        this.mLocationOverlay.enableCompass();
        this.mLocationOverlay.setMarker(getResources().getDrawable(R.drawable.location));
        this.mMapView.getOverlays().add(this.mLocationOverlay);
        this.mLocationOverlay.setLocationMode(MyLocationOverlay.LocationMode.NORMAL);
        
        // The overlay gets the ClusterView from the layout and reports taps to onMarkerClicked.
        this.mFacilitiesOverlay = new FacilitiesOverlay(this,this.mMapView, (ClusterView) findViewById(R.id.cluster));
        this.mFacilitiesOverlay.setOnFacilityClickedListener(this);
        this.mMapView.getOverlays().add(this.mFacilitiesOverlay);
        
    }

    @Override
    public void onLanguageSelect(String lang) {
        // The language is stored under pref_locale in the default preferences and on the
        // application. The activity then restarts itself with the same intent, so the DATA extra
        // is reused and getQuery fetches the detail again in the new language.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(getString(R.string.pref_locale), lang);
        editor.commit();
        mApp.setLang(lang);  
        
        finish();
        startActivity(getIntent());
    }
    
    @Override
    public void serviceReady() {
        // Runs once the service binding is ready; both requests need mServiceAdapter and the
        // scenery id.
        getQuery(this.scenery.getId());
        mServiceAdapter.setFavNotice(this.scenery.getId());
    }

    @Override
    public void callback(int messageId, Result result) {
        // -10: network error
        if(result.statusCode == -10){
            MyToast.show(this, getString(R.string.network_error), Toast.LENGTH_SHORT, Gravity.BOTTOM);
        }else{
            // Only status 1 is handled, and within it apiCode selects the kind of answer; any
            // other status goes straight on to closing the dialog.
            switch(result.statusCode){
            case 1:
                switch(result.apiCode){
                case 1003:
                    // scenery detail
                    if(getSceneyInfoTaskID == messageId){
                        this.sceneryInfo = (SceneryDetail)result.mResult;
                        scNameTv.setText(sceneryInfo.getScenery().getName());
                        mFacilitiesOverlay.setFacilities(this.sceneryInfo.getFacilities());
                        
                        if(this.mMapView != null){
                            // The bound is copied, then its height and width are passed as the
                            // latitude and longitude spans and its centre becomes the GeoPoint, so
                            // the rect's y is latitude and its x is longitude, in GeoPoint's
                            // integer units.
                            Rect rect = new Rect(mFacilitiesOverlay.getBound());
                            this.mMapView.getController().zoomToSpan(rect.height(), rect.width());
                            this.mMapView.getController().setCenter(new GeoPoint(rect.centerY(), rect.centerX()));
                        }
                        mFacilitiesOverlay.notifyDatasetChanged();
                    }
                    break;
                case 1017:
                    // favourite notices
                    @SuppressWarnings("unchecked")
                    ArrayList<String> list = (ArrayList<String>)result.mResult;
                    // The application's favourite list is cleared and refilled with the same list
                    // handed to the service adapter, so both hold the latest answer.
                    mApp.getFavList().clear();
                    this.mServiceAdapter.setFavList(list);
                    mApp.getFavList().addAll(list);
                    break;
                case 1019:
                    System.out.println("notice tag set successfully!");
                    break;
                case 1010:
                    // announcement
                    Announcement tmp = (Announcement) result.mResult;
                    long current = System.currentTimeMillis();
                    
                    // Expiry is compared in seconds: current milliseconds are divided by 1000, so
                    // 1,500,000 ms becomes 1,500 s, and the notice counts only while that is below
                    // getExpiry. A non-empty rtext then sends ACTION_NOTICE_RECEIVED as a local
                    // broadcast whose intent carries no data.
                    if ( current / 1000 < tmp.getExpiry()){
                        System.out.println(tmp);
                        if(!TextUtils.isEmpty(tmp.getRtext())){
                            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
                            Intent i = new Intent(Constants.ACTION_NOTICE_RECEIVED);
                            mgr.sendBroadcast(i);
                        }
                    } else
                        System.out.println("公告已过期,skip!");
                    break;
                }
                break;
            }
            dismissMyDialog();
        }
        
    }

    private void dismissMyDialog() {
        // Does nothing when the dialog was never made or is already closed.
        if(mLoadingDialog != null && mLoadingDialog.isShowing()){
            mLoadingDialog.dismiss();
        }
        
    }

    /**
     * Feeds the filter grid: a position indexes categories, Constants.filterIcons and checkedItems
     * together, so all three need the same order, and filterIcons needs at least as many entries
     * as categories.
     */
    class FilterAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return  categories == null ? 0 : categories.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row stores its views in a ViewHolder tag and a reused row
            // reads them back. Text, icon and selected state are then rebound for the position.
            if(convertView == null){
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.filter_item, parent, false);
                holder.iconIv = ((ImageView) convertView.findViewById(R.id.icon));
                holder.textTv = ((TextView) convertView.findViewById(R.id.text));
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            
            holder.textTv.setText(categories[position]);
            holder.iconIv.setBackgroundResource(Constants.filterIcons[position]);
            
            if(checkedItems[position]){
                holder.iconIv.setSelected(true);
                holder.textTv.setSelected(true);
            }else{
                holder.iconIv.setSelected(false);
                holder.textTv.setSelected(false);
            }
            return convertView;
        }
        
        class ViewHolder{
            public ImageView iconIv;
            public TextView textTv;
            
            /**
             * Lets onItemClick restyle one visible row directly; does nothing while either view is
             * unset.
             */
            public void setSelected(boolean selected){
                if(iconIv != null && textTv != null){
                    if(selected){
                        iconIv.setSelected(true);
                        textTv.setSelected(true);
                    }else{
                        iconIv.setSelected(false);
                        textTv.setSelected(false);
                    }
                }
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        if(v == this.backBtn){
            finish();
        }else if(v == this.filterBtn){
            // Grid visibility is the panel state: if the grid is visible the panel closes with
            // ic_filter2, otherwise it opens with ic_filter3 and the select-all box.
            if(gridView.getVisibility() == View.VISIBLE){
                this.filterBtn.setImageResource(R.drawable.ic_filter2);
                this.allCheckBox.setVisibility(View.GONE);
                this.gridView.setVisibility(View.GONE);
            }else{
                this.filterBtn.setImageResource(R.drawable.ic_filter3);
                this.allCheckBox.setVisibility(View.VISIBLE);
                this.gridView.setVisibility(View.VISIBLE);
            }
        }else if(v == this.mapTypeBtn){
            if(isSatellite == true){
                this.mMapView.setSatellite(false);
                isSatellite = false;
            }else{
                this.mMapView.setSatellite(true);
                isSatellite = true;
            }
        }else if(v == zoomInBtn){
            this.mMapView.getController().zoomIn();
        }else if(v == zoomOutBtn){
            this.mMapView.getController().zoomOut();
        }else if(v == langBtn){
            if(langLl.isHidden()){
                getSupportFragmentManager().beginTransaction().show(langLl).commit();
            }else{
                getSupportFragmentManager().beginTransaction().hide(langLl).commit();
            }
        }else if(v == this.sosBtn){
            // Without a login token the user goes to LoginActivity instead; the OK handler below
            // reads getToken().token, which is non-null when the dialog opens.
            if(this.mApp.getToken() == null){
                Intent intent = new Intent(this,LoginActivity.class);
                startActivity(intent);
            }else{
                View layout = getLayoutInflater().inflate(R.layout.sos_dialog, null);
                // A new dialog is built on each press; cancel closes it and OK reports the
                // position and dials.
                final Dialog dialog = new Dialog(this, R.style.DialogTheme);
                dialog.setContentView(layout);
                
                View cancelBtn = layout.findViewById(R.id.cancelBtn);
                View okBtn = layout.findViewById(R.id.okBtn);
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                
                okBtn.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // The coordinates are the last fix stored by onReceiveLocation() through
                        // mApp.setLastLocation(). ACTION_CALL dials at once without a confirmation
                        // screen and needs the CALL_PHONE permission. With no fix yet there is no
                        // place to report, and only the call is made.
                        if (mApp.getLastLocation() != null)
                            mServiceAdapter.sos(mApp.getToken().token, mApp.getLastLocation().getLatitude(), mApp.getLastLocation().getLongitude());
                        
                        Intent phoneIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:120"));
                        startActivity(phoneIntent);
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    public void onMarkerClicked(FacilityOverlayItem item) {
        // An item groups facilities: several open ClusterListActivity with the whole list, and a
        // single one goes straight to speech. This assumes every item holds at least one facility.
        if(item.getFacilities().size() > 1){
            Intent intent = new Intent(this,ClusterListActivity.class);
            intent.putExtra("DATA", item.getFacilities());
            startActivity(intent);
        }else{
            toTts(item.getFacilities().get(0));
        }
    }

    private void toTts(SPoint sPoint){
        Intent intent = new Intent();
        intent.putExtra("DATA", sPoint);
        // Language "zh" picks IflytekTtsActivity, and any other value, null included, picks
        // GoogleTtsActivity; both receive the point as DATA.
        if("zh".equals(mApp.getLang()))
            intent.setClass(this, IflytekTtsActivity.class);
        else
            intent.setClass(this, GoogleTtsActivity.class);
        startActivity(intent);
    }

    
    @Override
    public void onMapStatusChange(MKMapStatus mkMapStatus) {
        // The first status is only recorded. Later statuses redraw the facilities when the zoom
        // differs, for example from 16.0 to 17.0, while panning at the same zoom does nothing.
        if(this.lastkMapStatus != null){
            if(this.lastkMapStatus.zoom != mkMapStatus.zoom){
                this.mFacilitiesOverlay.notifyDatasetChanged();
            }
        }
        this.lastkMapStatus = mkMapStatus;
        
    }

    @Override
    public void onMapMoveFinish() {
        
    }

    @Override
    public void onClickMapPoi(MapPoi arg0) {
        
    }

    @Override
    public void onGetCurrentMap(Bitmap arg0) {
        
    }

    @Override
    public void onMapAnimationFinish() {
        
    }

    @Override
    public void onMapLoadFinish() {
        
    }
    
    @Override
    protected void onDestroy() {
        // The MapView is destroyed first, then the location listener and the service binding set
        // up in onCreate are released.
        mMapView.destroy();
        super.onDestroy();
        mBDLocationHelper.unRegisterLocationListener(this);
        mServiceAdapter.doUnbindService();
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // An exception here is printed and the fix is dropped; mLastLocation and the application
        // copy are set last, so they keep the previous fix.
        try {
            // ignore invalid locations and moves shorter than 10 meters
            if (location == null 
                    || !LatLonUtil.isLocationValid(location.getLatitude(), location.getLongitude())
                    || mMapView == null
                    || (mLastLocation != null && LatLonUtil.getDistance(location.getLongitude(), location.getLatitude(), mLastLocation.getLongitude(), mLastLocation.getLatitude()) < 10.0F))
                return;
            // An accepted fix is copied into the reused locData and shown on the location overlay,
            // then the map is redrawn.
            locData.speed = location.getSpeed();
            locData.latitude = location.getLatitude();
            locData.longitude = location.getLongitude();
            locData.direction = location.getDirection();
            locData.accuracy = location.getRadius();
            mLocationOverlay.setData(locData);
            mMapView.refresh();
            
            // The radius test runs for the first fix and for moves over 10 by this GeoPoint
            // distance; the marker update above does not depend on it.
            if(mLastLocation == null 
                    || LatLonUtil.getDistance(LatLonUtil.fromLatLngToGeoPoint(mLastLocation.getLatitude(), mLastLocation.getLongitude()), LatLonUtil.fromLatLngToGeoPoint(location.getLatitude(), location.getLongitude())) > 10.0F)
                testSPoint(location);
            // Stored after the tests, so the next fix is measured against this one and the SOS
            // dialog reads it from the application.
            this.mLastLocation = location;
            mApp.setLastLocation(location);
        }catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Static, so it is shared by every instance of this activity: while one testSPoint call runs,
     * any other returns at once.
     */
    private static boolean lastTestFinish = true;
    private void testSPoint(BDLocation location) {
        if(!lastTestFinish)
            return;
        lastTestFinish = false;
        // Facilities are checked only when the state recorded for "TtsActivity" is REMOVE; any
        // other state skips this fix.
        ActivityStateManager.ActivityState.State state = ActivityStateManager.getActivityState("TtsActivity");
        if(state == ActivityStateManager.ActivityState.State.REMOVE){
            for(SPoint point : this.mFacilitiesOverlay.getFacilities()){
                // Points with radius 0 or invalid coordinates never trigger. A point's stored
                // coordinates are converted from WGS84 to Baidu before being measured against the
                // fix.
                if (point.getRadius() != 0
                        && LatLonUtil.isLocationValid(point.getLat(), point.getLng())) {
                    GeoPoint gp = LatLonUtil.fromWgs84ToBaidu(point.getLat(), point.getLng());
                    
                    double distance = DistanceUtil.getDistance(LatLonUtil.fromLatLngToGeoPoint(location.getLatitude(), location.getLongitude()), gp);
                    
                    // speak each point once when entering its radius
                    if(distance > 0 && distance <= point.getRadius()){
                        if(!this.mApp.getHistory().isSpoke(point)){
                            this.mApp.getHistory().update(point);
                            toTts(point);
                        }
                    }
                } 
            }
        }else{
            System.out.println("last tts is not finish!");
        }
        // Reset after the scan, so the next accepted fix can run the test again.
        lastTestFinish = true;
    }
}
