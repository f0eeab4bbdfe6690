/*
 * Draws a row of five icons, gold for the given level and gray for the rest. The row is rebuilt on
 * every setANum call.
 */
package com.zero.app.scenicmap.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zero.app.scenicmap.R;

public class AView extends LinearLayout  {
	private final static int MAX=5;//最大的星星数量
	/**
	 * Applied to every icon except the first; the right margin is in pixels.
	 */
	private LayoutParams params;//星星之间的间隔
	public AView(Context context) {
		this(context, null);
	}

	public AView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.rightMargin = 2;
	}
	/**
	 * Example: level 3 gives gold, gold, gold, gray, gray. Zero or a negative level gives five
	 * gray icons. Above 5, MAX-level is negative, so the gray loop adds nothing and more than five
	 * gold icons appear.
	 */
	public void setANum(int level){
		// Clearing first makes repeated calls replace the row instead of appending to it.
		removeAllViews();
		//每个等级的icon一样,灰色，金色
		if(level>0){//需要画金色
			for(int i=0;i<level;i++){
				ImageView icon = new ImageView(getContext());
				icon.setImageResource(R.drawable.level_a_gold_large);
				if(i==0){
					addView(icon);
				}else{
					addView(icon,params);
				}
			}
			for(int i=0;i<MAX-level;i++){
				ImageView icon = new ImageView(getContext());
				icon.setImageResource(R.drawable.level_a_gray_large);
				addView(icon,params);
			}
		}else{//不需要画金色
			for(int i=0;i<MAX;i++){
				ImageView icon = new ImageView(getContext());
				icon.setImageResource(R.drawable.level_a_gray_large);
				if(i==0){
					addView(icon);
				}else{
					addView(icon,params);
				}
			}
		}
	}
	
}
