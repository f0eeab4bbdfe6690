/*
 * Shows the detail page of one scenery passed in the launching intent and lets the user favorite
 * it, comment on it, navigate to it, download its offline map and open related screens. onCreate
 * fills the views from the intent's copy of the scenery and binds two services. When
 * ServiceAdapter reports ready, serviceReady requests the full scenery info and its comments.
 * callback then routes each result by apiCode: 1007 refreshes the views through fillData, 1060
 * fills the comment list, and 1015/1016 update the favorite state. Download progress from the
 * offline service reaches onDownload/onFinish, which act only when the id matches the shown
 * scenery.
 */
package com.zero.app.scenicmap.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Announcement;
import com.zero.app.scenicmap.bean.Comment;
import com.zero.app.scenicmap.bean.OfflineInfo;
import com.zero.app.scenicmap.bean.Photo;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.service.OfflineDataService;
import com.zero.app.scenicmap.service.OfflineDownloadServiceHelper;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.BaiNavUtil;
import com.zero.app.scenicmap.util.LatLonUtil;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.util.OSUtil;
import com.zero.app.scenicmap.widget.AView;
import com.zero.app.scenicmap.widget.CloudView;
import com.zero.app.scenicmap.widget.ObservableScrollView;

import java.util.ArrayList;

public class ViewSceneryActivity extends BaseActivity implements View.OnClickListener,ServiceAdapter.ServiceAdapterCallback,OfflineDataService.OfflineDataListener {
    /**
     * Request code for CommentActivity; onActivityResult checks it before inserting the new
     * comment.
     */
    private static final int REQUEST_ADD = 5;
    private Scenery mScenery;
    private DisplayImageOptions options;
    private TextView contentTv;
    private TextView scName;
    private TextView likeTv;
    private TextView visitTv;
    private TextView actionbarText;
    private ImageView imageIv;
    private LoadingDialog mLoadingDialog;
    private AView aView;
    private View speakerBtn;
    private View buyBtn;
    private View shareBtn;
    private View favoriteBtn;
    private View tripBtn;
    private View thirdPartBtn;
    private View backBtn;
    private View contentContainer;
    private View bottomBar;
    private View actionbarBg;
    private ListView listView;
    private View navBtn;
    private TextView loadMoreBtn;
    private View commentBtn;
    private ImageView upArrow;
    /**
     * False while the description is clamped to two lines; each tap on the content container flips
     * it.
     */
    private boolean isExpend = false;
    private ObservableScrollView mObservableScrollView;
    /**
     * Makes the scroll-to-top after the comments arrive happen only once.
     */
    private boolean isFirstLoad = true;
    private CommentListAdapter commentListAdapter;
    private ServiceAdapter mServiceAdapter;
    private OfflineDownloadServiceHelper mOfflineDownloadServiceHelper;
    private View downloadMapBtn;
    private TextView offlineSizeTv;
    /**
     * Taken from the intent's scenery in onCreate and not replaced when a 1007 result replaces
     * mScenery; fillData compares its timestamp with the local download record to offer an update.
     */
    private OfflineInfo lastestOfflineInfo;
    private View offlineIv;
    private CloudView offlineProgress;
    /**
     * Set only when the header image finishes loading; a tap on a single image opens the
     * disk-cached file only after that.
     */
    boolean imageLoaded = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scenery_new);

        // Keeps the keyboard hidden on entry and resizes the window when it does show.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Precondition: the intent carries a Scenery under "DATA", since the next line
        // dereferences it at once.
        mScenery=(Scenery)getIntent().getSerializableExtra("DATA");
        lastestOfflineInfo=mScenery.offlineInfo;
        // initView reads mScenery, so it must follow the line above; initOther sets the adapter on
        // listView, which initView assigns.
        initView();
        initOther();
    }

    private void initOther() {
        // The header image is stretched to the view and cached on disk. The disk cache matters
        // because the single-image tap opens the file from ImageLoader's disk cache.
        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .showImageOnLoading(R.drawable.loading4)
                .showImageOnFail(R.drawable.loading4)
                .showImageForEmptyUri(R.drawable.loading4)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        commentListAdapter=new CommentListAdapter(this);
        listView.setAdapter(commentListAdapter);
        mLoadingDialog=new LoadingDialog(this);
        mLoadingDialog.setCancelable(true);
        mServiceAdapter=new ServiceAdapter(this,this);
        // Data loading starts in serviceReady once this binding completes, not here.
        mServiceAdapter.doBindService();
        mOfflineDownloadServiceHelper=new OfflineDownloadServiceHelper(this,this);
        // Passes this as the OfflineDataListener, so download progress reaches onDownload and
        // onFinish.
        mOfflineDownloadServiceHelper.bindService(this);

    }

    /**
     * init ui components
     *
     */
    private void initView(){
        visitTv=(TextView)findViewById(R.id.sc_visit);
        likeTv=(TextView)findViewById(R.id.sc_like);
        listView=(ListView)findViewById(R.id.list);
        navBtn=findViewById(R.id.navBtn);
        loadMoreBtn=(TextView)findViewById(R.id.more);
        loadMoreBtn.setOnClickListener(this);
        commentBtn=findViewById(R.id.commentBtn);
        commentBtn.setOnClickListener(this);
        navBtn.setOnClickListener(this);
        downloadMapBtn=findViewById(R.id.downloadMapBtn);

        offlineSizeTv=(TextView)findViewById(R.id.offline_size);
        offlineProgress=(CloudView)findViewById(R.id.offline_progress);
        offlineIv=findViewById(R.id.offlineIv);
        speakerBtn=findViewById(R.id.speaker);
        speakerBtn.setOnClickListener(this);
        tripBtn=findViewById(R.id.trip);
        tripBtn.setOnClickListener(this);
        buyBtn=findViewById(R.id.buy);
        buyBtn.setOnClickListener(this);
        thirdPartBtn=findViewById(R.id.thirdPart);
        thirdPartBtn.setOnClickListener(this);

        aView=(AView)findViewById(R.id.level_a);
        aView.setANum(mScenery.levelA);
        shareBtn=findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(this);
        favoriteBtn=findViewById(R.id.favoriteBtn);
        favoriteBtn.setOnClickListener(this);

        // The favorite list holds ids as strings, so the id goes through String.valueOf here and
        // in callback's add and remove.
        if (mApp.getFavList().contains(String.valueOf(mScenery.getId()))) {
            //is fav
            favoriteBtn.setSelected(true);
        }else{
            //not fav
            favoriteBtn.setSelected(false);
        }

        contentContainer=findViewById(R.id.content_container);
        contentContainer.setOnClickListener(this);
        imageIv=(ImageView)findViewById(R.id.image);
        imageIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With more than one image, all their URLs open in the gallery. With exactly one,
                // the cached file opens, but only once it has loaded. With none, the tap does
                // nothing.
                if (mScenery.getImgs().size() > 1) {
                    Intent intent = new Intent(ViewSceneryActivity.this, GalleryActivity.class);
                    intent.putExtra("TITLE", "画廊");
                    ArrayList<String> data = new ArrayList<String>();
                    for (Photo photo : mScenery.getImgs()) {
                        data.add(photo.getImg());
                    }
                    intent.putExtra("DATA", data);
                    startActivity(intent);
                } else if(mScenery.getImgs().size()==1){
                    if (imageLoaded) {
                        openImageInSystem(ViewSceneryActivity.this, ImageLoader.getInstance().getDiskCache().get(mScenery.getImgs().get(0).getImg()));
                    }
                }
            }
        });
        upArrow=(ImageView)findViewById(R.id.arrow);
        // Starts collapsed, so the down arrow matches the two-line limit set on the description
        // below.
        upArrow.setImageResource(R.drawable.ic_arrow_down);
        actionbarText=(TextView)findViewById(R.id.actionbar_text);
        actionbarText.setText(mScenery.getName());
        scName=(TextView)findViewById(R.id.sc_name);
        scName.setText(mScenery.getName());
        contentTv=(TextView)findViewById(R.id.content);
        contentTv.setText(mScenery.getRtext());
        contentTv.setMaxLines(2);


        contentContainer=findViewById(R.id.content_container);
        backBtn=findViewById(R.id.back_button);
        backBtn.setOnClickListener(this);
        bottomBar=findViewById(R.id.bottomBar);
        actionbarBg=findViewById(R.id.actionbar_bg);
        // The action bar background starts fully transparent and fades in as the page scrolls.
        actionbarBg.getBackground().setAlpha(0);

        mObservableScrollView=(ObservableScrollView)findViewById(R.id.scrollView);
        mObservableScrollView.setOnScrollListener(new ObservableScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(int scrollY, int dir) {
                // fade the action bar in while scrolling past the header image
                int height=imageIv.getHeight();
                // Alpha per pixel of scroll. Example: with a header 400 px tall, radio is 0.6375,
                // so scrollY 200 gives alpha 127 (127.5 truncated); from scrollY 400 on, alpha is
                // 255 and the title shows.
                float radio=255f/height;
                // Negative scroll positions change nothing.
                if(scrollY>=0){
                    if(scrollY>=height){
                        actionbarBg.getBackground().setAlpha(255);
                        actionbarText.setVisibility(View.VISIBLE);
                    }else{
                        actionbarText.setVisibility(View.GONE);
                        actionbarBg.getBackground().setAlpha((int) (scrollY*radio));
                    }

                    // A dir of 1 shows the bottom bar; any other value hides it.
                    if(dir==1){
                        bottomBar.setVisibility(View.VISIBLE);
                    }else{
                        bottomBar.setVisibility(View.GONE);
                    }
                }
            }
        });

    }

    /**
     * fill data into corresponding view using built-in data(scenery)
     *
     * @param spoint
     */
    private void fillData(final Scenery spoint) {
        // Called with the scenery from a 1007 result. It refreshes the texts, then picks the
        // offline-map state. If the scenery is flagged offline, the map counts as downloaded
        // unless the server info is newer, in which case an update is offered. Otherwise the local
        // download record decides: with no record the download icon and server size show, and with
        // a record the download's current ratio shows.
        actionbarText.setText(spoint.getName());
        scName.setText(spoint.getName());
        likeTv.setText(spoint.like+" 喜欢");
        visitTv.setText(spoint.visit+" 去过");
        // Reads mScenery, which is the same object as spoint in the only call from callback.
        contentTv.setText(mScenery.getRtext());
        if(spoint.offline){
            offlineProgress.setVisibility(View.VISIBLE);
            offlineProgress.setProgress(100);
            offlineIv.setVisibility(View.GONE);
            OfflineInfo offlineInfoLocal = mApp.getCMOLManager().getHistroy(spoint.getId());
            // Both records must exist. Example: a server timestamp of 200 against a local one of
            // 100 shows the update text, and the click re-queues the newer info.
            if(lastestOfflineInfo!=null && offlineInfoLocal!=null && lastestOfflineInfo.timestamp > offlineInfoLocal.timestamp){
                offlineProgress.setVisibility(View.GONE);
                offlineSizeTv.setVisibility(View.VISIBLE);
                offlineSizeTv.setText(R.string.status_update);
                downloadMapBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        offlineProgress.setVisibility(View.VISIBLE);
                        mOfflineDownloadServiceHelper.getBoundService().add(lastestOfflineInfo);
                    }
                });
            }
        }else{
            //check is in download process
            OfflineInfo offlineInfo = mApp.getCMOLManager().getHistroy(spoint.getId());
            if(offlineInfo==null){
                offlineIv.setVisibility(View.VISIBLE);
                offlineProgress.setVisibility(View.GONE);
                downloadMapBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        offlineIv.setVisibility(View.GONE);
                        offlineProgress.setVisibility(View.VISIBLE);
                        mOfflineDownloadServiceHelper.getBoundService().add(spoint.offlineInfo);
                    }
                });
                // Shows the server-side size of the map so the user sees it before starting the
                // download.
                offlineSizeTv.setText(OSUtil.formatDataSize(spoint.offlineInfo.serversize));
            }else{
                offlineIv.setVisibility(View.GONE);
                offlineProgress.setVisibility(View.VISIBLE);
                offlineProgress.setProgress(offlineInfo.ratio);
            }
        }

        // Only the first image is shown in the header; completion sets imageLoaded for the tap
        // handler in initView.
        if(spoint.getImgs().size()>0) {
            ImageLoader.getInstance().displayImage(spoint.getImgs().get(0).getImg(), imageIv, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {


                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imageLoaded = true;

                }


            });

        }
    }

    /**
     * Dispatches by comparing the clicked view with each stored field. shareBtn matches but does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if(v==backBtn){
            finish();
        }else if (v==contentContainer) {
            if(isExpend){
                contentTv.setMaxLines(2);
                upArrow.setImageResource(R.drawable.ic_arrow_down);
            }else{
                // 999 lines lifts the limit in practice; the arrow flips to match.
                contentTv.setMaxLines(999);
                upArrow.setImageResource(R.drawable.ic_arrow_up);
            }
            isExpend=!isExpend;
        }else if(v==shareBtn){
            // sharing does nothing here
        }else if(v==navBtn){
            if (mApp.getLastLocation() == null) {
                MyToast.show(this,getString(R.string.cant_nav), Toast.LENGTH_SHORT, Gravity.BOTTOM);
            } else {
                // Converts the scenery's coordinates with LatLonUtil, then turns the GeoPoint's E6
                // integers (degrees times one million) back to degrees for the navigation call,
                // which starts from the app's last known location.
                GeoPoint gp = LatLonUtil.fromWgs84ToBaidu(mScenery.getLat(), mScenery.getLng());
                BaiNavUtil.baiduNav(ViewSceneryActivity.this, mApp.getLastLocation().getLatitude(), mApp.getLastLocation().getLongitude(), LatLonUtil.fromGeoToLatLng(gp.getLatitudeE6()), LatLonUtil.fromGeoToLatLng(gp.getLongitudeE6()));
            }
        }else if(v==thirdPartBtn){
            Intent intent=new Intent(ViewSceneryActivity.this,SpeakerListActivity.class);
            intent.putExtra("TITLE","网友讲解");
            intent.putExtra("STATE",SpeakerListActivity.SCENERY_VOICE);
            intent.putExtra("ID",mScenery.getId());
            startActivity(intent);
        }else if(v==speakerBtn){
            Intent scMap=new Intent(ViewSceneryActivity.this,ScMapActivity.class);
            scMap.putExtra("DATA",mScenery);
            startActivity(scMap);
        }else if(v==buyBtn){
            Intent intent=new Intent(ViewSceneryActivity.this,ScTuanActivity.class);
            intent.putExtra("DATA",mScenery);
            startActivity(intent);
        }else if(v==favoriteBtn){
            // The selected state mirrors membership in the favorite list. Removal uses the token
            // directly; only the add path checks for login first.
            if (favoriteBtn.isSelected()) {
                // is fav
                mServiceAdapter.delFav(mScenery.getId(),mApp.getToken().token);
            } else {
                // not fav
                if (mApp.getToken() == null) {
                    // Not logged in: no request is sent; the user is told to log in and the login
                    // screen opens.
                    MyToast.show(this, "请先登录", Toast.LENGTH_SHORT, Gravity.BOTTOM);
                    Intent intent = new Intent(ViewSceneryActivity.this, LoginActivity.class);
                    startActivity(intent);

                } else {
                    mServiceAdapter.setFav(mScenery.getId(), mApp.getToken().token);
                }
            }
        }else if(v==tripBtn){
            Intent zuji=new Intent(ViewSceneryActivity.this,TopZujiListActivity.class);
            zuji.putExtra("ID",String.valueOf(mScenery.getId()));
            startActivity(zuji);
        }else if(v==loadMoreBtn){
            Intent intent = new Intent(ViewSceneryActivity.this, CommentListActivity.class);
            intent.putExtra("TYPE",Comment.COMMENT_SCENERY);
            intent.putExtra("ID", String.valueOf(mScenery.getId()));
            startActivity(intent);
        }else if (v==commentBtn){
            if(mApp.getToken()==null){
                // not login
                Intent intent = new Intent(ViewSceneryActivity.this, LoginActivity.class);
                startActivity(intent);
                MyToast.show(this, "请先登录", Toast.LENGTH_SHORT, Gravity.BOTTOM);
            }else{
                // is login
                Intent intent = new Intent(ViewSceneryActivity.this, CommentActivity.class);
                intent.putExtra("TYPE", Comment.COMMENT_SCENERY);
                intent.putExtra("ID", String.valueOf(mScenery.getId()));
                // Started for a result so the posted comment comes back to onActivityResult.
                startActivityForResult(intent, REQUEST_ADD);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK && requestCode==REQUEST_ADD){
            // The new comment goes to the top of the list; CommentActivity must return it as a
            // Comment under "DATA".
            commentListAdapter.getComments().add(0,(Comment)data.getSerializableExtra("DATA"));
            commentListAdapter.notifyDataSetChanged();
            loadMoreBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds both services bound in initOther.
        mServiceAdapter.doUnbindService();
        mOfflineDownloadServiceHelper.unbindService(this);
    }

    @Override
    public void serviceReady() {
        // Both requests run at once; the dialog is dismissed by the first callback that reaches
        // the dismiss step.
        mLoadingDialog.show();
        mServiceAdapter.areainfo(mScenery.getId(), "zh");
        mServiceAdapter.getCommentListByType(Comment.COMMENT_SCENERY,String.valueOf(mScenery.getId()),0,5);

    }

    @Override
    public void callback(int action, Result result) {
        // A status code of -10 is treated as a network failure and only produces a toast.
        if(result.statusCode==-10){
            MyToast.show(this,getString(R.string.network_error), Toast.LENGTH_SHORT, Gravity.BOTTOM);
        }else{
            // Only status 1 results update data; any other result just dismisses the dialog.
            if(result.statusCode==1){
                if(result.apiCode==1015){
                    //fav suc, add mScenery id into fav list
                    mApp.getFavList().add(String.valueOf(mScenery.getId()));
                    // A successful add may carry an Announcement, which is passed to
                    // NoticeTtsActivity.
                    Announcement annt=(Announcement)result.mResult;
                    if(annt!=null){
                        //playTips
                        Intent srvIntent=new Intent(getApplicationContext(),NoticeTtsActivity.class);
                        srvIntent.putExtra("NOTICE",annt);
                        startActivity(srvIntent);
                    }
                    //update ui
                    favoriteBtn.setSelected(true);
                    //alert suc
                    MyToast.show(this,"该景点已添加到 我的收藏", Toast.LENGTH_SHORT, Gravity.BOTTOM);

                }else if(result.apiCode==1016){
                    //del fav suc, remove mScenery id from fav list
                    mApp.getFavList().remove(String.valueOf(mScenery.getId()));
                    //update ui
                    favoriteBtn.setSelected(false);
                    //alert suc
                    MyToast.show(this,"该景点从 我的收藏 移除", Toast.LENGTH_SHORT, Gravity.BOTTOM);
                }else if(result.apiCode==1007){
                    //get scenery info suc
                    mScenery=(Scenery)result.mResult;
                    // The server copy replaces the intent's copy, so later clicks and downloads
                    // use it.
                    fillData(mScenery);
                }else if(result.apiCode==1060){
                    ArrayList<Comment> data=(ArrayList<Comment>)result.mResult;
                    // An empty or null list leaves the list and the more button as they are.
                    if(data!=null && data.size()>0){
                        loadMoreBtn.setVisibility(View.VISIBLE);
                        commentListAdapter.addComments(data,true);
                        commentListAdapter.notifyDataSetChanged();
                        if(isFirstLoad){
                            // Runs only on the first non-empty load and scrolls the page back to
                            // the top 600 ms later.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mObservableScrollView.scrollTo(0,0);
                                }
                            },600);
                            isFirstLoad=false;
                        }
                    }
                }
                // A separate check rather than part of the chain above; a 1019 result only logs.
                if (result.apiCode == 1019) {
                    //set tags suc
                    System.out.println("notice tag set successfully!");

                }
            }
            // Reached for every result except -10; the null check guards a callback arriving
            // before initOther creates the dialog.
            if(mLoadingDialog!=null && mLoadingDialog.isShowing()){
                mLoadingDialog.dismiss();
            }
        }
    }

    @Override
    public void onPause(int id) {
    }

    @Override
    public void onDownload(int id, int ratio) {
        // The service reports every download, so progress is applied only to this scenery's id.
        if(mScenery.getId()==id){
            offlineProgress.setProgress(ratio);
        }
    }

    @Override
    public void onFinish(int id) {
        if(mScenery.getId()==id){
            // A finished download fills the progress view; the offline icon and size text are left
            // as fillData set them.
            offlineProgress.setProgress(100);
        }
    }

    @Override
    public void onRemove(int id) {

    }
}
