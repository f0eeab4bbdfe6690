/*
 * Shows the user's orders as a paged list that grows when scrolled to the end. After the activity
 * exists, the fragment binds the service, whose serviceReady fetches the first page behind a
 * loading dialog. LoadMoreListViewWrapper's onLoadMore fetches later pages behind a footer row.
 * Every answer arrives in callback, which ends the load-more, drops the footer, appends the orders
 * and stops further paging after a short page. page is shared by both request paths and rolled
 * back when a request fails on the network.
 */
package com.zero.app.scenicmap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zero.app.scenicmap.CloudMapsApp;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Order;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.util.TimeUtils;
import com.zero.app.scenicmap.widget.LoadMoreListViewWrapper;

import java.util.ArrayList;

/**
 * Drawer page "我的订单": the logged-in user's orders (myOrder, 1037), PAGE_SIZE at a time. A row
 * opens OrderDetailActivity with the Order under "DATA".
 */
public class MyOrderFragment extends Fragment implements
		ServiceAdapter.ServiceAdapterCallback, View.OnClickListener {

	private static final int PAGE_SIZE = 15;
	private ListView listView;
	private View footerView;
	private View menuBtn;
	private OrderListAdapter orderListAdapter;
	private ArrayList<Order> orders = new ArrayList<Order>();
	private ServiceAdapter serviceAdapter;
	/**
	 * Index of the next page to ask for. Each request uses it and then increments it, so the first
	 * request asks for page 0 and the next for page 1.
	 */
	private int page = 0;
	private CloudMapsApp mApp;
	private LoadMoreListViewWrapper<ListView> mLoadMoreListViewWrapper;
	private LoadingDialog dialog;

	public static MyOrderFragment newInstance() {
		return new MyOrderFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_my_order, container, false);
		menuBtn = root.findViewById(R.id.ic_menu);
		menuBtn.setOnClickListener(this);
		((TextView) root.findViewById(R.id.title)).setText(R.string.my_order);
		listView = (ListView) root.findViewById(R.id.list);
		listView.setEmptyView(root.findViewById(R.id.empty));
		// Inflated once with no parent, then added or removed as the list's footer for each
		// load-more.
		footerView = inflater.inflate(R.layout.item_loading_footer, null, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mApp = (CloudMapsApp) getActivity().getApplication();
		mLoadMoreListViewWrapper = new LoadMoreListViewWrapper<ListView>(
				new LoadMoreListViewWrapper.LoadMoreListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}

					@Override
					public void onScrollDistanceChanged(int delta, int total) {
					}

					@Override
					public void onLoadMore() {
						listView.addFooterView(footerView);
						// Needs a logged-in token. Example: after the first fetch page is 1, so
						// this asks for page 1 and leaves page at 2.
						serviceAdapter.myOrder(mApp.getToken().user.uid, page++, PAGE_SIZE);
					}
				});
		mLoadMoreListViewWrapper.setDelegateView(listView);
		listView.setAdapter(orderListAdapter = new OrderListAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The loading footer row has no order.
				if (position >= orders.size())
					return;
				Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
				intent.putExtra("DATA", orders.get(position));
				startActivity(intent);
			}
		});
		dialog = new LoadingDialog(getActivity());
		dialog.setCancelable(true);
		// Bound last, so the list, adapter and dialog exist before serviceReady or callback can
		// touch them.
		serviceAdapter = new ServiceAdapter(getActivity(), this);
		serviceAdapter.doBindService();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the binding made in onActivityCreated.
		serviceAdapter.doUnbindService();
	}

	@Override
	public void onClick(View v) {
		if (v == menuBtn) {
			((HomeActivity) getActivity()).openOrCloseDrawer();
		}
	}

	/**
	 * The drawer shows this page only while logged in; the first page is fetched once.
	 */
	@Override
	public void serviceReady() {
		// The empty-list check keeps a later serviceReady from adding another page once orders are
		// shown.
		if (orders.size() == 0 && mApp.getToken() != null) {
			dialog.show();
			serviceAdapter.myOrder(mApp.getToken().user.uid, page++, PAGE_SIZE);
		}
	}

	@Override
	public void callback(int messageId, Result result) {
		// Dismissed for every answer, including load-more answers for which it was never shown.
		dialog.dismiss();
		if (result.statusCode == -10) {
			MyToast.show(getActivity(), getString(R.string.network_error),
					Toast.LENGTH_SHORT, Gravity.BOTTOM);
			// A failed page ends loading and is asked for again by the next load-more.
			if (result.apiCode == 1037) {
				// Undoes the increment: a failed page 1 sets page back to 1, so the next load-more
				// asks for it again.
				page--;
				mLoadMoreListViewWrapper.completeLoadMore();
				listView.removeFooterView(footerView);
			}
		} else if (result.apiCode == 1037) {
			mLoadMoreListViewWrapper.completeLoadMore();
			listView.removeFooterView(footerView);
			// Any other status for 1037 only ends the loading, without adding orders.
			if (result.statusCode == 1) {
				@SuppressWarnings("unchecked")
				ArrayList<Order> list = (ArrayList<Order>) result.mResult;
				orders.addAll(list);
				orderListAdapter.notifyDataSetChanged();
				// A short page means the server has no more: 9 of 15 orders stops load-more, while
				// exactly 15 lets the next scroll ask again, which may return an empty page.
				if (list.size() < PAGE_SIZE) {
					mLoadMoreListViewWrapper.ignoreLoadMore(true);
				}
			}
		}
	}

	class OrderListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return orders.size();
		}

		@Override
		public Object getItem(int position) {
			return orders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.my_order_item, parent, false);
			}
			// orderTime is in seconds and is scaled to milliseconds before the row shows it.
			Order order = orders.get(position);
			((TextView) convertView.findViewById(R.id.order_title)).setText(order.title);
			((TextView) convertView.findViewById(R.id.order_price)).setText(getString(R.string.order_price_count, order.price, order.count));
			((TextView) convertView.findViewById(R.id.order_time)).setText(TimeUtils.format(order.orderTime * 1000L, "yyyy-MM-dd HH:mm"));
			return convertView;
		}
	}
}
