/*
 * On/off toggle built from switch_layout. A click flips isChecked, applies it as the view's
 * selected state, then notifies the listener. setChecked called from code changes the state and
 * the look but does not notify.
 */
package com.zero.app.scenicmap.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.zero.app.scenicmap.R;

public class MySwitch extends LinearLayout {
	private OnCheckedChangeListener listener;
	/**
	 * Not read from attributes, so every switch starts off.
	 */
	private boolean isChecked = false;
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener){
		this.listener = listener;
	}
	
	public interface OnCheckedChangeListener{
		void onCheckedChanged(boolean isChecked);
	}

	public MySwitch(Context context) {
		super(context);
		init(context);
	}

	public MySwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	private void init(Context context){
		// With attachToRoot true, inflate returns the root, which is this MySwitch, so the whole
		// switch receives the click.
		View view = LayoutInflater.from(context).inflate(R.layout.switch_layout, this, true);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setChecked updates the view and the field, so the listener receives the new
				// value.
				setChecked(!isChecked);
				if(listener != null){
					listener.onCheckedChanged(isChecked);
				}
			}
		});
	}

	/**
	 * The three-argument LinearLayout constructor needs API 11.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public MySwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Changes the selected look and isChecked(). The listener is not called.
	 */
	public void setChecked(boolean isChecked){
		this.isChecked = isChecked;
		setSelected(isChecked);
	}
	
	public boolean isChecked(){
		return isChecked;
	}

}
