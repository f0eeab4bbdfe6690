/*
 * Collapsible group header with a title, an item count, an arrow and a content container. The
 * container is filled from an optional layout attribute. The checked state decides whether the
 * container is shown and which arrow and count backgrounds are used. A click toggles that state
 * through performClick.
 */
package com.zero.app.scenicmap.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zero.app.scenicmap.R;

public class GroupItem extends FrameLayout {
	private TextView titleTv,itemNumTv;
	private String title,itemNum;
	private ImageView arrowIv;
	private boolean isChecked;
	private ViewGroup contentContainer;
	private OnCheckedChangeListener mOnCheckedChangeWidgetListener;

	

	public boolean isChecked() {
		return isChecked;
	}
	
	/**
	 * State is toggled before super.performClick, so any OnClickListener already sees the new
	 * value.
	 */
	@Override
	public boolean performClick() {
        setChecked(!isChecked);
        return super.performClick();
    }
	
	
	
	

	public String getTitle() {
		return title;
	}

	/**
	 * Only stores the value that getTitle returns; the displayed text is set once in the
	 * constructor.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	

	public String getItemNum() {
		return itemNum;
	}

	/**
	 * Like setTitle, this only stores the value; itemNumTv is not updated.
	 */
	public void setItemNum(String itemNum) {
		this.itemNum = itemNum;
	}

	public GroupItem(Context context) {
		this(context, null);
	}

	public GroupItem(Context context, AttributeSet attrs) {
		this(context, attrs, 1);
	}

	public GroupItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);
		setFocusable(true);
		// attachToRoot is true, so the group_item views become children of this FrameLayout, and
		// the findViewById calls below can find them.
		LayoutInflater.from(context).inflate(R.layout.group_item, this,true);
		itemNumTv = (TextView) findViewById(R.id.item_num);
		titleTv = (TextView) findViewById(R.id.item_title);
		arrowIv = (ImageView) findViewById(R.id.item_arrow);
		contentContainer = (ViewGroup)findViewById(R.id.content_container);
		// With null attrs, as from the one-argument constructor, every value falls back to its
		// default: no content, null title and count, and unchecked.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GroupItem,defStyle, 0);
		// A value of -1 means no content layout was given.
		int contentRes = typedArray.getResourceId(R.styleable.GroupItem_contentRes, -1);
		title = typedArray.getString(R.styleable.GroupItem_title);
		itemNum = typedArray.getString(R.styleable.GroupItem_itemNum);
		isChecked = typedArray.getBoolean(R.styleable.GroupItem_checked, false); 
		// Recycled after every value has been read; the TypedArray must not be used afterwards.
		typedArray.recycle();
		titleTv.setText(title);
		itemNumTv.setText(itemNum);
		if(contentRes != -1){
			//把contentView添加到容器里面
			LayoutInflater.from(context).inflate(contentRes, contentContainer,true);
		}
		// Applies the initial state to the views. No listener can be registered yet, so no
		// callback fires.
		setChecked(isChecked);
	}
	public interface OnCheckedChangeListener{
		void onCheckedChanged(GroupItem groupItem,boolean checked);
	}
	/**
	 * Package-private, so only classes in this package can register the listener.
	 */
	void setOnCheckedChangeWidgetListener(OnCheckedChangeListener listener){
		mOnCheckedChangeWidgetListener = listener;
	}
	/**
	 * Updates the views and notifies the listener on every call, even when the value does not
	 * change.
	 */
	public void setChecked(boolean check){
		isChecked = check;
		if(isChecked){
			contentContainer.setVisibility(VISIBLE);
			arrowIv.setBackgroundResource(R.drawable.arrow_up);
			itemNumTv.setBackgroundResource(R.drawable.groupselect_icon);
		}else{
			contentContainer.setVisibility(GONE);
			arrowIv.setBackgroundResource(R.drawable.arrow_down);
			itemNumTv.setBackgroundResource(R.drawable.group_icon);
		}
		if(mOnCheckedChangeWidgetListener != null){
			mOnCheckedChangeWidgetListener.onCheckedChanged(GroupItem.this, check);
		}
	}
}
