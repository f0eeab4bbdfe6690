/*
 * Lets the user pick a city and return it to the caller, either from a province and city list
 * sorted by pinyin initial, from the current city, or through a free-text scenic search. onCreate
 * binds the ServiceAdapter, and its serviceReady callback requests the city list. The reply
 * (apiCode 1009) is stored in mApp, turned into sorted SortModel groups by setData, and only then
 * are the click listeners attached. Choosing a city, a city-less province or the current city ends
 * the activity with the name in the "CITY" extra. Searches go to the service first (apiCode 1011),
 * and an empty service reply falls back to a POI search in the current city. Both paths open
 * SearchResultActivity, and voice dictation appends its recognized text to the search box.
 */
package com.zero.app.scenicmap.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.tool.hz2py.Hz2py;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.BDFacility;
import com.zero.app.scenicmap.bean.SPoint;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.service.Provinces;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.tts.IflytekIatUtil;
import com.zero.app.scenicmap.util.JsonParser;
import com.zero.app.scenicmap.util.LatLonUtil;
import com.zero.app.scenicmap.widget.CharacterParser;
import com.zero.app.scenicmap.widget.PinyinComparator;
import com.zero.app.scenicmap.widget.SortAdapter;
import com.zero.app.scenicmap.widget.SortModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the ServiceAdapter callback for city-list and search replies, the click handler for its
 * own buttons, and the handler for the soft keyboard's search action.
 */
public class ChooseCityActivity extends BaseActivity implements
        ServiceAdapter.ServiceAdapterCallback, View.OnClickListener, TextView.OnEditorActionListener {

    LayoutInflater layoutInflater;
    private View backBtn;
    private TextView currentCity;// 当前城市
    private ExpandableListView expandListView;
    private ImageButton clearBtn;
    private ImageButton voiceBtn;
    private ImageButton searchBtn;
    private LoadingDialog mLoadingDialog;
    /**
     * Stays null until setData runs. The adapter holds the same list object, so group positions
     * from the list view index it directly.
     */
    private List<SortModel> SourceDateList;// 城市列表
    private CharacterParser characterParser;
    private PinyinComparator pinyinComparator;
    private TextView charHintTv;
    private EditText inputEt;
    private SortAdapter mListAdapter;
    /**
     * Used for the initial letter of each province and for showing names whenever the app language
     * is not "zh".
     */
    Hz2py mHz2py = new Hz2py();

    /**
     * Read from the default preferences with "zh" as the fallback, and only used to decide whether
     * the voice button stays visible. The display language comes from mApp.getLang().
     */
    private String lang;// 语言
    private ServiceAdapter mServiceAdapter;// 通信

    private static final String ACTION_INPUT = "com.iflytek.speech.action.voiceinput";
    /**
     * onActivityResult matches this request code before reading RecognizerIntent.EXTRA_RESULTS.
     */
    private static final int REQUEST_CODE_SEARCH = 1099;
    private static final String TITLE_DONE = "title_done";
    private static final String TITLE_CANCEL = "title_cancel";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every view lookup there depends on it.
        setContentView(R.layout.activity_choose_city1);
        // 隐藏软键盘，显示不弹出
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Runs before the preference check below, because that check hides voiceBtn, which
        // initViews assigns.
        this.initViews();
        // 初始化百度sdk
        initBDsdk();
        // 绑定service服务
        mServiceAdapter = new ServiceAdapter(this, this);
        // Loading starts asynchronously: once the service is bound, serviceReady fetches the city
        // list.
        mServiceAdapter.doBindService();

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);
        lang = settings.getString(getString(R.string.pref_locale), "zh");
        // Any stored language other than "zh" or "en" removes the voice button from the layout.
        if (!"zh".equals(lang) && !"en".equals(lang)) {// 只支持中英文语音
            voiceBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Created in initBDsdk. callback uses it for the city POI fallback, and the listener below
     * uses it for the suggestion search.
     */
    private MKSearch mSearch = null;// 百度搜索模块
    /**
     * Only POI results are handled; every other search callback is left empty.
     */
    private MKSearchListener mMKSearchListener = new MKSearchListener() {

        @Override
        public void onGetWalkingRouteResult(MKWalkingRouteResult result,
                int iError) {
        }

        @Override
        public void onGetTransitRouteResult(MKTransitRouteResult result,
                int iError) {
        }

        @Override
        public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
        }

        @Override
        public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,
                int arg2) {
        }

        @Override
        public void onGetPoiResult(MKPoiResult res, int type, int iError) {

            // 错误号可参考MKEvent中的定义
            if (iError != 0 || res == null
                    || type != 11) {
                Toast.makeText(ChooseCityActivity.this,
                        R.string.no_search_result, Toast.LENGTH_LONG).show();
                return;
            }
            // Each POI becomes a BDFacility with category -10. Its integer E6 latitude and
            // longitude are converted by LatLonUtil.
            if (res.getCurrentNumPois() > 0) {// 如果搜索附近的建筑
                ArrayList<MKPoiInfo> mkPois = res.getAllPoi();
                ArrayList<BDFacility> list = new ArrayList<BDFacility>();
                if (mkPois != null && mkPois.size() > 0) {
                    BDFacility bdf;
                    for (MKPoiInfo mkInfo : mkPois) {
                        bdf = new BDFacility();
                        bdf.setName(mkInfo.name);
                        bdf.setRtext(mkInfo.address);
                        bdf.setCategory(-10);
                        bdf.setLat(LatLonUtil.fromGeoToLatLng(mkInfo.pt.getLatitudeE6()));
                        bdf.setLng(LatLonUtil.fromGeoToLatLng(mkInfo.pt.getLongitudeE6()));
                        list.add(bdf);
                    }
                    if (list.size() > 0) {
                        Intent intent = new Intent();
                        // The list is passed as a Serializable ArrayList extra, so every
                        // BDFacility it holds has to serialize.
                        intent.putExtra("LIST", list);
                        intent.setClass(ChooseCityActivity.this,
                                SearchResultActivity.class);
                        ChooseCityActivity.this.startActivity(intent);
                    }
                }
            } else {// 如果是搜索建议
                // With zero POIs, the same trimmed input is sent to a suggestion search.
                mSearch.suggestionSearch(inputEt.getText().toString().trim(),
                        "");
            }

        }

        @Override
        public void onGetPoiDetailSearchResult(int arg0, int arg1) {
        }

        @Override
        public void onGetDrivingRouteResult(MKDrivingRouteResult arg0,
                int arg1) {
        }

        @Override
        public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
        }

        @Override
        public void onGetAddrResult(MKAddrInfo res, int error) {
        }
    };

    private void initBDsdk() {
        // 初始化搜索模块，注册事件监听
        mSearch = new MKSearch();
        // Registers mMKSearchListener, so the results of poiSearchInCity arrive in onGetPoiResult.
        mSearch.init(mApp.getBMapManager(), mMKSearchListener);

    }

    private void initViews() {
        currentCity = (TextView) this.findViewById(R.id.current_city);
        // The label shows pinyin unless the app language is "zh". Tapping it still returns the
        // unconverted mApp.getCurrentCity() value.
        if (!"zh".equals(mApp.getLang())) {
            currentCity.setText(mHz2py.convertHz2Py(mApp.getCurrentCity()));
        } else
            currentCity.setText(mApp.getCurrentCity());

        currentCity.setOnClickListener(this);

        layoutInflater = LayoutInflater.from(this);
        expandListView = (ExpandableListView) this
                .findViewById(R.id.list);
        // 不显示默认的分组指示图标
        expandListView.setGroupIndicator(null);
        clearBtn = (ImageButton) this.findViewById(R.id.searchbox_clean);
        voiceBtn = (ImageButton) this.findViewById(R.id.searchbox_voice);
        searchBtn = (ImageButton) this.findViewById(R.id.searchbox_submit);
        inputEt = (EditText) this.findViewById(R.id.searchbox_input);
        inputEt.setOnEditorActionListener(this);
        inputEt.addTextChangedListener(new TextWatcher() {// 为输入框添加监听器，如果输入框有文本就显示“删除”按钮

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                            int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                            int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The clear button is hidden whenever the box is empty, including after
                        // the clear button itself sets "".
                        if (s == null || s.length() <= 0) {
                            clearBtn.setVisibility(View.GONE);
                        } else
                            clearBtn.setVisibility(View.VISIBLE);
                    }
                });
        searchBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
        voiceBtn.setOnClickListener(this);
        backBtn = this.findViewById(R.id.back_button);
        backBtn.setOnClickListener(this);
        mLoadingDialog = new LoadingDialog(this);
        // Lets the back key dismiss the loading dialog while the city list is pending.
        mLoadingDialog.setCancelable(true);
    }

    /**
     * The listeners are attached only after setData, because they index SourceDateList, which stays
     * null until the city list arrives.
     */
    private void setListViewOnChildClickListener() {
        expandListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
                // Returns the city string at the tapped group and child. The SortModel order
                // matches the adapter, so the positions line up.
                String sCity = SourceDateList
                        .get(groupPosition).getProvince().getCitys()
                        .get(childPosition);
                Intent data = new Intent();
                data.putExtra("CITY", sCity);
                ChooseCityActivity.this.setResult(RESULT_OK, data);
                finish();
                // The result is already set and finish called, so the return value only tells the
                // list view the click was not consumed.
                return false;
            }
        });
        expandListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                // A province without cities is selectable itself, so its name is sent as the city.
                Provinces p = SourceDateList.get(groupPosition).getProvince();
                // A province that has cities falls through to return false, so the list view's
                // default expand or collapse still runs.
                if (p.getCitys().size() == 0) {
                    Intent data = new Intent();
                    data.putExtra("CITY", p.getName());
                    ChooseCityActivity.this.setResult(RESULT_OK, data);
                    finish();
                }
                return false;
            }
        });
    }

    // 回调函数
    @Override
    public void serviceReady() {
        // Called once the service connection is up; the city request cannot go out before that.
        getCityList();
    }

    private void getCityList() {
        // The dialog shown here is dismissed by callback whatever status comes back.
        mLoadingDialog.show();
        mServiceAdapter.getcityname();
    }

    /**
     * Tolerates a null or already hidden dialog, because callback calls it on every path.
     */
    private void dismissDialog() {
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing())
                mLoadingDialog.dismiss();
        }
    }

    /**
     * Status -10 shows a network toast. Every status dismisses the loading dialog after it is
     * handled.
     */
    @Override
    public void callback(int messageId, Result result) {
        // 网络问题
        if (result.statusCode == -10) {
            // A network failure skips all result handling: no list is built and no fallback search
            // runs.
            Toast.makeText(this, getString(R.string.network_error),
                    Toast.LENGTH_SHORT).show();
            dismissDialog();
        } else {
            if (result.statusCode == 1) {// 成功
                if (result.apiCode == 1009) {// 获取省市县
                    @SuppressWarnings("unchecked")
                    ArrayList<Provinces> list = (ArrayList<Provinces>) result.mResult;
                    // Any previous provinces are cleared before the new list is stored. setData
                    // then reads the list back from mApp.
                    mApp.getProvinces().clear();
                    mApp.setProvinces(list);
                    setData(mApp.getProvinces());
                } else if (result.apiCode == 1011) {// 搜索
                    @SuppressWarnings("unchecked")
                    ArrayList<SPoint> pois = (ArrayList<SPoint>) result.mResult;

                    // Only Scenery entries are forwarded. For example, three points of which one
                    // is a Scenery open SearchResultActivity with one item, while three
                    // non-Scenery points give a centered no-result toast.
                    if (pois.size() > 0) {// 如果搜索到
                        ArrayList<SPoint> list = new ArrayList<SPoint>();
                        for (int i = 0; i < pois.size(); i++) {
                            if (pois.get(i) instanceof Scenery) {
                                list.add(pois.get(i));
                            }
                        }
                        if (list.size() > 0) {
                            Intent intent = new Intent();
                            intent.putExtra("LIST", list);
                            intent.setClass(this, SearchResultActivity.class);
                            this.startActivity(intent);
                        } else {
                            Toast toast = Toast.makeText(this,
                                    getString(R.string.no_search_result),
                                    Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } else {// 如果搜索不到
                        // An empty service reply falls back to a POI search in the current city
                        // with the same trimmed text. The dialog is dismissed below before that
                        // reply arrives.
                        mSearch.poiSearchInCity(mApp.getCurrentCity(), inputEt
                                .getText().toString().trim());
                    }
                }
            } else {
                // A non-success status shows the server's message, or the generic request_failed
                // text when that message is empty.
                Toast.makeText(
                        this,
                        TextUtils.isEmpty(result.errorMessage) ? getString(R.string.request_failed)
                                : result.errorMessage, Toast.LENGTH_SHORT).show();
            }
            dismissDialog();
        }
    }

    private void setData(ArrayList<Provinces> list) {
        characterParser = CharacterParser.getInstance();// 汉字转拼音
        pinyinComparator = new PinyinComparator();
        // The sorted list built here is shared by the adapter and both click listeners. Replacing
        // one without the others would misalign the positions.
        SourceDateList = filledData(list);
        expandListView.setAdapter(new MyExpandableListAdapter(this,
                SourceDateList));
        // Called after the adapter is set, so any tap can already index SourceDateList.
        setListViewOnChildClickListener();
    }

    @Override
    public void onClick(View v) {
        if (v == backBtn) {
            this.finish();
        } else if (v == voiceBtn) {
            this.invokeIat();
        } else if (v == clearBtn) {
            inputEt.setText("");
        } else if (v == searchBtn) {
            // The emptiness check uses the untrimmed text, while the trimmed text is sent together
            // with the app language.
            if (!TextUtils.isEmpty(inputEt.getText().toString())) {// 搜索
                mServiceAdapter.search(inputEt.getText().toString()
                        .trim(), mApp.getLang());
            }
        } else if (v == currentCity) {
            // Returns the stored current city, not the pinyin label shown on screen.
            String sCity = mApp.getCurrentCity();
            Intent data = new Intent();
            data.putExtra("CITY", sCity);
            ChooseCityActivity.this.setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * 为ListView填充数据
     */
    private List<SortModel> filledData(ArrayList<Provinces> date) {
        List<SortModel> mSortList = new ArrayList<SortModel>();
        // Each province becomes one SortModel holding the province itself, its name and a sort
        // letter.
        int size = date.size();
        for (int i = 0; i < size; i++) {
            SortModel sortModel = new SortModel();
            sortModel.setprovinces(date.get(i));
            sortModel.setName(date.get(i).getName());
            // 汉字转换成拼音
            String pinyin = mHz2py.convertHz2Py((date.get(i).getName()));
            // Takes the first character of the pinyin in upper case, for example "beijing" gives
            // "B". The converted name must not be empty, because substring(0, 1) throws on an
            // empty string.
            String sortString = pinyin.substring(0, 1).toUpperCase();

            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                sortModel.setSortLetters(sortString.toUpperCase());
            } else {
                // Any first character outside A to Z, such as a digit, is filed under "#".
                sortModel.setSortLetters("#");
            }

            mSortList.add(sortModel);
        }
        // After sorting, getGroupView shows each letter header only above the first group that
        // carries that letter.
        Collections.sort(mSortList, pinyinComparator);
        return mSortList;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers an activity destroyed before the adapter was created.
        if (mServiceAdapter != null)
            mServiceAdapter.doUnbindService();
    }

    /**
     * Maps SortModel groups to province rows and each province's city strings to child rows. As an
     * inner class it reuses the activity's layoutInflater, mHz2py and mApp.
     */
    class MyExpandableListAdapter extends BaseExpandableListAdapter {

        private List<SortModel> list = null;
        private Context mContext;

        MyExpandableListAdapter(Context mContext, List<SortModel> list) {
            this.mContext = mContext;
            this.list = list;
        }

        // 取得指定group位子上，指定child位子的child对象。
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Children are the plain city strings of the group's province; getChildView turns them
            // into text with toString().
            return list.get(groupPosition).getProvince().getCitys()
                    .get(childPosition);
        }

        // 取得指定的group位子上，指定的child位子的id。
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are just positions, which matches hasStableIds returning false.
            return childPosition;
        }

        // 取得在指定group位子，指定child位子的view物件。
        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            // A recycled row is reused as is. A new row is inflated without a parent, so the list
            // view supplies its layout params.
            if (convertView == null)
                convertView = layoutInflater.inflate(R.layout.child_item1,
                        null);
            TextView tv_child_item = (TextView) convertView
                    .findViewById(R.id.child_txt);
            // Cities are shown as stored for "zh" and as pinyin for any other language, which
            // matches the province labels.
            if ("zh".equals(mApp.getLang()))
                tv_child_item.setText(getChild(groupPosition, childPosition)
                        .toString());
            else
                tv_child_item.setText(mHz2py
                        .convertHz2Py(getChild(groupPosition, childPosition)
                                .toString()));
            return convertView;
        }

        // 取得指定group位子上的child数量。
        @Override
        public int getChildrenCount(int groupPosition) {
            return list.get(groupPosition).getProvince().getCitys().size();
        }

        // 创建一个通用的TextView。
        public TextView getGenericView() {
            // Builds a full-width, wrap-height TextView, vertically centered and left aligned,
            // with 36 pixels of left padding.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView textView = new TextView(ChooseCityActivity.this);
            textView.setLayoutParams(lp);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textView.setPadding(36, 0, 0, 0);
            return textView;
        }

        // 取得与指定的group地位上对应的group数据。
        @Override
        public Object getGroup(int groupPosition) {
            return list.get(groupPosition);
        }

        // 传回group的数量。
        @Override
        public int getGroupCount() {
            return list.size();
        }

        // 取得指定group位子的id。
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        // 取得指定group位子的view物件。
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            SortModel m = list.get(groupPosition);
            ViewHolder holder;
            // The ViewHolder is stored as the tag when the row is first inflated, so recycled rows
            // skip the findViewById lookups.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = layoutInflater.inflate(R.layout.group_item1,
                        null);
                holder = new ViewHolder();
                holder.tvLetter = (TextView) convertView
                        .findViewById(R.id.catalog);
                holder.txt_group = (TextView) convertView
                        .findViewById(R.id.item_title);
                holder.indicate_img = (ImageView) convertView
                        .findViewById(R.id.item_arrow);
                convertView.setTag(holder);
            }

            // 根据position获取分类的首字母的Char ascii值
            int section = getSectionForPosition(groupPosition);

            // 如果当前位置等于该分类首字母的Char的位置 ，则认为此位置为当前分类的第一个位置
            if (groupPosition == getPositionForSection(section)) {
                holder.tvLetter.setVisibility(View.VISIBLE);
                holder.tvLetter.setText(m.getSortLetters());
            } else {
                holder.tvLetter.setVisibility(View.GONE);
            }

            // Province names follow the same language rule as the city rows.
            if ("zh".equals(mApp.getLang()))
                holder.txt_group.setText(m.getName());
            else
                holder.txt_group
                        .setText(mHz2py.convertHz2Py(m.getName()));
            // 判断组的展开与否
            if (isExpanded == true) {
                // The arrow reflects the isExpanded flag passed in for this bind, so it flips each
                // time the group toggles.
                holder.indicate_img.setBackgroundResource(R.drawable.arrow_up);
            } else {
                holder.indicate_img
                        .setBackgroundResource(R.drawable.arrow_down);
            }
            return convertView;
        }

        // 根据位置获取分类的首字母的Char ascii值
        public int getSectionForPosition(int position) {
            // The first sort letter is widened from char to int, for example "#" gives 35.
            return list.get(position).getSortLetters().charAt(0);
        }

        private class ViewHolder {
            TextView tvLetter;
            TextView txt_group;
            ImageView indicate_img;
        }

        // 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
        public int getPositionForSection(int section) {
            // A linear scan from the top on every group bind, returning the first index whose
            // upper-cased letter equals the section.
            for (int i = 0; i < getGroupCount(); i++) {
                String sortStr = list.get(i).getSortLetters();
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }

            // -1 matches no group position, so a section with no match never shows a header.
            return -1;
        }

        private String getAlpha(String str) {
            // Uses the same A to Z or "#" rule as filledData. A null, empty or blank string throws
            // here.
            String sortStr = str.trim().substring(0, 1).toUpperCase();
            if (sortStr.matches("[A-Z]")) {
                return sortStr;
            } else {
                return "#";
            }
        }

        // 指定位置上是否可以选择child。
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable, or the list view would not deliver onChildClick.
            return true;
        }

        // 指明group与child的ID是否稳定。
        @Override
        public boolean hasStableIds() {
            // Ids are positions, so they change whenever the list is rebuilt.
            return false;
        }

    }

    private RecognizerDialogListener recognizerDialogListener = new RecognizerDialogListener() {

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            // Each recognizer result is parsed from its JSON and appended to the existing input
            // rather than replacing it.
            String text = JsonParser.parseIatResult(results.getResultString());
            inputEt.append(text);
            // Moves the cursor to the end so further typing or dictation continues after the
            // appended text.
            inputEt.setSelection(inputEt.getText().length());
        }

        @Override
        public void onError(SpeechError error) {
        }

    };

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // 点击软键盘搜索
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // event is null when the IME sends the action without a key event. Checking
            // ACTION_DOWN otherwise keeps a key press from searching on both down and up.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                if (!TextUtils.isEmpty(inputEt.getText().toString())) {// 搜索
                    mServiceAdapter.search(inputEt.getText()
                            .toString().trim(), mApp.getLang());
                }
            }
        }
        // Every editor action is reported as handled, not just search.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SEARCH
                && resultCode == RESULT_OK) {
            String res;
            ArrayList<String> results = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Takes the first recognition result and appends it to the current input, placing the
            // cursor at the end.
            res = results.get(0);
            String text = inputEt.getText().toString() + res;
            inputEt.setText(text);
            inputEt.setSelection(text.length());
        }
        // Runs for every request, so results for other request codes still reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 听写UI。
     */
    public void invokeIat() {
        // start the custom dialog
        RecognizerDialog mDialog = IflytekIatUtil.getIatDialog(this);
        mDialog.setListener(recognizerDialogListener);
        mDialog.show();
    }
}
