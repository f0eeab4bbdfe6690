/*
 * Shows a language picker with four selectable views (zh, en, ja, ko) and reports taps to the host
 * activity. onCreateView reads the stored locale preference, falling back to the device language,
 * and highlights the matching view. If none of the four matches, it selects English and writes
 * "en" back. onAttach binds the host as the OnLanguageSelectListener that onClick calls with the
 * chosen code, and the fragment then hides itself.
 */
package com.zero.app.scenicmap.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zero.app.scenicmap.R;

import java.util.Locale;

public class LangFragment extends Fragment implements View.OnClickListener {

	private static final String ARG_LANG = "lang";
	
	private OnLanguageSelectListener mListener;
	private String selected;
	private View selectedView;
	private View zhView;
	private View enView;
	private View jaView;
	private View koView;
	
	/**
	 * Stores the index under ARG_LANG in the arguments bundle, which survives fragment recreation.
	 */
	public static LangFragment newInstance(int langIdx) {
		LangFragment fragment = new LangFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_LANG, langIdx);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		boolean matched = false;
		
		// The preference key comes from a string resource; with nothing stored, the device
		// language code (for example "ja" on a Japanese locale) is used instead.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String lang = settings.getString(getString(R.string.pref_locale), Locale.getDefault().getLanguage());
		
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.language_layout, container, false);
		
		zhView = ll.findViewById(R.id.zh);
		zhView.setOnClickListener(this);
		if("zh".equals(lang)){
			zhView.setSelected(true);
			selectedView = zhView;
			selected = "zh";
			matched = true;
		}
		
		enView = ll.findViewById(R.id.en);
		enView.setOnClickListener(this);
		if("en".equals(lang)){
			enView.setSelected(true);
			selectedView = enView;
			selected = "en";
			matched = true;
		}
		
		jaView = ll.findViewById(R.id.ja);
		jaView.setOnClickListener(this);
		if("ja".equals(lang)){
			jaView.setSelected(true);
			selectedView = jaView;
			selected = "ja";
			matched = true;
		}
		
		koView = ll.findViewById(R.id.ko);
		koView.setOnClickListener(this);
		if("ko".equals(lang)){
			koView.setSelected(true);
			selectedView = koView;
			selected = "ko";
			matched = true;
		}
		
		// Reached when the language is none of the four, e.g. "fr": English is highlighted and
		// "en" is saved so the next open matches directly; commit() writes synchronously.
		if(!matched){
			enView.setSelected(true);
			selectedView = enView;
			selected = "en";
			
			// 保存设置
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(getString(R.string.pref_locale), "en");
			editor.commit();
		}
		
		return ll;
	}

	@Override
	public void onClick(View v) {
		
		// Clears the previous highlight so only one language view appears selected.
		if(selectedView != null){
			selectedView.setSelected(false);
		}

		v.setSelected(true);
		selectedView = v;
		
		// Maps the clicked view id to a two-letter code for the listener; an id with no branch
		// sends nothing, but the view stays highlighted.
		if (v.getId() == R.id.zh) {
			mListener.onLanguageSelect("zh");
		}else if (v.getId() == R.id.en) {
			mListener.onLanguageSelect("en");
		}else if (v.getId() == R.id.fr) {
			mListener.onLanguageSelect("fr");
		}else if (v.getId() == R.id.ja) {
			mListener.onLanguageSelect("ja");
		}else if (v.getId() == R.id.ko) {
			mListener.onLanguageSelect("ko");
		}else if (v.getId() == R.id.ru) {
			mListener.onLanguageSelect("ru");
		}else if (v.getId() == R.id.es) {
			mListener.onLanguageSelect("es");
		}
		
		// Hides rather than removes, so the fragment and its highlighted view stay in the manager
		// and can be shown again.
		getFragmentManager().beginTransaction().hide(this).commit();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the interface; otherwise the cast fails and is
			// rethrown with a clearer message.
			mListener = (OnLanguageSelectListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement OnLanguageSelectListener.");
		}
	}
	
	/**
	 * Holds the code picked in onCreateView or passed to setSelectedLang.
	 */
	public String getSelectedLang(){
		return this.selected;
	}
	
	public void setSelectedLang(String selected){
		this.selected = selected;
	}
	
	// 点击语言监听接口
	public interface OnLanguageSelectListener {
		public void onLanguageSelect(String lang);
	}

}
