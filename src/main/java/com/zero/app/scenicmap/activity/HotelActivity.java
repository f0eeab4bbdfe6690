/*
 * Shows one hotel's details and its rooms. The hotel id comes from the "ID" extra and is requested
 * once the bound ServiceAdapter calls serviceReady, with a loading dialog up until a reply
 * arrives. callback stores the returned Hotel, fills the header views through fillData and
 * refreshes RoomListAdapter, which reads the same hotel field. Tapping a room opens the booking
 * screen with the room and the "SC_ID" extra. Tapping the cover opens the hotel's images, and
 * tapping the info area expands or collapses its text.
 */
package com.zero.app.scenicmap.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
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
import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Hotel;
import com.zero.app.scenicmap.bean.Room;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.MyToast;
import com.zero.app.scenicmap.widget.HotelStarView;

public class HotelActivity extends BaseActivity implements ServiceAdapter.ServiceAdapterCallback {
	private View backBtn;
	/**
	 * Passed through untouched to the booking screen for each room.
	 */
	private String scId;
	private String hotelId;
	private DisplayImageOptions options;
	private TextView hotelName,hotelInfo,hotelAdress,countTv;
	private ImageView hotelCover;
	private HotelStarView hotelStar;
	private ListView listView;
	/**
	 * Stays null until a successful reply, so the adapter reports no rows and cover taps do
	 * nothing before then.
	 */
	private Hotel hotel;
	private RoomListAdapter mRoomListAdapter;
	private ServiceAdapter mServiceAdapter;
	private LoadingDialog mLoadingDialog;
	/**
	 * Tracks whether hotelInfo is showing its full text or only 2 lines; it is flipped on each tap
	 * of the info area.
	 */
	private boolean expand = false;
	private View contentContainer,outContentContainer,arrow;
	/**
	 * Set only when the cover image finishes loading; the single-image tap needs it so the disk
	 * cache already holds the file.
	 */
	private boolean imageLoaded = false;
	/**
	 * Lists hotel.rooms, showing each room's name, price, summary and first image. getCount
	 * returns 0 while hotel is null, so no row is bound before data arrives.
	 */
	class RoomListAdapter extends BaseAdapter{

		public RoomListAdapter() {
		}

		@Override
		public int getCount() {
			return hotel == null ? 0:hotel.rooms.size();
		}

		@Override
		public Room getItem(int arg0) {
			return hotel.rooms.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.room_item, parent, false);
				holder.name = (TextView) convertView.findViewById(R.id.room_name);
				holder.cover = (ImageView) convertView.findViewById(R.id.cover);
				holder.price = (TextView) convertView.findViewById(R.id.room_price);
				holder.roomInfo = (TextView) convertView.findViewById(R.id.room_info);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			Room r = hotel.rooms.get(position);
			holder.name.setText(r.name);
			holder.price.setText(r.price);
			holder.roomInfo.setText(r.summary);
			// Rooms without images pass a null URI, so the options' empty-URI placeholder decides
			// what the cover shows.
			if(r.imgs.size()>0){
				ImageLoader.getInstance().displayImage(r.imgs.get(0), holder.cover, options, new SimpleImageLoadingListener() {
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
			}else{
				ImageLoader.getInstance().displayImage(null, holder.cover, options);
			}
			return convertView;
		}
		
		public class ViewHolder{
			public TextView name,price,roomInfo;
			public ImageView cover;
		}
		
	}
	
	private void initViews(){
		countTv = (TextView) findViewById(R.id.countTv);
		hotelStar = (HotelStarView) findViewById(R.id.star);
		hotelInfo = (TextView) findViewById(R.id.hotel_info);
		hotelAdress = (TextView) findViewById(R.id.address);
		hotelName = (TextView) findViewById(R.id.hotelName);
		hotelCover = (ImageView) findViewById(R.id.cover);
		hotelCover.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// More than one image opens the gallery. Exactly one opens the cached file in the
				// system viewer once loaded. With none, or before the hotel arrives, the tap does nothing.
				if(hotel != null && hotel.imgs.size()>1){
					Intent intent = new Intent(HotelActivity.this, GalleryActivity.class);
					intent.putExtra("TITLE", "酒店图片");
					intent.putExtra("DATA", hotel.imgs);
					startActivity(intent);
				}else if(hotel != null && hotel.imgs.size()== 1 && imageLoaded){
					openImageInSystem(HotelActivity.this, ImageLoader.getInstance().getDiskCache().get(hotel.imgs.get(0)));
				}
				
			}
		});
		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rows exist only after hotel is set, so position always falls within hotel.rooms
				// here.
				Room room = hotel.rooms.get(position);
				Intent intent = new Intent(HotelActivity.this, BookRoomActivity.class);
				intent.putExtra("SC_ID", scId);
				intent.putExtra("ROOM", room);
				startActivity(intent);
				
			}
		});
		contentContainer = findViewById(R.id.content_container);
		outContentContainer = findViewById(R.id.out_content_container);
		outContentContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  // 按钮点击事件
				if(expand){
					expand = false;
					arrow.setVisibility(View.VISIBLE);
					hotelInfo.setMaxLines(2);
				}else{
					expand = true;
					arrow.setVisibility(View.GONE);
					hotelInfo.setMaxLines(999);
				}
				
			}
		});
		// The arrow is looked up after the click listener is set, which is fine because the
		// listener reads it only on a tap.
		arrow = findViewById(R.id.arrow);
	}
	
	/**
	 * The cover loads only when the hotel has images, and a completed load sets imageLoaded. The
	 * info text puts the introduction, phone and environment on separate lines. The counter shows
	 * the image count plus "张", so 3 images show "3张".
	 */
	private void fillData(Hotel hotel){
		if(hotel.imgs.size()>0)
			ImageLoader.getInstance().displayImage(hotel.imgs.get(0), hotelCover, options,new SimpleImageLoadingListener(){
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
		hotelAdress.setText(hotel.address);
		hotelName.setText(hotel.name);
		StringBuilder sb = new StringBuilder();
		sb.append(hotel.introduction+"\n");
		sb.append(getString(R.string.hotel_phone)).append(hotel.phone+"\n");
		sb.append(getString(R.string.hotel_environment)).append(hotel.environment+"\n");
		hotelInfo.setText(sb.toString());
		hotelStar.setStarNum(hotel.star);
		countTv.setText(hotel.imgs.size()+"张");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hotel);
		initViews();
		scId = getIntent().getStringExtra("SC_ID");
		hotelId = getIntent().getStringExtra("ID");
		// The loading3 drawable stands in while loading, on failure and for an empty URI, both for
		// the cover and for room images.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.loading3)
		.showImageOnFail(R.drawable.loading3)
		.showImageForEmptyUri(R.drawable.loading3)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
		.build();
		mRoomListAdapter = new RoomListAdapter();
		listView.setAdapter(mRoomListAdapter);
		mLoadingDialog = new LoadingDialog(this);
		// The dialog can be cancelled by the user; callback still checks isShowing before
		// dismissing it.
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

	@Override
	public void serviceReady() {
		// The request goes out only after binding completes; the dialog then stays up until
		// callback dismisses it.
		mServiceAdapter.room(hotelId, mApp.getLang());
		mLoadingDialog.show();
	}

	@Override
	public void callback(int messageId, Result result) {
		// A status of -10 shows the network error toast, whatever the API code.
		if(result.statusCode == -10){
			MyToast.show(this, getString(R.string.network_error), Toast.LENGTH_SHORT, Gravity.BOTTOM);
			mLoadingDialog.dismiss();
		}else{
			// Only apiCode 1027 replies carry hotel data; a status of 1 is handled as success and
			// any other status shows request_failed.
			if(result.apiCode == 1027){
				if(result.statusCode == 1){
					hotel = (Hotel) result.mResult;
					fillData(hotel);
					mRoomListAdapter.notifyDataSetChanged();
				}else{
					MyToast.show(getApplicationContext(), getResources().getString(R.string.request_failed), Toast.LENGTH_SHORT, Gravity.BOTTOM);
				}
			}
			// The dialog is dismissed for any other reply too, whatever its API code.
			if(mLoadingDialog!=null && mLoadingDialog.isShowing()){
				mLoadingDialog.dismiss();
			}
		}
		
	}

}
