/*
 * Hosts ContactSelectFragment and carries the SMS text from the "share_sms_content" extra to it.
 * onCreate reads the extra from the launch intent, and onNewIntent replaces it only with a
 * non-empty value. The invite button passes that text to the fragment's setSelectResult, while the
 * back button returns RESULT_CANCELED and finishes. The fragment's count callback keeps the title
 * showing how many contacts are selected.
 */
package com.qihoo360.groupshare.sharenearby;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.app.BaseFragmentActivity;

public class ContactSelectActivity extends BaseFragmentActivity implements View.OnClickListener,
        ContactSelectAdapter.ISelectCountCallback {
    
    public final static String SOURCE = "source";
	public final static int SOURCE_START_FOR_RESULT = 2;
    public final static int SOURCE_DIRECT = 1;
    
    private TextView mTitle;
    private View mInputNum;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qihoo_fc_contact_select_activity);
        findViewById(R.id.qihoo_fc_back).setOnClickListener(this);
        
        mTitle = (TextView) findViewById(R.id.qihoo_fc_guide_title);
        mTitle.setText(getResources().getString(R.string.qihoo_fc_invite_select_contacts));
        
        findViewById(R.id.qihoo_fc_invite_friend).setOnClickListener(this);
        mInputNum = findViewById(R.id.qihoo_fc_input_number);
        mInputNum.setOnClickListener(this);

        Intent intent = this.getIntent();
        if (intent != null) {
            mSMSContent = intent.getStringExtra("share_sms_content");
        }
        
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores it, so no duplicate is added.
        if (savedInstanceState == null) {
            ContactSelectFragment selectFragment = new ContactSelectFragment();
            getSupportFragmentManager().beginTransaction()
                .add(R.id.qihoo_fc_fragment_container, selectFragment).commit();
        }
    }

    /**
     * Null when the launching intent had no such extra.
     */
    private String mSMSContent;
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        if (intent != null) {
            String newSMSContent = intent.getStringExtra("share_sms_content");
            // An empty or absent extra keeps the text already stored.
            if (!TextUtils.isEmpty(newSMSContent)) {
                mSMSContent = newSMSContent;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewid = v.getId();
    	
    	if (viewid == R.id.qihoo_fc_back) {
    		onActivityBack();
        } else if (viewid == R.id.qihoo_fc_invite_friend) {
        		// Assumes the container holds a ContactSelectFragment; whatever the selection
        		// count, the fragment receives the stored SMS text through setSelectResult.
        		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.qihoo_fc_fragment_container);
            ContactSelectFragment selectFragment = (ContactSelectFragment) fragment;
        		if (selectFragment.getSeletctedItems().size() == 0) {
        			fragment = getSupportFragmentManager().findFragmentById(R.id.qihoo_fc_fragment_container);
                selectFragment = (ContactSelectFragment) fragment;
                selectFragment.setSelectResult(mSMSContent);
        		} else {
        			selectFragment.setSelectResult(mSMSContent);
        		}
        }
    }
    
    protected final void onActivityBack() {
        // Tells a caller that used startActivityForResult that nothing was chosen.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void updateSelectCount(int selectCount) {
        if (selectCount > 0) {
            // The format string takes the count, e.g. 3, as its single argument; a count of zero
            // or less restores the plain title.
            mTitle.setText(String.format(getResources().getString(R.string.qihoo_fc_invite_select_contacts_append), selectCount));
        } else {
            mTitle.setText(getResources().getString(R.string.qihoo_fc_invite_select_contacts));
        }
    }
}
