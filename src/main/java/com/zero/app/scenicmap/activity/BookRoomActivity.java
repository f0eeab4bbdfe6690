/*
 * Booking screen for one hotel room: onCreate reads a Room from "ROOM" and a site id from "SC_ID",
 * shows the room's details and first image, and binds a ServiceAdapter. The counter sets the
 * quantity and the shown total. The buy button checks for a login and a bound phone number before
 * it calls buyroom and shows a loading dialog. The canbook flag blocks further submissions until
 * callback resets it on a network error, on a failed booking, or when the success dialog is
 * confirmed.
 */
package com.zero.app.scenicmap.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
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
import com.zero.app.scenicmap.bean.AliOrder;
import com.zero.app.scenicmap.bean.Room;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.service.ServiceAdapter.ServiceAdapterCallback;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.widget.Counter;
import com.zero.app.scenicmap.widget.Counter.OnCountChangedListener;

/**
 * 酒店房间预订页面
 */
public class BookRoomActivity extends BaseActivity implements
		ServiceAdapterCallback {
	private Room room;
	private String scId;
	private TextView titleTv, priceTv, areaTv, floorTv, desptTv, maxPeopleTv;
	private View areaItem, floorItem, desptItem, maxPeopleItem;
	private ImageView hotelCover;
	private View backBtn, buyBtn;
	private Counter counter;
	private LoadingDialog mLoadingDialog;
	private AliOrder order;
	private DisplayImageOptions options;
	/**
	 * True while a booking may be sent; it is set false on submit and set back to true only in
	 * callback paths.
	 */
	private boolean canbook = true;
	/**
	 * Set by the cover image load listener; a click on a single image opens the disk-cached file
	 * only after this is true.
	 */
	private boolean imageLoaded = false;
	private ServiceAdapter mServiceAdapter;

	private void initViews() {
		priceTv = (TextView) findViewById(R.id.price);
		areaTv = (TextView) findViewById(R.id.area);
		areaItem = findViewById(R.id.item_area);
		floorTv = (TextView) findViewById(R.id.floor);
		floorItem = findViewById(R.id.item_floor);
		desptTv = (TextView) findViewById(R.id.despt);
		desptItem = findViewById(R.id.item_despt);
		maxPeopleTv = (TextView) findViewById(R.id.max_people);
		maxPeopleItem = findViewById(R.id.item_max);
		titleTv = (TextView) findViewById(R.id.title);
		hotelCover = (ImageView) findViewById(R.id.cover);
		hotelCover.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Room images are URL strings here, so the list goes to the gallery as it is; one
				// image opens in the system viewer once loaded, and no images does nothing.
				if (room.imgs.size() > 1) {
					Intent intent = new Intent(BookRoomActivity.this,
							GalleryActivity.class);
					intent.putExtra("TITLE", "画廊");
					intent.putExtra("DATA", room.imgs);
					startActivity(intent);
				} else if (room.imgs.size() == 1) {
					if (imageLoaded) {
						openImageInSystem(BookRoomActivity.this, ImageLoader
								.getInstance().getDiskCache()
								.get(room.imgs.get(0)));
					}
				}
			}
		});
		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		counter = (Counter) findViewById(R.id.counter);
		counter.setOnCountChangedListener(new OnCountChangedListener() {

			@Override
			public void onCountChanged() {
				// The total is the room price parsed as a float times the count: a price of "120"
				// with a count of 3 shows 360.0.
				priceTv.setText(String.valueOf(Float.valueOf(room.price)
						* counter.getCount()));
			}
		});
		buyBtn = findViewById(R.id.buyBtn);
		buyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mApp.getToken() != null) {
					// A phone number is required; without one the user is sent to edit their
					// profile, and no booking is made.
					if(TextUtils.isEmpty(mApp.getToken().user.phone)){
						MyToast.show(BookRoomActivity.this, "请先绑定你的手机号码", Toast.LENGTH_SHORT, Gravity.BOTTOM);
						Intent intent = new Intent(BookRoomActivity.this,EditInfoActivity.class);
						intent.putExtra("DATA", mApp.getToken().user);
						startActivity(intent);
					}else{
						// Repeated taps while a request is pending are dropped, so a quick double
						// tap sends only one buyroom call.
						if (canbook) {
							// 开始提交预订数据
							mServiceAdapter.buyroom(room.id, scId, mApp
									.getToken().user.uid, counter.getCount(), mApp.getLang());
							mLoadingDialog.show();
							canbook = false;
						}
					}
				} else {
					startActivity(new Intent(BookRoomActivity.this,
							LoginActivity.class));
				}
			}
		});
	}

	private void fillData() {
		// 加载潜在的过度图片
		if(room.imgs.size() > 0){
			ImageLoader.getInstance().displayImage(room.imgs.get(0), hotelCover,
					options, new SimpleImageLoadingListener() {
		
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
							imageLoaded = true;
						}
					});
		}
		
		// Each optional row is made visible only when its field is non-empty.
		if (!TextUtils.isEmpty(room.area)) {
			areaTv.setText(room.area);
			areaItem.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(room.floor)) {
			floorTv.setText(room.floor);
			floorItem.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(room.description)) {
			desptTv.setText(room.description);
			desptItem.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(room.people)) {
			maxPeopleTv.setText(room.people);// 就住人数
			maxPeopleItem.setVisibility(View.VISIBLE);
		}
		titleTv.setText(room.name);
		// The price string is shown as it is until the counter changes, after which the computed
		// total replaces it.
		priceTv.setText(room.price);// 显示价格
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_room);
		// The window resizes for the keyboard, and the keyboard stays hidden when the screen
		// opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// initViews only finds views and sets listeners; those listeners read room, which is
		// assigned on the next line, before any click can happen.
		initViews();
		room = (Room) getIntent().getSerializableExtra("ROOM");
		scId = getIntent().getStringExtra("SC_ID");
		// 加载图片
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading4)
				.showImageOnFail(R.drawable.loading4)
				.showImageForEmptyUri(R.drawable.loading4)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();
		// fillData needs both room and options, so it runs after both are set.
		fillData();
		mLoadingDialog = new LoadingDialog(BookRoomActivity.this);
		mLoadingDialog.setCancelable(true);
		
		mServiceAdapter = new ServiceAdapter(this,this);
		mServiceAdapter.doBindService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mServiceAdapter!=null){
			mServiceAdapter.doUnbindService();
		}
	}
	/**
	 * Binding needs no first request; a booking is sent only from the buy button.
	 */
	@Override
	public void serviceReady() {
		
	}

	@Override
	public void callback(int messageId, Result r) {
		// On a network error the dialog is dismissed and booking is enabled again so the user can
		// retry.
		if (r.statusCode == -10) {
			MyToast.show(this, this.getString(R.string.network_error), Toast.LENGTH_SHORT,
					Gravity.BOTTOM);
			mLoadingDialog.dismiss();
			canbook = true;
		} else {
			// Results with any other apiCode leave canbook unchanged.
			if (r.apiCode == 1031) {
				if(r.statusCode==1){
					// On success the dialog cannot be cancelled, and booking is enabled again only
					// when OK is pressed.
					new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.book_success_title)
					.setMessage(R.string.book_success)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								canbook = true;
						}
					}).create().show();
				}else{
					// Any other status for the booking call shows a general failure and enables
					// booking again.
					MyToast.show(getApplicationContext(), getResources().getString(R.string.request_failed), Toast.LENGTH_SHORT, Gravity.BOTTOM);
					canbook = true;
				}
				
			}
			// Dismissed for every other result too.
			if(mLoadingDialog!=null&&mLoadingDialog.isShowing()){
				mLoadingDialog.dismiss();
			}
		}
	}
}
