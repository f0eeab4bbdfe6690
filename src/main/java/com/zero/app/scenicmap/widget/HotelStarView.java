/*
 * Turns a hotel rating code into icons. Codes 1 to 3 show 3, 4 or 5 full stars, and codes 4 to 6
 * show 3, 4 or 5 empty stars. Code 0, or any other code, shows a single lvy icon. Each call
 * replaces the icons already shown.
 */
package com.zero.app.scenicmap.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zero.app.scenicmap.R;

public class HotelStarView extends LinearLayout  {
	/**
	 * A right margin in pixels, applied to every icon except the last.
	 */
	private LayoutParams params;//星星之间的间隔
	public HotelStarView(Context context) {
		this(context, null);
	}

	public HotelStarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.rightMargin = 3;
	}
	public void setStarNum(int star){
		removeAllViews();
		int resId = R.drawable.lvy;
		int starNum = 0;
		switch (star) {
		case 0:
			resId = R.drawable.lvy;
			break;
		case 1:
			resId = R.drawable.star_full;
			starNum = 3;
			break;
		case 2:
			resId = R.drawable.star_full;
			starNum = 4;
			break;
		case 3:
			resId = R.drawable.star_full;
			starNum = 5;
			break;
		case 4:
			//空星星
			resId = R.drawable.star_empty;
			starNum = 3;
			break;
		case 5:
			//空星星
			resId = R.drawable.star_empty;
			starNum = 4;
			break;
		case 6:
			//空星星
			resId = R.drawable.star_empty;
			starNum = 5;
			break;
		default:
			break;
		}
		
		
		
		// Leaving the margin off the last icon avoids a trailing gap. Example: code 2 gives four
		// full stars, and the first three carry the 3-pixel margin.
		if(starNum>0){
			for(int i=0;i<starNum;i++){
				ImageView icon = new ImageView(getContext());
				icon.setImageResource(resId);
				if(i==starNum-1){
					addView(icon);
				}else{
					addView(icon,params);
				}
			}
		}else{//不需要画,只画一个图标
			// Reached for code 0 and for unknown codes; both keep resId as lvy.
			ImageView icon = new ImageView(getContext());
			icon.setImageResource(resId);
			addView(icon);
		}
		
	}
	
}
