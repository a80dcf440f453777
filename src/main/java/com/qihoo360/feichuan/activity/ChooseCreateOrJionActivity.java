/*
 * Shows a choice between creating a group and joining one. Creating plays a move-and-grow
 * animation on the create button, then opens CreateGroupActivity and closes this screen. Joining
 * on Android M and above first requires a location provider to be on. When none is on, a dialog
 * offers the location settings, and the settings result re-runs the same check. A VPN only
 * triggers a warning toast before JionGroupActivity opens and this screen closes.
 */
package com.qihoo360.feichuan.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.util.Utils;
import com.qihoo360.qikulog.Log;
import com.qihoo360.xysdk.httpd.server.NanoHTTPServer;
import com.dalrira.android.app.QKAlertDialog;

public class ChooseCreateOrJionActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView choose_create_title;
	private TextView choose_join_title;

    private ImageView cancelButton = null;
    private ImageView createGroup;
    private ImageView jionGroup;

    private NanoHTTPServer mNanoHTTPServer = null;

    private RelativeLayout rl_main;

	private TextView tv_share_install_self;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_create_recv);
		setStatusBarTransparent();
		setDarkStatusIcon(false);
        rl_main = (RelativeLayout) findViewById(R.id.rl_main);
		// Tapping the background outside the buttons closes with the same slide-out pair as the
		// cancel button.
		rl_main.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.bottom_enter_with_alpha_anim,
						R.anim.bottom_exit_with_alpha_anim);
			}
		});

		cancelButton = (ImageView) findViewById(R.id.choose_cancel);
		cancelButton.setOnClickListener(this);

		createGroup = (ImageView) findViewById(R.id.choose_create);
		createGroup.setOnClickListener(this);

		jionGroup = (ImageView) findViewById(R.id.choose_jion);
		jionGroup.setOnClickListener(this);

		choose_create_title = (TextView) findViewById(R.id.choose_create_title);
		choose_join_title = (TextView) findViewById(R.id.choose_join_title);

		tv_share_install_self = (TextView) findViewById(R.id.tv_share_install_self);
		tv_share_install_self.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ChooseCreateOrJionActivity.this, ShareInstallActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so both buttons shake again after returning from another screen;
		// they share one Animation instance.
		Animation startAnimation = AnimationUtils.loadAnimation(this,
				R.anim.shake);
		findViewById(R.id.choose_create).startAnimation(startAnimation);
		findViewById(R.id.choose_jion).startAnimation(startAnimation);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choose_create:
			// The join option is hidden so only the create button remains while it animates.
			jionGroup.setVisibility(View.GONE);
			choose_join_title.setVisibility(View.GONE);
			onItemClicked();
			break;
		case R.id.choose_cancel:
			finish();
			overridePendingTransition(R.anim.bottom_enter_with_alpha_anim,
					R.anim.bottom_exit_with_alpha_anim);
			break;
		case R.id.choose_jion:
			goSearchGroup();
            break;
		default:
			break;
		}
	}

    public void onItemClicked() {
        choose_create_title.setVisibility(View.GONE);
        int[] fxy = new int[2];
        // The button's window position is the starting reference for the translation offsets
        // below.
        createGroup.getLocationInWindow(fxy);
        int fx = fxy[0];
        int fy = fxy[1];
        int[] txy = new int[2];
        rl_main.getLocationInWindow(txy);

		// move the create button to the centre of the layout while enlarging it
		AnimationSet aSet = new AnimationSet(true);
        // The set's 500 ms duration is pushed down to each child, so scale, move and alpha run
        // together under the shared accelerate interpolator.
        aSet.setDuration(500);
		aSet.setInterpolator(new AccelerateInterpolator());

        // Scales to 1.481 times its size around the pixel (1, 1) of the view, so it grows from its
        // top-left corner.
        Animation aScale = new ScaleAnimation(1.0f, 1.481f, 1.0f, 1.481f,
                1.0f, 1.0f);
        aScale.setDuration(500);

        // The end point centres a 120 dp square in rl_main, shifted 24 dp down. Example: with a
        // 1080 px wide layout, 120 dp as 360 px and fx of 100, the x offset is (1080 - 360) / 2 -
        // 100 = 260 px.
        Animation aTrans = new TranslateAnimation(0.0f, (rl_main.getWidth() - Utils.dip2px(this, 120.0f)) / 2 - fx, 0.0f, (rl_main.getHeight() - Utils.dip2px(this, 120.0f)) / 2 - fy + Utils.dip2px(this, 24.0f));
        aScale.setDuration(500);

        Animation aAlaph = new AlphaAnimation(1.0f, 1.0f);
        aScale.setDuration(500);

        aSet.addAnimation(aScale);
		aSet.addAnimation(aTrans);
        aSet.addAnimation(aAlaph);
        // Keeps the final position and size after the animation until the screen is gone.
        aSet.setFillAfter(true);

		aSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The next screen opens only when the animation ends; this screen then finishes.
				startActivity(new Intent(getApplicationContext(),
						CreateGroupActivity.class));
				finish();
			}
		});
		createGroup.startAnimation(aSet);
	}

	/**
	 * 跳转加入群组页面
	 */
	private void goSearchGroup() {

		// From M onward a location provider must be enabled before joining; otherwise the dialog
		// is shown and nothing else happens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if(!isOPen()){
				showGPSOpenDialog();
				return;
			}
		}

		// A VPN only produces a warning; joining still proceeds.
		if (Utils.isVpnUsed()) {
			Toast.makeText(getApplicationContext(),getString(R.string.vpnMessage), Toast.LENGTH_LONG).show();
			Log.e("[isVpnUsed]",
					"[gotoReceive]>>>>>>>>>>>>>>>isVpnUsed>>>>>>>>>true");
		}

		startActivity(new Intent(getApplicationContext(),
				JionGroupActivity.class));
		finish();
	}


	//弹出对话框
	private void showGPSOpenDialog()
	{
		QKAlertDialog.Builder builder = new QKAlertDialog.Builder(this);
		builder.setTitle(getString(R.string.prompt), 17);
		builder.setMessage(getString(R.string.wifiMessage));
		// Cancel just dismisses the dialog, leaving the user on this screen.
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.setPositiveButton(getString(R.string.goOpenGps),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						// The result comes back through onActivityResult under GPS_RESULT_CODE.
						startActivityForResult(intent,GPS_RESULT_CODE);
					}
				});

		builder.show();

	}
	private final int GPS_RESULT_CODE = 36001;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case GPS_RESULT_CODE:
				// Re-runs the full check whatever resultCode is, so if location is still off the
				// dialog appears again.
				goSearchGroup();
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns true when either the GPS or the network location provider is enabled; any exception
	 * leaves it false.
	 */
	public boolean isOPen() {
		boolean isOpen = false;
		try {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// GPS定位
			boolean gps = false;
			if (locationManager != null) {
				gps = locationManager
						.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
			}
			// 网络定位
			boolean network = locationManager
					.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);

			if (gps || network) {
				isOpen = true;
			}

		} catch (Exception e) {

		}
		return isOpen;
	}

	private void createHttpServer() {
		mNanoHTTPServer = NanoHTTPServer.getInstance();
		mNanoHTTPServer.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
