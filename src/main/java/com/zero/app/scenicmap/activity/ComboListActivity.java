/*
 * Lists the ticket options for the scenery passed in the SCENERY extra and opens TicketActivity
 * for the one tapped. After the ServiceAdapter binds, serviceReady requests that scenery's tickets
 * in the app language. callback turns each returned ticket into a Combo holding just that ticket,
 * stores the combos and refreshes the adapter. Each row shows the combo's name, price and count
 * beside a strip of thumbnails: the scenery's first image, then one image per hotel in the combo.
 * Until the reply arrives combos is null and the list shows nothing.
 */
package com.zero.app.scenicmap.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Combo;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.bean.Ticket;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.util.OSUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ComboListActivity extends BaseActivity implements
		ServiceAdapter.ServiceAdapterCallback {

	private View backBtn;
	private ListView listView;
	private ComboListAdapter mComboListAdapter;
	/**
	 * Null until the first successful ticket reply; each later reply replaces the list rather than
	 * adding to it.
	 */
	private ArrayList<Combo> combos;
	private ServiceAdapter mServiceAdapter;
	private LoadingDialog mLoadingDialog;
	private Scenery scenery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_combo_list);
		// This extra is required: the ticket request, the click handler and every row all read
		// from it.
		scenery = (Scenery) getIntent().getSerializableExtra("SCENERY");
		initViews();
		mComboListAdapter = new ComboListAdapter(this);
		listView.setAdapter(mComboListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Intent intent = new Intent(ComboListActivity.this,
						TicketActivity.class);
				// Only the combo id and the scenery's first image URL are passed on; a scenery
				// with no images sends an empty string.
				intent.putExtra("ID", combos.get(pos).id);
				intent.putExtra("IMG", scenery.getImgs().size() > 0 ? scenery
						.getImgs().get(0).getImg() : "");
				startActivity(intent);
			}
		});
		mLoadingDialog = new LoadingDialog(this);
		// Cancelable, so the user can dismiss it with back while waiting for the ticket reply.
		mLoadingDialog.setCancelable(true);
		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
	}

	private void initViews() {
		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ComboListActivity.this.finish();
			}
		});
		listView = (ListView) findViewById(R.id.list);
	}

	@Override
	public void serviceReady() {
		mLoadingDialog.show();
		// The scenery id is sent as a string. mApp is inherited from BaseActivity.
		mServiceAdapter.ticket(String.valueOf(scenery.getId()), mApp.getLang());
	}

	@Override
	public void callback(int messageId, Result result) {
		// Status -10 is treated as a network error: a toast is shown, the dialog is hidden and
		// combos keeps its previous value.
		if (result.statusCode == -10) {
			Toast.makeText(ComboListActivity.this,
					getString(R.string.network_error), Toast.LENGTH_SHORT)
					.show();
			mLoadingDialog.dismiss();

		} else {
			if (result.statusCode == 1) {
				if (result.apiCode == 1028) {
					// each of the spot's tickets is listed as a combo of that one ticket
					combos = new ArrayList<Combo>();
					// The 1028 reply is cast unchecked to a list of Ticket. Example: three tickets
					// give three combos, each copying its ticket's id, name, price and count and
					// holding that ticket in tickets.
					for (Ticket ticket : (ArrayList<Ticket>) result.mResult) {
						Combo combo = new Combo();
						combo.id = ticket.id;
						combo.name = ticket.name;
						combo.price = ticket.price;
						combo.count = ticket.count;
						combo.tickets.add(ticket);
						combos.add(combo);
					}
					mComboListAdapter.notifyDataSetChanged();
				}
			} else {
				// Any status other than 1 or -10 gets the request-failed toast.
				MyToast.show(getApplicationContext(), getResources().getString(
						R.string.request_failed), Toast.LENGTH_SHORT, Gravity.BOTTOM);
			}
			// The dialog is closed for every reply that is not a network error, whether it
			// succeeded or not.
			if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}
	}

	class ComboListAdapter extends BaseAdapter {

		/**
		 * Held weakly so the adapter does not keep the activity alive; once the context is gone,
		 * rows skip their images.
		 */
		private WeakReference<Context> ref;
		private DisplayImageOptions options;
		private LinearLayout.LayoutParams params;

		public ComboListAdapter(Context context) {
			// Thumbnails are 55×45 dp with a 5 dp right margin. These are converted to pixels
			// once, and the same params object is used for every image view.
			params = new LinearLayout.LayoutParams(OSUtil.dip2px(context, 55),
					OSUtil.dip2px(context, 45));
			params.rightMargin = OSUtil.dip2px(context, 5);
			ref = new WeakReference<Context>(context);
			// Images are sampled down, cached in memory and on disk, and rotated according to
			// their EXIF data.
			options = new DisplayImageOptions.Builder()
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.cacheInMemory(true).cacheOnDisk(true)
					.considerExifParams(true).build();
		}

		public class ViewHolder {
			public TextView name, price, count;
			public LinearLayout imgContainer;
		}

		@Override
		public int getCount() {
			return combos == null ? 0 : combos.size();
		}

		@Override
		public Combo getItem(int position) {
			return combos.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup root) {
			final ViewHolder holder;
			// findViewById runs only when a row is first inflated; recycled rows get their holder
			// back from the view's tag.
			if (contentView == null) {
				holder = new ViewHolder();
				contentView = getLayoutInflater().inflate(R.layout.combo_item,
						root, false);
				holder.name = (TextView) contentView.findViewById(R.id.name);
				holder.price = (TextView) contentView.findViewById(R.id.price);
				holder.count = (TextView) contentView
						.findViewById(R.id.ticket_count);
				holder.imgContainer = (LinearLayout) contentView
						.findViewById(R.id.imgContainer);
				contentView.setTag(holder);
			} else {
				holder = (ViewHolder) contentView.getTag();
			}
			Combo combo = combos.get(position);
			holder.name.setText(combo.name);
			holder.price.setText(combo.price);
			// The count is formatted through the count string resource.
			holder.count.setText(getString(R.string.count, combo.count));
			Context con = ref.get();
			if (con != null) {
				// a recycled row still holds the images of its previous item
				holder.imgContainer.removeAllViews();
				// The first thumbnail is always the scenery's first image, or an empty URL when
				// the scenery has none.
				ImageView scenery = new ImageView(con);
				ImageLoader.getInstance().displayImage(
						ComboListActivity.this.scenery.getImgs().size() > 0 ? ComboListActivity.this.scenery
								.getImgs().get(0).getImg() : "", scenery,
						options, null);
				holder.imgContainer.addView(scenery, params);

				// Example: a combo with two hotels gets three thumbnails. Combos built in callback
				// add no hotels, so they keep whatever hotels list a new Combo starts with.
				int size = combo.hotels.size();
				for (int i = 0; i < size; i++) {
					ImageView hotel = new ImageView(con);
					ImageLoader.getInstance().displayImage(
							combo.hotels.get(i).imgs.size() > 0 ? combo.hotels
									.get(i).imgs.get(0) : "", hotel, options,
							null);
					holder.imgContainer.addView(hotel, params);
				}
			}
			return contentView;
		}
	}
}
