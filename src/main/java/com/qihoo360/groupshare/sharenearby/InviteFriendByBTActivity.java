package com.qihoo360.groupshare.sharenearby;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.app.BaseActivity;

import java.io.File;

/**
 * Bluetooth invite: hands this app's own installed package to the system's Bluetooth sharing
 * (ACTION_SEND), so a friend receives the APK; without a Bluetooth app the user picks how to send
 * it. Shows no screen of its own.
 */
public class InviteFriendByBTActivity extends BaseActivity {

	private static final String BLUETOOTH_PACKAGE = "com.android.bluetooth";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("application/vnd.android.package-archive");
		send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getApplicationInfo().sourceDir)));
		send.setPackage(BLUETOOTH_PACKAGE);
		if (getPackageManager().queryIntentActivities(send, 0).isEmpty()) {
			send.setPackage(null);
			send = Intent.createChooser(send, getString(R.string.qihoo_fc_invite_bt_chooser_title));
		}
		startActivity(send);
		finish();
	}
}
