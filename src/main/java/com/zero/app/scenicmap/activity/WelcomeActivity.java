/*
 * Splash screen that shows a remote ad image over the bundled background for three seconds, then
 * opens HomeActivity or VerticalGuideActivity and finishes. The image names come comma-separated
 * from the online config param "welcome_imgs", and one chosen at random is appended to the base
 * URL. Back presses are ignored, so the timer alone leaves the screen.
 */
package com.zero.app.scenicmap.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.Constants;
import com.zero.app.scenicmap.R;

import java.util.Random;

public class WelcomeActivity extends BaseActivity {
    private ImageView imageIv;
    private SharedPreferences mConfig;
    private DisplayImageOptions options;
    private String URL_AD="http://media.example/images/ad/";
    private String[] imageNames;
    /**
     * Stays empty when the config param is empty, and that empty path is still passed to
     * displayImage.
     */
    private String currentPath="";
    private Bitmap orgin;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);
        imageIv=(ImageView)findViewById(R.id.image);

        // Memory caching is off; downloaded ads are kept only in the disk cache.
        options=new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        String welcome_imgs= MobclickAgent.getConfigParams(this,"welcome_imgs");
        if(!TextUtils.isEmpty(welcome_imgs)){
            imageNames=welcome_imgs.split(",");
            // Needed because a value made only of commas splits to zero names. Example:
            // "a.jpg,b.jpg" gives two names, and generate(2) picks index 0 or 1.
            if(imageNames.length>0){
                currentPath=URL_AD+imageNames[imageNames.length==1?0:generate(imageNames.length)];
            }
        }
        // The background must be a BitmapDrawable or this cast fails. The resources share its
        // bitmap, so a copy is shown instead and kept so onDestroy can recycle it.
        orgin =((BitmapDrawable)imageIv.getBackground()).getBitmap().copy(Bitmap.Config.ARGB_8888,false);
        imageIv.setBackgroundDrawable(new BitmapDrawable(getResources(),orgin));
        ImageLoader.getInstance().displayImage(currentPath,imageIv,options,new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }
        });
        mConfig=getSharedPreferences(Constants.CONFIG_NAME,MODE_PRIVATE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // The flag defaults to false, so the guide opens until something stores true.
                if(mConfig.getBoolean(Constants.KEY_GUILD_SHOW,false)){
                    startActivity(new Intent(WelcomeActivity.this,HomeActivity.class));
                }else{
                    startActivity(new Intent(WelcomeActivity.this,VerticalGuideActivity.class));
                }
                finish();
            }
        },3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The background set in onCreate wraps orgin, so this is the same bitmap; the isRecycled
        // check below prevents recycling it twice.
        Bitmap bitmap =((BitmapDrawable)imageIv.getBackground()).getBitmap();
        if(bitmap!=null && !bitmap.isRecycled()){
            bitmap.recycle();
        }

        if(orgin!=null && !orgin.isRecycled()){
            orgin.recycle();
        }
    }

    // random index in [0, i)
    private int generate(int i){
        // Seeded with the current time; i must be positive, which the length check before the call
        // ensures.
        Random rd=new Random(System.currentTimeMillis());
        return rd.nextInt(i);
    }

    @Override
    public void onBackPressed() {
        //do nothing
    }
}
