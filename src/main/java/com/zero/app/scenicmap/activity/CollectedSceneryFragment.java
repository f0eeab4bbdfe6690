/*
 * Shows the user's favourite sceneries in a grid and opens the viewer for the one tapped. onCreate
 * builds the image options, onCreateView inflates the grid and attaches the adapter, and
 * onActivityCreated creates the loading dialog and binds the service adapter. Once the service
 * reports ready and nothing is loaded yet, it asks for the favourites with the app token and
 * language. callback refills mSceneryList, the one list that the adapter and the click handler
 * both read. The service is unbound in onDestroy.
 */
package com.zero.app.scenicmap.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zero.app.scenicmap.CloudMapsApp;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.SPoint;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.MyToast;

import java.util.ArrayList;
import java.util.List;

public class CollectedSceneryFragment extends Fragment implements
    ServiceAdapter.ServiceAdapterCallback, AdapterView.OnItemClickListener
{
  /**
   * Non-cancelable dialog shown while the favourites request runs and dismissed by callback on
   * every reply.
   */
  private LoadingDialog dialog;
  private CloudMapsApp mApp;
  private SceneryListAdapter mListAdapter;
  private ServiceAdapter mServiceAdapter;
  /**
   * Never null and never reassigned, only cleared and refilled, so the adapter always reads this
   * same list.
   */
  private List<Scenery> mSceneryList = new ArrayList<Scenery>();
  private GridView gridView;
  private DisplayImageOptions options;

  public static CollectedSceneryFragment newInstanece()
  {
    return new CollectedSceneryFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.scenery_collected_fragment,
        container, false);
    gridView = (GridView) view.findViewById(R.id.gridview);
    // While the adapter reports zero items, the grid shows the empty view in its place.
    gridView.setEmptyView(view.findViewById(R.id.empty));
    gridView.setOnItemClickListener(this);
    mListAdapter = new SceneryListAdapter();
    gridView.setAdapter(mListAdapter);
    return view;
  }

  public void onDestroy()
  {
    super.onDestroy();
    // mServiceAdapter is set only in onActivityCreated, so it stays null if that step never ran.
    if (mServiceAdapter != null)
    {
      mServiceAdapter.doUnbindService();
    }
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mListAdapter = new SceneryListAdapter();
    // The same placeholder covers loading, failure and an empty URI; corners are rounded with
    // radius 10, and images are cached in memory and on disk.
    options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.loading3)
        .showImageOnFail(R.drawable.loading3)
        .showImageForEmptyUri(R.drawable.loading3)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .displayer(new RoundedBitmapDisplayer(10)).cacheInMemory(true)
        .cacheOnDisk(true).considerExifParams(true).build();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // Needs the host activity, so it is built here and not in onCreate.
    dialog = new LoadingDialog(getActivity());
    dialog.setCancelable(false);
    mApp = (CloudMapsApp) getActivity().getApplication();
    mServiceAdapter = new ServiceAdapter(getActivity(), this);
    // No request is sent here; the first fetch waits for serviceReady.
    mServiceAdapter.doBindService();
  }

  @Override
  public void serviceReady()
  {
    // The fetch runs only while the list is empty, so a ready signal that comes after favourites
    // are shown sends nothing.
    if (mSceneryList.size() == 0)
    {
      dialog.show();
      mServiceAdapter.favListDetail(mApp.getToken().token, mApp.getLang());
    }
  }

  @Override
  public void callback(int messageId, Result result)
  {
    // Dismissed first, so the dialog closes on success, network failure and server error alike.
    dialog.dismiss();
    // Status -10 means a network failure and 1 means success; any other status shows the server's
    // message, or the generic request-failed text when that message is empty.
    if (result.statusCode == -10)
    {
      MyToast.show(getActivity(), getString(R.string.network_error),
          Toast.LENGTH_SHORT, Gravity.BOTTOM);
    }
    else if (result.statusCode == 1)
    {
      switch (result.apiCode)
      {
        // Only api 1021 carries the favourites list; other api codes with status 1 change nothing.
        case 1021:
          ArrayList<Scenery> sces = (ArrayList<Scenery>) result.mResult;
          // A null payload leaves the grid as it is; otherwise clear then addAll replaces the
          // content, so repeated replies never stack duplicates.
          if (sces != null)
          {
            mSceneryList.clear();
            mSceneryList.addAll(sces);
            mListAdapter.notifyDataSetChanged();
          }
          break;
      }
    }
    else
    {
      MyToast
          .show(getActivity(),
              TextUtils.isEmpty(result.errorMessage) ? getString(R.string.request_failed)
                  : result.errorMessage, Toast.LENGTH_SHORT, Gravity.BOTTOM);
    }

  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id)
  {
    // The grid has no extra rows, so position maps straight onto mSceneryList.
    Scenery sp = mSceneryList.get(position);
    Intent intent = new Intent(getActivity(), ViewSceneryActivity.class);
    // The whole Scenery travels under the key "DATA", so the viewer gets the object itself, not an
    // id.
    intent.putExtra("DATA", sp);
    startActivity(intent);
  }

  class SceneryListAdapter extends BaseAdapter
  {
    @Override
    public int getCount()
    {
      return mSceneryList == null ? 0 : mSceneryList.size();
    }

    @Override
    public SPoint getItem(int position)
    {
      // The declared return type is SPoint, so each Scenery is returned as an SPoint.
      return mSceneryList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent)
    {
      ViewHolder holder = null;
      // A cell is inflated and given a holder only once; recycled cells reuse the holder stored in
      // their tag.
      if (contentView == null)
      {
        holder = new ViewHolder();
        contentView = LayoutInflater.from(getActivity()).inflate(
            R.layout.followed_scenery_item, parent, false);
        holder.image = (ImageView) contentView.findViewById(R.id.image);
        holder.text = (TextView) contentView.findViewById(R.id.text);
        contentView.setTag(holder);
      }
      else
        holder = (ViewHolder) contentView.getTag();
      Scenery spoint = mSceneryList.get(position);
      // Only the first image of a scenery is loaded; a scenery with no images skips the load.
      if (spoint.getImgs().size() > 0)
      {
        ImageLoader.getInstance().displayImage(spoint.getImgs().get(0).getImg(),
            holder.image, options, new SimpleImageLoadingListener()
            {
              @Override
              public void onLoadingStarted(String imageUri, View view)
              {
              }

              @Override
              public void onLoadingFailed(String imageUri, View view,
                  FailReason failReason)
              {

              }

              @Override
              public void onLoadingComplete(String imageUri, View view,
                  Bitmap loadedImage)
              {

              }
            });
      }
      holder.text.setText(spoint.getName());
      return contentView;
    }

    public class ViewHolder
    {

      public ImageView image;
      public TextView text;
    }
  }
}
