/*
 * Shows the tickets of one scenery as a list and opens a ticket's details when a row is tapped.
 * newInstance stores the language and scenery id as arguments, and onActivityCreated reads them
 * back, wires the adapter and click handler, and binds the service adapter with this fragment as
 * its callback. When the service is ready, serviceReady requests tickets only if none are held
 * yet. callback fills the shared tickets list, refreshes the adapter and dismisses the loading
 * dialog. onDestroy clears the list and unbinds.
 */
package com.zero.app.scenicmap.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Ticket;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.MyToast;

import java.util.ArrayList;

public class TicketListFragment extends Fragment implements
		ServiceAdapter.ServiceAdapterCallback {
	private static final String ARG_LANG = "lang";
	private static final String ARG_SID = "sid";
	private String lang;
	private String sceneryId;
	private ArrayList<Ticket> tickets;
	private ListView listView;
	private TicketListAdapter mTicketListAdapter;
	private LoadingDialog mLoadingDialog;
	private ServiceAdapter mServiceAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list is created before the view exists, so the adapter and callback always find a
		// list to read and fill.
		tickets = new ArrayList<Ticket>();
	}

	/**
	 * Arguments go into a Bundle so they are still there when the fragment is re-created, and they
	 * are read back in onActivityCreated.
	 */
	public static TicketListFragment newInstance(String lang, String sceneryId) {
		TicketListFragment fragment = new TicketListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_LANG, lang);
		args.putString(ARG_SID, sceneryId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		lang = getArguments().getString(ARG_LANG);
		sceneryId = getArguments().getString(ARG_SID);
		mTicketListAdapter = new TicketListAdapter();
		// listView is already set here because onCreateView runs before onActivityCreated in the
		// fragment lifecycle.
		listView.setAdapter(mTicketListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
						TicketActivity.class);
				intent.putExtra("SC_ID", String.valueOf(sceneryId));
				// The row position indexes tickets directly, since getCount and getItem read the
				// same list.
				intent.putExtra("ID", tickets.get(position).id);
				startActivity(intent);
			}
		});
		mLoadingDialog = new LoadingDialog(getActivity());
		mLoadingDialog.setCancelable(true);
		mServiceAdapter = new ServiceAdapter(getActivity(), this);
		// Passing this fragment to the service adapter is what routes later calls to serviceReady
		// and callback.
		mServiceAdapter.doBindService();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		listView = (ListView) inflater.inflate(R.layout.list, container, false);
		return listView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		tickets.clear();
		// The adapter exists only if onActivityCreated ran, so the null check covers a fragment
		// destroyed before that point.
		if (mServiceAdapter != null)
			mServiceAdapter.doUnbindService();
	}

	@Override
	public void serviceReady() {
		// When tickets already hold data, no request is sent and no dialog is shown.
		if (tickets.size() == 0) {
			mLoadingDialog.show();
			mServiceAdapter.ticket(sceneryId, lang);
		}
	}

	@Override
	public void callback(int messageId, Result result) {
		// -10: network error, 1: success, 1028: ticket list request
		if (result.statusCode == -10) {
			MyToast.show(getActivity(), getString(R.string.network_error),
					Toast.LENGTH_SHORT, Gravity.BOTTOM);
			// This branch dismisses without checking isShowing, unlike the success and failure
			// branches below.
			mLoadingDialog.dismiss();
		} else {
			if (result.statusCode == 1) {
				// A success with any other apiCode leaves the list untouched, but the dialog is
				// still dismissed below.
				if (result.apiCode == 1028) {
					ArrayList<Ticket> list = (ArrayList<Ticket>) result.mResult;
					// Clearing and refilling keeps the same list instance that the adapter reads,
					// so notifyDataSetChanged sees the new rows.
					tickets.clear();
					tickets.addAll(list);
					mTicketListAdapter.notifyDataSetChanged();
					if (tickets.size() == 0) {
						MyToast.show(getActivity(),
								getString(R.string.no_ticket),
								Toast.LENGTH_SHORT, Gravity.BOTTOM);
					}
				}
			} else {
				MyToast.show(getActivity(), getResources().getString(
						R.string.request_failed), Toast.LENGTH_SHORT,
						Gravity.BOTTOM);
			}
			if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}
	}

	class TicketListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// An unset list counts as zero rows rather than throwing.
			return tickets == null ? 0 : tickets.size();
		}

		@Override
		public Ticket getItem(int position) {
			return tickets.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just its position, which matches how the click handler looks tickets
			// up.
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup root) {
			ViewHolder holder;
			// A null view means no row is recycled, so a new one is inflated and its child views
			// are cached in a ViewHolder tag.
			if (contentView == null) {
				holder = new ViewHolder();
				contentView = getActivity().getLayoutInflater().inflate(
						R.layout.ticket_item, root, false);
				holder.cover = (ImageView) contentView.findViewById(R.id.cover);
				holder.name = (TextView) contentView.findViewById(R.id.name);
				holder.price = (TextView) contentView.findViewById(R.id.price);
				holder.desp = (TextView) contentView.findViewById(R.id.desp);
				contentView.setTag(holder);
			} else {
				holder = (ViewHolder) contentView.getTag();
			}
			Ticket ticket = tickets.get(position);
			holder.name.setText(ticket.name);
			holder.price.setText(ticket.price);
			if (!TextUtils.isEmpty(ticket.desp)) {
				holder.desp.setText(ticket.desp);
				holder.desp.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the description's space, so rows without one keep the same
				// layout height.
				holder.desp.setVisibility(View.INVISIBLE);
			}

			// Only the first image is shown, and a ticket with no images gets no load call.
			if (ticket.imgs.size() > 0) {
				ImageLoader.getInstance().displayImage(ticket.imgs.get(0),
						holder.cover, options, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
							}
						});
			}

			return contentView;
		}

		public class ViewHolder {
			public TextView name, price, desp;
			public ImageView cover;
		}

		/**
		 * One set of options is shared by every row: loading3 is shown while loading, on failure
		 * and for an empty URI. Images are decoded at a reduced integer sample size, cached in
		 * memory and on disk, and turned according to their EXIF data.
		 */
		private DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading3)
				.showImageOnFail(R.drawable.loading3)
				.showImageForEmptyUri(R.drawable.loading3)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();
	}
}
