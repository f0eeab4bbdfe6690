/*
 * Shows one ticket loaded from the service and lets the user order a chosen number of it. Binding
 * the service in onCreate leads to serviceReady, which shows the loading dialog and asks for the
 * ticket info. callback dismisses the dialog and routes each reply by API code, filling the views
 * for 1029 and showing an order confirmation for 1030. The buy button does nothing until a ticket
 * has arrived, and it checks login and phone before ordering.
 */
package com.zero.app.scenicmap.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.AliOrder;
import com.zero.app.scenicmap.bean.Ticket;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.widget.Counter;

/**
 * One ticket ("ID", of the scenery "SC_ID"; "IMG" is shown until the ticket's own image loads):
 * ticketInfo (1029) fills it, and buyticket (1030) places an order for the chosen count. Buying
 * needs a login and a bound phone, as BookRoomActivity does. The order is placed, not paid.
 */
public class TicketActivity extends BaseActivity implements
		ServiceAdapter.ServiceAdapterCallback, View.OnClickListener {

	/**
	 * ticketId selects the ticket to load; scId is only passed along when ordering.
	 */
	private String ticketId, scId;
	/**
	 * Null until the 1029 reply arrives; onClick ignores buy taps while it is null.
	 */
	private Ticket ticket;
	private View backBtn, buyBtn;
	private ImageView coverIv;
	private TextView nameTv, priceTv, infoTv;
	private Counter counter;
	private LoadingDialog mLoadingDialog;
	private DisplayImageOptions options;
	private ServiceAdapter mServiceAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket);
		ticketId = getIntent().getStringExtra("ID");
		scId = getIntent().getStringExtra("SC_ID");
		((TextView) findViewById(R.id.title)).setText(R.string.ticket);
		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		buyBtn = findViewById(R.id.buyBtn);
		buyBtn.setOnClickListener(this);
		coverIv = (ImageView) findViewById(R.id.cover);
		nameTv = (TextView) findViewById(R.id.ticket_name);
		priceTv = (TextView) findViewById(R.id.price);
		infoTv = (TextView) findViewById(R.id.ticket_info);
		counter = (Counter) findViewById(R.id.counter);
		// Shared by the intent's cover and the ticket's first image, with the same placeholder
		// while loading, on failure and for an empty URI.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading4)
				.showImageOnFail(R.drawable.loading4)
				.showImageForEmptyUri(R.drawable.loading4)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();
		// Shown at once so the cover is not blank while ticketInfo runs.
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("IMG"), coverIv, options);
		mLoadingDialog = new LoadingDialog(this);
		mLoadingDialog.setCancelable(true);
		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with doBindService in onCreate.
		mServiceAdapter.doUnbindService();
	}

	@Override
	public void serviceReady() {
		// The dialog stays up until callback dismisses it.
		mLoadingDialog.show();
		mServiceAdapter.ticketInfo(ticketId, mApp.getLang());
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		} else if (v == buyBtn && ticket != null) {
			// Without a token the login screen opens and nothing is ordered; the user has to tap
			// buy again afterwards.
			if (mApp.getToken() == null) {
				startActivity(new Intent(this, LoginActivity.class));
			} else if (TextUtils.isEmpty(mApp.getToken().user.phone)) {
				// A logged-in user with no phone is sent to the profile editor, with that user
				// passed under "DATA".
				MyToast.show(this, "请先绑定你的手机号码", Toast.LENGTH_SHORT, Gravity.BOTTOM);
				Intent intent = new Intent(this, EditInfoActivity.class);
				intent.putExtra("DATA", mApp.getToken().user);
				startActivity(intent);
			} else if (!mLoadingDialog.isShowing()) {
				// This branch is skipped while the dialog is showing, so a second tap does not
				// send a second order while one is pending.
				mServiceAdapter.buyticket(ticket.id, scId, mApp.getToken().user.phone, counter.getCount(), mApp.getLang());
				mLoadingDialog.show();
			}
		}
	}

	@Override
	public void callback(int messageId, Result result) {
		// Dismissed first, for every reply including failures.
		mLoadingDialog.dismiss();
		// Status -10 is shown as a network error and any other status except 1 as a failed
		// request; only status 1 reaches the API code checks.
		if (result.statusCode == -10) {
			MyToast.show(this, getString(R.string.network_error), Toast.LENGTH_SHORT, Gravity.BOTTOM);
		} else if (result.statusCode != 1) {
			MyToast.show(this, getString(R.string.request_failed), Toast.LENGTH_SHORT, Gravity.BOTTOM);
		} else if (result.apiCode == 1029) {
			ticket = (Ticket) result.mResult;
			nameTv.setText(ticket.name);
			priceTv.setText(getString(R.string.ticket_price, ticket.price, ticket.originalPrice));
			infoTv.setText(getString(R.string.ticket_info, ticket.provider, ticket.activity, ticket.content,
					ticket.term, ticket.howtogo, ticket.phone));
			// Only the first image replaces the cover; with none, the intent's image stays.
			if (ticket.imgs.size() > 0) {
				ImageLoader.getInstance().displayImage(ticket.imgs.get(0), coverIv, options);
			}
		} else if (result.apiCode == 1030) {
			// The order id, count and price fill the confirmation text; nothing here pays for the
			// order.
			AliOrder order = (AliOrder) result.mResult;
			new AlertDialog.Builder(this).setTitle(R.string.book_success_title)
					.setMessage(getString(R.string.ticket_ordered, order.orderID, order.count, order.price))
					.setPositiveButton(R.string.ok, null).create().show();
		}
	}
}
