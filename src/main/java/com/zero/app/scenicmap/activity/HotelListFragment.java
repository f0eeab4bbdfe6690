/*
 * Shows the hotels of one scenery in a list inside a host activity, built through newInstance with
 * a language and a scenery id. onCreate creates the fragment's own hotel list. onCreateView
 * inflates the ListView, and onActivityCreated wires the adapter, binds a ServiceAdapter and reads
 * the arguments. When the service is ready, the hotels are fetched only if none are loaded yet.
 * callback copies a successful reply into that list and refreshes the adapter. Tapping a row opens
 * HotelActivity with the hotel id and the scenery id.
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
import com.zero.app.scenicmap.bean.Hotel;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.widget.HotelStarView;

import java.util.ArrayList;

public class HotelListFragment extends Fragment implements ServiceAdapter.ServiceAdapterCallback, AdapterView.OnItemClickListener{
	private ListView listView;
	private LoadingDialog mLoadingDialog;
	private HotelListAdapter mHotelListAdapter;
	/**
	 * Created once in onCreate and only cleared and refilled afterwards, so the adapter and every
	 * callback see the same list object.
	 */
	private ArrayList<Hotel> hotels ;
	private String lang ;
	private String sceneryId ;
	private static final String ARG_LANG = "lang";
	private static final String ARG_SID = "sid";
	
	private ServiceAdapter mServiceAdapter;

	/**
	 * Arguments go through a Bundle so the platform can restore them when it recreates the
	 * fragment.
	 */
	public static HotelListFragment newInstance(String lang, String sid) {
		HotelListFragment fragment = new HotelListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LANG, lang);
        args.putString(ARG_SID, sid);
        fragment.setArguments(args);
        return fragment;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hotels = new ArrayList<Hotel>();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// listView is set in onCreateView, which runs before onActivityCreated, so it is not null
		// here.
		mHotelListAdapter = new HotelListAdapter();
		listView.setAdapter(mHotelListAdapter);
		listView.setOnItemClickListener(this);
		
		mLoadingDialog = new LoadingDialog(getActivity());
		mLoadingDialog.setCancelable(true);
		
		mServiceAdapter = new ServiceAdapter(getActivity(), this);
		mServiceAdapter.doBindService();

		// The arguments are read only here, so lang and sceneryId stay null until
		// onActivityCreated has run.
		lang = getArguments().getString(ARG_LANG);
		sceneryId = getArguments().getString(ARG_SID);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the list releases the loaded hotels along with the fragment.
		hotels.clear();
		if (null != mServiceAdapter) {
			mServiceAdapter.doUnbindService();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The layout's root view is the ListView itself, so it is cast and returned with no
		// wrapper.
		listView = (ListView) inflater.inflate(R.layout.list, container, false);
		return listView;
	}

	@Override
	public void serviceReady() {
		// The request is skipped once hotels are loaded, so a later serviceReady keeps the current
		// list.
		if (hotels.size() == 0) {
			mServiceAdapter.hotel(sceneryId, lang);
			mLoadingDialog.show();
		}
	}

	@Override
	public void callback(int messageId, Result result) {
		if (-10 == result.statusCode) {
			MyToast.show(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT, Gravity.BOTTOM);
			mLoadingDialog.dismiss();
		} else { 
			if (1 == result.statusCode) {
				if (1026 == result.apiCode) {
					// Copying into the existing list, instead of swapping references, keeps the
					// adapter bound to the same object; an empty reply clears the list and shows
					// the no_hotel toast.
					ArrayList<Hotel> list = (ArrayList<Hotel>) result.mResult;
					hotels.clear();
					hotels.addAll(list);
					mHotelListAdapter.notifyDataSetChanged();
					if (hotels.size() == 0) {
						MyToast.show(getActivity(), getString(R.string.no_hotel), Toast.LENGTH_SHORT, Gravity.BOTTOM);
					}
				}
			} else {
				MyToast.show(getActivity(),
						getResources().getString(R.string.request_failed),
						Toast.LENGTH_SHORT, Gravity.BOTTOM);
			}
			if (null != mLoadingDialog && mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), HotelActivity.class);
		intent.putExtra("ID", hotels.get(position).id);
		intent.putExtra("SC_ID", sceneryId);
		startActivity(intent);
	}
	
	class HotelListAdapter extends BaseAdapter {

		/**
		 * Unlike the activity's adapter, the same placeholder drawable is used while loading, on
		 * failure and for a missing URI, so no separate overlay is needed.
		 */
		private DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading3)
				.showImageOnFail(R.drawable.loading3)
				.showImageForEmptyUri(R.drawable.loading3)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true).build();

		@Override
		public int getCount() {
			return hotels == null ? 0 : hotels.size();
		}

		@Override
		public Hotel getItem(int position) {
			return hotels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder ;
			if (null == convertView) {
				viewHolder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.hotel_item, parent, false);
				viewHolder.cover = (ImageView) convertView.findViewById(R.id.cover);
				viewHolder.name = (TextView) convertView.findViewById(R.id.name);
				viewHolder.loc = (ImageView) convertView.findViewById(R.id.ic_loc);
				viewHolder.address = (TextView) convertView.findViewById(R.id.address);
				viewHolder.price = (TextView) convertView.findViewById(R.id.price);
				viewHolder.star = (HotelStarView)convertView.findViewById(R.id.star);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			Hotel info = hotels.get(position);
			if (info.imgs.size() > 0) {
				ImageLoader.getInstance().displayImage(info.imgs.get(0), viewHolder.cover, options, new SimpleImageLoadingListener() {
					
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
			} else {
				// A null URI makes the loader show the empty-URI placeholder, which also replaces
				// any cover left over from a recycled row.
				ImageLoader.getInstance().displayImage(null, viewHolder.cover, options);
			}

			viewHolder.name.setText(info.name);
			viewHolder.price.setText(info.price);
			// Both branches set visibility because rows are recycled; INVISIBLE keeps the
			// address's space in the layout while the icon is removed entirely.
			if (TextUtils.isEmpty(info.address)) {
				viewHolder.loc.setVisibility(View.GONE);
				viewHolder.address.setVisibility(View.INVISIBLE);
			} else { 
				viewHolder.loc.setVisibility(View.VISIBLE);
				viewHolder.address.setVisibility(View.VISIBLE);
				viewHolder.address.setText(info.address);
			}
			viewHolder.star.setStarNum(info.star);
			return convertView;
		}

		public class ViewHolder {
			public ImageView cover;
			public TextView name;
			public ImageView loc;
			public TextView address;
			public TextView price;
			public HotelStarView star;
		}

	}
}
