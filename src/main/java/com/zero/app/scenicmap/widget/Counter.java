/*
 * Quantity picker. The reduce and increase buttons step the number in an EditText within 1 to 99.
 * Any text change, typed or caused by a button, notifies the listener, which can then read
 * getCount. Reduce starts disabled and is enabled by increase.
 */
package com.zero.app.scenicmap.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zero.app.scenicmap.R;

public class Counter extends LinearLayout implements View.OnClickListener {
	private View increaseBtn,reduceBtn;
	private EditText input;
	private int count;
	private OnCountChangedListener listener;
	public interface OnCountChangedListener{
		void onCountChanged();
	}
	public void setOnCountChangedListener(OnCountChangedListener listener){
		this.listener = listener;
	}
	public Counter(Context context) {
		this(context, null);
	}

	public Counter(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.counter_layout, this,true);
		// In the layout preview only the views are inflated; no buttons or text watcher are wired.
		if(isInEditMode()){
			return;
		}
		increaseBtn = findViewById(R.id.increase);
		increaseBtn.setOnClickListener(this);
		reduceBtn = findViewById(R.id.reduce);
		reduceBtn.setOnClickListener(this);
		// Reduce stays disabled until an increase enables it.
		reduceBtn.setEnabled(false);
		input = (EditText) findViewById(R.id.count);
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			// The listener also fires for the setText calls in onClick, so it sees button changes
			// as well as typing.
			@Override
			public void afterTextChanged(Editable s) {
				if(listener != null){
					listener.onCountChanged();
				}
			}
		});
	}
	

	@Override
	public void onClick(View v) {
		// Example: "3" becomes "2" and reduce stays enabled. "2" becomes "1" and reduce is
		// disabled. Non-numeric text leaves the field unchanged and disables reduce.
		if(v == reduceBtn){
			int count;
			try{
				count = Integer.parseInt(input.getText().toString());
			}catch(NumberFormatException e){
				count = 1;
				reduceBtn.setEnabled(false);
			}
			if(count > 1){
				count--;
				input.setText(String.valueOf(count));
			}
			if(count <= 1){
				reduceBtn.setEnabled(false);
			}
		}else if(v == increaseBtn){
			int count;
			try{
				count = Integer.parseInt(input.getText().toString());
			}catch(NumberFormatException e){
				count = 1;
			}
			// Capped at 99. Non-numeric text counts as 1, so it becomes "2". Reduce is enabled
			// after any increase press, even at the cap.
			if(count < 99){
				count++;
				input.setText(String.valueOf(count));
			}
			if(!reduceBtn.isEnabled()){
				reduceBtn.setEnabled(true);
			}
		}
	}

	/**
	 * Empty or non-numeric text gives 0 here, while onClick treats the same text as 1.
	 */
	public int getCount(){
		int count;
		try{
			count = Integer.parseInt(input.getText().toString());
		}catch(NumberFormatException e){
			count = 0;
		}
		return count;
		
	}
}
