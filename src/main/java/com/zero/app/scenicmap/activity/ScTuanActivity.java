/*
 * Shows deal listings for the scenery passed in the DATA extra, switching between a ticket list
 * and a hotel list in one content container. onCreate creates both fragments once, with the
 * current language and the scenery id as text. The radio group swaps them in with replace, and the
 * ticket list is shown first.
 */
package com.zero.app.scenicmap.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zero.app.scenicmap.BaseActivity;
import com.zero.app.scenicmap.LoadingDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Scenery;

public class ScTuanActivity extends BaseActivity{
    
    private RadioGroup radioGroup;
    private LoadingDialog mLoadingDialog;
    private Scenery scenery;
    private TextView titleTv;
    private View backBtn;
    
    private TicketListFragment ticketListFragment;
    private HotelListFragment hotelListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sc_tuan);
        
        // Must be present: onCreate reads its id right after initViews.
        this.scenery = (Scenery) getIntent().getSerializableExtra("DATA");
        
        initViews();
        
        mLoadingDialog = new LoadingDialog(this);
        mLoadingDialog.setCancelable(true);
        
        this.ticketListFragment = TicketListFragment.newInstance(mApp.getLang(), String.valueOf(scenery.getId()));
        this.hotelListFragment = HotelListFragment.newInstance(mApp.getLang(), String.valueOf(scenery.getId()));
        // commitAllowingStateLoss lets the swap go ahead even after the state is saved, at the
        // cost that such a transaction may not be restored with the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_content,ticketListFragment).commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    private void initViews(){
        this.titleTv = (TextView) findViewById(R.id.title);
        this.titleTv.setText("特价团购");
        
        this.radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        
        // Both branches reuse the fragment instances from onCreate, so switching back shows the
        // same fragment object again; any other id does nothing.
        this.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                case R.id.left_button:
                    getSupportFragmentManager().beginTransaction().replace(R.id.layout_content,ticketListFragment).commitAllowingStateLoss();
                    break;
                case R.id.right_button:
                    getSupportFragmentManager().beginTransaction().replace(R.id.layout_content,hotelListFragment).commitAllowingStateLoss();
                    break;
                default:
                    break;
                }
            }
        });
        
        this.backBtn = findViewById(R.id.back_button);
        this.backBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
