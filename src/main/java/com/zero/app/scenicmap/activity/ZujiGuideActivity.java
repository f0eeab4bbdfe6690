/*
 * Walks the user through a guide of eight screens and a final choice, by swapping one background
 * image and showing only the current step's button. Each step button hides itself and shows the
 * next; step 8 shows two final buttons. step91Btn restarts the walkthrough from step 1. step92Btn
 * stores "zuji_guide" as true and closes the screen, which stops ZuMapActivity from opening this
 * guide again.
 */
package com.zero.app.scenicmap.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.Constants;
import com.zero.app.scenicmap.R;

public class ZujiGuideActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The single view whose background image shows the current guide step.
	 */
	private View bg;
	private View step1Btn;
	private View step2Btn;
	private View step3Btn;
	private View step4Btn;
	private View step5Btn;
	private View step6Btn;
	private View step7Btn;
	private View step8Btn;
	/**
	 * Final-step button that restarts the guide without saving anything.
	 */
	private View step91Btn;
	/**
	 * Final-step button that marks the guide as seen and closes it.
	 */
	private View step92Btn;

	private SharedPreferences mConfig;
	/**
	 * Kept from onCreate; it is only written and committed when step92Btn is tapped.
	 */
	private SharedPreferences.Editor editor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zuji_guide);
		
		bg = findViewById(R.id.bg);
		step1Btn = findViewById(R.id.step1Button);
		step1Btn.setOnClickListener(this);
		step2Btn = findViewById(R.id.step2Button);
		step2Btn.setOnClickListener(this);
		step3Btn = findViewById(R.id.step3Button);
		step3Btn.setOnClickListener(this);
		step4Btn = findViewById(R.id.step4Button);
		step4Btn.setOnClickListener(this);
		step5Btn = findViewById(R.id.step5Button);
		step5Btn.setOnClickListener(this);
		step6Btn = findViewById(R.id.step6Button);
		step6Btn.setOnClickListener(this);
		step7Btn = findViewById(R.id.step7Button);
		step7Btn.setOnClickListener(this);
		step8Btn = findViewById(R.id.step8Button);
		step8Btn.setOnClickListener(this);
		step91Btn = findViewById(R.id.step9_1Button);
		step91Btn.setOnClickListener(this);
		step92Btn = findViewById(R.id.step9_2Button);
		step92Btn.setOnClickListener(this);
		
		mConfig = getSharedPreferences(Constants.CONFIG_NAME, MODE_PRIVATE);
		editor = mConfig.edit();
	}

	/**
	 * Each step branch swaps bg to the next step's image and moves visibility from the tapped
	 * button to the next one, so only one step button is visible before step 8.
	 */
	@Override
	public void onClick(View v) {
		if(v == step1Btn) {
			bg.setBackgroundResource(R.drawable.guide_zuji_step2);
			step1Btn.setVisibility(View.GONE);
			step2Btn.setVisibility(View.VISIBLE);
		}
		else if(v == step2Btn) {
			bg.setBackgroundResource(R.drawable.guide_zuji_step3);
			step2Btn.setVisibility(View.GONE);
			step3Btn.setVisibility(View.VISIBLE);			
		}
		else if(v == step3Btn) {
			bg.setBackgroundResource(R.drawable.guide_zuji_step4);
			step3Btn.setVisibility(View.GONE);
			step4Btn.setVisibility(View.VISIBLE);			
		}
		else if(v == step4Btn) {
			bg.setBackgroundResource(R.drawable.guide_zuji_step5);
			step4Btn.setVisibility(View.GONE);
			step5Btn.setVisibility(View.VISIBLE);			
		}
		else if(v == step5Btn) {
			bg.setBackgroundResource(R.drawable.guide_zuji_step6);
			step5Btn.setVisibility(View.GONE);
			step6Btn.setVisibility(View.VISIBLE);			
		}
		else if(v == step6Btn) {
			bg.setBackgroundResource(R.drawable.guide_zuji_step7);
			step6Btn.setVisibility(View.GONE);
			step7Btn.setVisibility(View.VISIBLE);			
		}
		else if(v == step7Btn) {
			bg.setBackgroundResource(R.drawable.guide_zuji_step8);
			step7Btn.setVisibility(View.GONE);
			step8Btn.setVisibility(View.VISIBLE);			
		}
		else if(v == step8Btn) {
			// The last step shows both final buttons together so the user can restart or finish.
			bg.setBackgroundResource(R.drawable.guide_zuji_step9);
			step8Btn.setVisibility(View.GONE);
			step91Btn.setVisibility(View.VISIBLE);			
			step92Btn.setVisibility(View.VISIBLE);			
		}
		else if(v == step91Btn) {
			reset();
		}
		else if(v == step92Btn) {
			// commit() writes the flag synchronously before finish() closes the screen.
			editor.putBoolean("zuji_guide", true);
			editor.commit();
			finish();
		}
	}
	
	/**
	 * Returns to step 1: the step-1 image and only step1Btn visible, with every other step and
	 * both final buttons hidden.
	 */
	private void reset() {
		bg.setBackgroundResource(R.drawable.guide_zuji_step1);
		step1Btn.setVisibility(View.VISIBLE);
		step2Btn.setVisibility(View.GONE);
		step3Btn.setVisibility(View.GONE);
		step4Btn.setVisibility(View.GONE);
		step5Btn.setVisibility(View.GONE);
		step6Btn.setVisibility(View.GONE);
		step7Btn.setVisibility(View.GONE);
		step8Btn.setVisibility(View.GONE);
		step91Btn.setVisibility(View.GONE);			
		step92Btn.setVisibility(View.GONE);	
	}

}
