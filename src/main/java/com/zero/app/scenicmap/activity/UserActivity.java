/*
 * Shows one user's profile page: header fields, follow and fan counts, and a pair of radio tabs
 * that swap between that user's voice list and track list. The `User` comes from the "DATA" extra,
 * and "STATE" == ME turns on the owner-only parts: edit, collections and logout. Bound-service
 * requests send their results back through `callback`, keyed by apiCode. `serviceReady` triggers
 * the first fetch and render, and each 1048 result refreshes the page. Follow and unfollow change
 * the fan count and the result code handed back to the caller in `onBackPressed`.
 */
package com.zero.app.scenicmap.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.User;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.util.TokenUtil;
import com.zero.app.scenicmap.widget.CircleBitmapDisplayer;

import java.io.File;

public class UserActivity extends BaseActivity implements View.OnClickListener, ServiceAdapter.ServiceAdapterCallback {
    public static final int ME = 1;
    private View backBtn;
    private TextView nameTv, nunTv, fanNumTv;
    private ImageView headIv, sexIv;
    private TextView remarkTv;
    private RadioGroup radioGroup;
    private UserTrackListFragment userTrackListFragment;
    private UserVoiceListFragment userVoiceListFragment;
    private RadioButton leftBtn, rightBtn;
    private View collectBtn, logoutBtn, followBtn;
    private View fanNumBtn, followNumBtn;
    private DisplayImageOptions options;
    private User user;
    /**
     * ME (1) when the page belongs to the logged-in user; any other value, including the default
     * 0, means someone else's page.
     */
    private int state;
    private ServiceAdapter serviceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        // The "DATA" extra must hold a User, because `user.uid` is read just below to build both
        // fragments.
        user = (User) getIntent().getSerializableExtra("DATA");
        state = getIntent().getIntExtra("STATE", 0);
        backBtn = findViewById(R.id.back_button);
        backBtn.setOnClickListener(this);
        followNumBtn = findViewById(R.id.followNumBtn);
        followNumBtn.setOnClickListener(this);
        userVoiceListFragment = UserVoiceListFragment.newInstance(user.uid);
        userTrackListFragment = UserTrackListFragment.newInstance(user.uid);
        // The voice tab is shown first; the `onCheckedChanged` listener swaps fragments when the
        // tab changes.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, userVoiceListFragment)
                .commitAllowingStateLoss();
        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        leftBtn = (RadioButton) findViewById(R.id.left_button);
        rightBtn = (RadioButton) findViewById(R.id.right_button);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                case R.id.left_button:
                    // The `isAdded` check stops a replace with the fragment that is already
                    // showing, so a repeated check event commits nothing.
                    if (!userVoiceListFragment.isAdded()) {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_layout, userVoiceListFragment).commitAllowingStateLoss();
                    }
                    break;
                case R.id.right_button:
                    if (!userTrackListFragment.isAdded()) {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_layout, userTrackListFragment).commitAllowingStateLoss();
                    }
                    break;
                }
            }
        });
        fanNumBtn = findViewById(R.id.fanNumBtn);
        fanNumBtn.setOnClickListener(this);
        collectBtn = findViewById(R.id.collect_button);
        collectBtn.setOnClickListener(this);
        logoutBtn = findViewById(R.id.logout_button);
        logoutBtn.setOnClickListener(this);
        followBtn = findViewById(R.id.follow_button);
        followBtn.setOnClickListener(this);
        // Head images are cached in memory and on disk and drawn as circles. The disk cache
        // matters later: `fillUser` reads the cached file back for upload.
        options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true)
                .cacheOnDisk(true).displayer(new CircleBitmapDisplayer()).considerExifParams(true).build();
        nunTv = (TextView) findViewById(R.id.followNum);
        remarkTv = (TextView) findViewById(R.id.remark);
        nameTv = (TextView) findViewById(R.id.nameTv);
        fanNumTv = (TextView) findViewById(R.id.fansNum);
        headIv = (ImageView) findViewById(R.id.headIv);
        // On the owner's page the name and head open the edit screen. On other pages only the name
        // listener is cleared; the head never gets one here.
        if (state == ME) {// 用户登录后进入自己主页
            nameTv.setOnClickListener(this);
            headIv.setOnClickListener(this);
            collectBtn.setVisibility(View.VISIBLE);
            logoutBtn.setVisibility(View.VISIBLE);
            followBtn.setVisibility(View.GONE);
        } else {
            nameTv.setOnClickListener(null);
            collectBtn.setVisibility(View.GONE);
            logoutBtn.setVisibility(View.GONE);
            followBtn.setVisibility(View.VISIBLE);
        }
        sexIv = (ImageView) findViewById(R.id.sex);
        // Binding comes last because `serviceReady` calls `fillUser`, which needs every view above
        // to be found already.
        serviceAdapter = new ServiceAdapter(this, this);
        serviceAdapter.doBindService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        serviceAdapter.doUnbindService();
    }

    /**
     * Renders `user` into the header. It is called once on `serviceReady` and again after each
     * edit result or 1048 refresh, so it must be safe to repeat.
     */
    private void fillUser() {
        if (!TextUtils.isEmpty(user.remark)) {
            remarkTv.setText(user.remark);
        } else {
            remarkTv.setText("这家伙很懒，什么都没写");
        }
        // Sex 0, 1 and 2 choose unknown, male and female icons; any other value leaves the icon as
        // it was.
        if (user.sex == 0) {
            sexIv.setImageResource(R.drawable.ic_unknown);
        } else if (user.sex == 1) {
            sexIv.setImageResource(R.drawable.ic_male);
        } else if (user.sex == 2) {
            sexIv.setImageResource(R.drawable.ic_female);
        }
        // Example: `voice_like` 5 and `track_like` 3 give tab labels "解说(赞5)" and "足迹(喜欢3)".
        leftBtn.setText(String.format("解说(赞%1$d)", user.voice_like));
        rightBtn.setText(String.format("足迹(喜欢%1$d)", user.track_like));
        nunTv.setText(String.valueOf(user.followNum));
        fanNumTv.setText(String.valueOf(user.fansNum));
        nameTv.setText(user.nickname);
        if (!TextUtils.isEmpty(user.head)) {
            ImageLoader.getInstance().displayImage(user.head, headIv, options, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The upload runs only while the "AFTER_LOGIN_UPDATE_INFO" extra is true. It
                    // sends the disk-cached copy of the head just loaded, using the current token,
                    // and its reply comes back as 1036.
                    if (getIntent().getBooleanExtra("AFTER_LOGIN_UPDATE_INFO", false)) {
                        File file = ImageLoader.getInstance().getDiskCache().get(imageUri);
                        serviceAdapter.updateHead(user.nickname, user.sex, "", "", mApp.getToken().token, file);
                        // The flag is reset on the intent so later `fillUser` calls, such as after
                        // a 1048 refresh, do not upload the head again.
                        getIntent().putExtra("AFTER_LOGIN_UPDATE_INFO", false);
                    }
                }
            });
        } else {
            headIv.setImageResource(R.drawable.tou2);
        }
    }

    /**
     * Result code handed back on back press: RESULT_CANCELED by default and after a follow, -11
     * after an unfollow.
     */
    private int activity_result = Activity.RESULT_CANCELED;

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        // "INDEX" is passed back unchanged from the starting intent, defaulting to 0.
        i.putExtra("INDEX", getIntent().getIntExtra("INDEX", 0));
        setResult(activity_result, i);
        super.onBackPressed();
    }

    /**
     * Adds one to the voice like count and relabels the left tab at once, without a server round
     * trip.
     */
    public synchronized void vociceCountPP() {
        leftBtn.setText(String.format("解说(赞%1$d)", ++user.voice_like));
    }

    @Override
    public void onClick(View v) {
        if (v == backBtn) {
            onBackPressed();
        } else if (v == collectBtn) {
            startActivity(new Intent(this, MyCollectedActivity.class));
        } else if (v == nameTv || v == headIv) {
            Intent iEdit = new Intent(this, EditInfoActivity.class);
            // The edit screen is given the logged-in user from the token, not `user`. Request code
            // 2 is the one `onActivityResult` checks for.
            iEdit.putExtra("DATA", mApp.getToken().user);
            startActivityForResult(iEdit, 2);
        } else if (logoutBtn == v) {
            new AlertDialog.Builder(this).setMessage("确定要退出该账号吗?")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int item) {
                            // Token mode 1, 2 and 3 revoke the QQ, WeChat or Sina authorization.
                            // Any other mode skips this and only clears the local token. The
                            // listeners are empty, so logout does not wait for the revoke to
                            // finish.
                            switch (mApp.getToken().mode) {
                            case 1:
                                UMServiceFactory.getUMSocialService("com.umeng.login").deleteOauth(UserActivity.this,
                                        SHARE_MEDIA.QQ, new SocializeListeners.SocializeClientListener() {
                                            @Override
                                            public void onStart() {
                                            }

                                            @Override
                                            public void onComplete(int status, SocializeEntity entity) {
                                            }
                                        });
                                break;
                            case 2:
                                UMServiceFactory.getUMSocialService("com.umeng.login").deleteOauth(UserActivity.this,
                                        SHARE_MEDIA.WEIXIN, new SocializeListeners.SocializeClientListener() {
                                            @Override
                                            public void onStart() {
                                            }

                                            @Override
                                            public void onComplete(int status, SocializeEntity entity) {
                                            }
                                        });
                                break;
                            case 3:
                                UMServiceFactory.getUMSocialService("com.umeng.login").deleteOauth(UserActivity.this,
                                        SHARE_MEDIA.SINA, new SocializeListeners.SocializeClientListener() {
                                            @Override
                                            public void onStart() {
                                            }

                                            @Override
                                            public void onComplete(int status, SocializeEntity entity) {
                                            }
                                        });
                                break;
                            default:
                                break;
                            }
                            // The token is cleared in memory and by `TokenUtil.logout` before the
                            // page closes.
                            mApp.setToken(null);
                            TokenUtil.logout(UserActivity.this);
                            UserActivity.this.finish();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        } else if (followBtn == v) {
            if (mApp.getToken() != null) {
                // The selected state stands for "already following". It is set from the 1047 check
                // and flipped by the 1045 and 1046 replies, so a tap sends unfollow when selected
                // and follow otherwise.
                if (followBtn.isSelected()) {
                    serviceAdapter.cancelfollowUser(mApp.getToken().user.uid, user.uid);
                } else {
                    serviceAdapter.followUser(mApp.getToken().user.uid, user.uid);
                }
            } else {
                // Following needs a login, so a guest is sent to the login screen instead.
                startActivity(new Intent(this, LoginActivity.class));
            }
        } else if (followNumBtn == v) {
            Intent i = new Intent(this, FollowListActivity.class);
            // The follow-count and fan-count buttons open the same list screen. Only "STATE" and
            // "TITLE" differ, and "UID" says whose list it is.
            i.putExtra("STATE", FollowListActivity.FOLLOW_LIST);
            i.putExtra("UID", user.uid);
            i.putExtra("TITLE", "关注列表");
            startActivity(i);
        } else if (fanNumBtn == v) {
            Intent i = new Intent(this, FollowListActivity.class);
            i.putExtra("STATE", FollowListActivity.FAN_LIST);
            i.putExtra("UID", user.uid);
            i.putExtra("TITLE", "粉丝列表");
            startActivity(i);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful edit (request 2, RESULT_OK) replaces `user` with the returned User and
        // redraws the page.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            user = (User) data.getSerializableExtra("DATA");
            fillUser();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the page asks the server for fresh profile data, which arrives as 1048.
        serviceAdapter.getUserInfo(user.uid);
    }

    @Override
    public void serviceReady() {
        // The follow check runs only for a logged-in viewer looking at someone else's page.
        if (mApp.getToken() != null && state != ME) {
            serviceAdapter.checkfollowUser(mApp.getToken().user.uid, user.uid);
        }
        // After a first third-party login the platform's profile is shown and pushed (1036), so
        // the server's is not fetched over it.
        if (!getIntent().getBooleanExtra("AFTER_LOGIN_UPDATE_INFO", false)) {
            serviceAdapter.getUserInfo(user.uid);
        }
        // The page is drawn at once from the intent's data; a later 1048 reply redraws it with
        // server values.
        fillUser();
    }

    @Override
    public void callback(int messageId, Result result) {
        boolean followed;
        // Status -10 means a network error for any request and only shows a toast, so no state
        // changes.
        if (result.statusCode == -10) {
            MyToast.show(this, getString(R.string.network_error), Toast.LENGTH_SHORT, Gravity.BOTTOM);
        } else if (result.apiCode == 1047) {
            if (result.statusCode == 1) {
                // A 1047 result of 1 means the viewer already follows this user; any other value
                // means not following.
                followed = ((Integer) result.mResult).intValue() == 1 ? true : false;
                followBtn.setSelected(followed);
            }
        } else if (result.apiCode == 1045) {
            if (result.statusCode == 1) {
                followBtn.setSelected(true);
                // After a follow succeeds the fan count is bumped locally, e.g. 12 becomes 13,
                // without refetching.
                fanNumTv.setText(String.valueOf(++user.fansNum));
                activity_result = Activity.RESULT_CANCELED;
            }
        } else if (result.apiCode == 1046) {
            if (result.statusCode == 1) {
                followBtn.setSelected(false);
                fanNumTv.setText(String.valueOf(--user.fansNum));
                // -11 tells the caller this user was unfollowed, e.g. so a following list can drop
                // the entry at "INDEX".
                activity_result = -11;
            }
        } else if (result.apiCode == 1048) {
            if (result.statusCode == 1) {
                User newusr = (User) result.mResult;
                updateUserInfo(user, newusr);
                if (state == ME) {
                    // On the owner's page the token's user copy gets the same fields, so it stays
                    // in step with the page.
                    updateUserInfo(mApp.getToken().user, newusr);
                }
                fillUser();
            }
        } else if (result.apiCode == 1036) {
            if (result.statusCode == 1) {
                // Reply to the head upload from `fillUser`: the returned user replaces the token's
                // user and the token is saved.
                mApp.getToken().user = (User) result.mResult;
                TokenUtil.saveToken(this, mApp.getToken());
            }
        }
    }

    /**
     * Copies profile fields from `newn` into `oldn` in place. `uid` is not copied. `head` is
     * filled only when `oldn` has none, so an existing head URL is kept over the server's.
     */
    private void updateUserInfo(User oldn, User newn) {
        oldn.remark = newn.remark;
        oldn.followNum = newn.followNum;
        oldn.nickname = newn.nickname;
        oldn.fansNum = newn.fansNum;
        oldn.track_like = newn.track_like;
        oldn.voice_like = newn.voice_like;
        oldn.voice_collect = newn.voice_collect;
        if (TextUtils.isEmpty(oldn.head)) {
            oldn.head = newn.head;
        }
        oldn.phone = newn.phone;
        oldn.sex = newn.sex;
    }
}
