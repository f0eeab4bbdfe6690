/*
 * Shows one order received as a Serializable Order under the intent extra "DATA". onCreate fills
 * the text views, formats the order time, maps the state code to a label and colour, and loads the
 * QR image when a URL is present. The back button finishes the activity.
 */
package com.zero.app.scenicmap.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Order;
import com.zero.app.scenicmap.util.TimeUtils;

//订单详情
public class OrderDetailActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView titleTv;
	private View backBtn;
	private Order order;
	private TextView codeTv;
	private TextView priceTv;
	private TextView countTv;
	private TextView timeTv;
	private TextView orderTitleTv;
	private TextView phoneTv;
	private TextView addressTv;
	private TextView stateTv;
	private ImageView qcIv;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail);
		// Images are downsampled by an integer factor, cached in memory and on disk, and rotated
		// by their EXIF data.
		options = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();
		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		titleTv = (TextView) findViewById(R.id.title);
		titleTv.setText("订单详情");

		// The order is read straight away with no null check, so the caller must always supply
		// "DATA".
		order = (Order) getIntent().getSerializableExtra("DATA");
		codeTv = (TextView) findViewById(R.id.qc_code);
		priceTv = (TextView) findViewById(R.id.order_price);
		countTv = (TextView) findViewById(R.id.order_count);
		stateTv = (TextView) findViewById(R.id.order_state);
		timeTv = (TextView) findViewById(R.id.order_time);
		orderTitleTv = (TextView) findViewById(R.id.order_title);
		phoneTv = (TextView) findViewById(R.id.order_phone);
		addressTv = (TextView) findViewById(R.id.order_address);

		// set value
		addressTv.setText(order.address);
		phoneTv.setText(order.phone);
		priceTv.setText(order.price);
		countTv.setText(order.count);
		codeTv.setText(order.codeValue);
		orderTitleTv.setText(order.title);
		// orderTime holds seconds; multiplying by 1000L makes the product a long, so a value such
		// as 1,500,000,000 seconds does not overflow int when turned into milliseconds.
		timeTv.setText(TimeUtils.format(order.orderTime * 1000L, "yyyy-MM-dd HH:mm"));
		// Codes 0 and 2 are shown in red, codes 1 and 3 in opaque grey 0xff666666, and any other
		// code gets the fallback label in grey.
		switch (order.state) {
		case 0:
			stateTv.setText("未支付");
			stateTv.setTextColor(Color.RED);
			break;
		case 1:
			stateTv.setText("已支付");
			stateTv.setTextColor(0xff666666);
			break;
		case 2:
			stateTv.setText("商家未确认");
			stateTv.setTextColor(Color.RED);
			break;
		case 3:
			stateTv.setText("商家已确认");
			stateTv.setTextColor(0xff666666);
			break;
		default:
			stateTv.setText("异常");
			stateTv.setTextColor(0xff666666);
			break;
		}
		qcIv = (ImageView)findViewById(R.id.qc_img);
		// An empty or null codeImg skips loading and leaves the image view as the layout defines
		// it; the listener callbacks do nothing, so a failed load shows no message.
		if(!TextUtils.isEmpty(order.codeImg)){
		      ImageLoader.getInstance().displayImage(
		    			order.codeImg, qcIv,
							options, new SimpleImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri, View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri, View view,
										FailReason failReason) {
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
								}

							});
		}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		} 
	}
}
