/*
 * Runs a three-step overlay walkthrough, with currentStep recording progress from 0 to 3. Taps on
 * the background or on the highlighted target, and the back key, all advance through step1, step2
 * and step3. Each step hides the current highlight and hint and shows the next. step3 stores a
 * false show flag in the showAppGuide.xml preferences, clears DataCenter.showGuide and closes the
 * screen with a fade animation.
 */
package com.qihoo360.feichuan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.engine.UserCenter;
import com.qihoo360.feichuan.model.User;
import com.qihoo360.feichuan.util.ViewUtil;

public class AppGuideActivity extends Activity {
	
	RelativeLayout guide_main_menu;
	Button guide_main_received;     //引导2
	ImageView guide_send_recv;		//引导1
	RelativeLayout guide_step1;
	RelativeLayout guide_step2;
	RelativeLayout guide_step3;
	
	private ImageView userImage;
	/**
	 * Starts at 0 and becomes 1, 2 and 3 after step1, step2 and step3; at 3, background taps and
	 * the back key no longer match any branch.
	 */
	private int currentStep = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_guide);
		
		userImage = (ImageView) findViewById(R.id.guide_main_menu_img);
		
		guide_step1 = (RelativeLayout) findViewById( R.id.guide_step1);
		guide_send_recv = (ImageView) findViewById(R.id.guide_send_recv);
		guide_step2 = (RelativeLayout) findViewById( R.id.guide_step2);
		guide_main_received = (Button) this.findViewById(R.id.guide_main_received);
		guide_step3 = (RelativeLayout) findViewById( R.id.guide_step3);
		guide_main_menu = (RelativeLayout) this.findViewById(R.id.guide_main_menu);
		RelativeLayout main_bg = (RelativeLayout)findViewById(R.id.guide_main_bg);
		main_bg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For example, a background tap with currentStep 1 runs step2, hiding the
				// received-button highlight and showing the menu highlight.
				if (currentStep == 0)
					step1();
				else if (currentStep == 1)
					step2();
				else if (currentStep == 2)
					step3();
			}
		});
		guide_send_recv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				step1();
			}
		});
		guide_main_received.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				step2();
			}
		});
		guide_main_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				step3();
			}
		});
        setMenuUserIcon();
	}

	private void step1() {
		currentStep = 1;
		guide_send_recv.setVisibility(View.GONE);
		guide_step1.setVisibility(View.GONE);

		guide_main_received.setVisibility(View.VISIBLE);
		guide_step2.setVisibility(View.VISIBLE);
	}

	private void step2() {
		currentStep = 2;
		guide_main_received.setVisibility(View.GONE);
		guide_step2.setVisibility(View.GONE);
		
		guide_main_menu.setVisibility(View.VISIBLE);
		guide_step3.setVisibility(View.VISIBLE);
	}
	private void step3() {
		currentStep = 3;
		guide_main_menu.setVisibility(View.GONE);	
		guide_step3.setVisibility(View.GONE);
		
		// remember that the guide has been shown
		SharedPreferences sp = AppGuideActivity.this.getSharedPreferences(
				"showAppGuide.xml", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("show", false);
		// commit writes synchronously, so the flag is stored before the screen finishes.
		editor.commit();
		DataCenter.getInstance().showGuide = false;
		finish();
		overridePendingTransition(0, R.anim.guide_with_alpha_anim_out);

	}

	private void setMenuUserIcon() {
		User userInfo = UserCenter.getInstance().getSelf();
		// Puts the current user's icon, mapped to a drawable by ViewUtil, into the menu highlight.
		userImage.setImageResource(ViewUtil.getUserImageResId(userInfo.userIcon));
	}

	@Override
	public void onBackPressed() {  //手机后退键逻辑
		if (currentStep == 0)
			step1();
		else if (currentStep == 1)
			step2();
		else if (currentStep == 2)
			step3();
	}
}
