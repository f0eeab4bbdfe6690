/*
 * Sends a keyword with the app's language to the service and lists what comes back. results holds
 * a mix of User and Scenery objects in one ArrayAdapter: each row shows the name with a label for
 * its kind. A tap opens the matching screen with the object under "DATA". The service is bound in
 * onCreate and unbound in onDestroy; nothing is fetched until the search button is pressed, and
 * each answer replaces the whole list.
 */
package com.zero.app.scenicmap.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.bean.User;
import com.zero.app.scenicmap.service.Result;
import com.zero.app.scenicmap.service.ServiceAdapter;
import com.zero.app.scenicmap.util.MyToast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Search box (search, 1011). The server answers with users and sceneries: a user opens
 * UserActivity, a scenery ViewSceneryActivity.
 */
public class SearchActivity extends BaseActivity implements
		ServiceAdapter.ServiceAdapterCallback, View.OnClickListener {

	private View backBtn, searchBtn;
	private EditText inputEt;
	/**
	 * Holds User and Scenery objects; getView and onItemClick treat anything that is not a User as
	 * a Scenery.
	 */
	private ArrayList<Object> results = new ArrayList<Object>();
	private ArrayAdapter<Object> adapter;
	private LoadingDialog dialog;
	private ServiceAdapter serviceAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		searchBtn = findViewById(R.id.search_button);
		searchBtn.setOnClickListener(this);
		inputEt = (EditText) findViewById(R.id.input);
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_2, android.R.id.text1, results) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				Object item = results.get(position);
				boolean isUser = item instanceof User;
				((TextView) view.findViewById(android.R.id.text1)).setText(isUser ? ((User) item).nickname : ((Scenery) item).getName());
				((TextView) view.findViewById(android.R.id.text2)).setText(isUser ? R.string.search_user : R.string.search_scenery);
				return view;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = results.get(position);
				Intent intent;
				if (item instanceof User) {
					intent = new Intent(SearchActivity.this, UserActivity.class);
					// STATE is ME only when a user is logged in and has the tapped user's uid.
					if (mApp.getToken() != null && mApp.getToken().user.uid.equals(((User) item).uid)) {
						intent.putExtra("STATE", UserActivity.ME);
					}
				} else {
					intent = new Intent(SearchActivity.this, ViewSceneryActivity.class);
				}
				// Both kinds of result are passed on as Serializable extras.
				intent.putExtra("DATA", (Serializable) item);
				startActivity(intent);
			}
		});
		dialog = new LoadingDialog(this);
		dialog.setCancelable(true);
		serviceAdapter = new ServiceAdapter(this, this);
		serviceAdapter.doBindService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		serviceAdapter.doUnbindService();
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		} else if (v == searchBtn) {
			// The key is trimmed, so a key made only of spaces counts as empty and sends nothing.
			String key = inputEt.getText().toString().trim();
			// The language is the one BaseActivity stored in the app. When search returns -1, the
			// dialog stays hidden.
			if (!TextUtils.isEmpty(key) && serviceAdapter.search(key, mApp.getLang()) != -1) {
				dialog.show();
			}
		}
	}

	@Override
	public void serviceReady() {
	}

	@Override
	public void callback(int messageId, Result result) {
		dialog.dismiss();
		if (result.statusCode == -10) {
			// A network failure leaves the previous results in place.
			MyToast.show(this, getString(R.string.network_error), Toast.LENGTH_SHORT, Gravity.BOTTOM);
		} else if (result.apiCode == 1011) {
			// The list is cleared before adding, so a failed status shows an empty list and the
			// no-result toast.
			results.clear();
			if (result.statusCode == 1) {
				results.addAll((List<?>) result.mResult);
			}
			adapter.notifyDataSetChanged();
			if (results.isEmpty()) {
				MyToast.show(this, getString(R.string.no_search_result), Toast.LENGTH_SHORT, Gravity.BOTTOM);
			}
		}
	}
}
