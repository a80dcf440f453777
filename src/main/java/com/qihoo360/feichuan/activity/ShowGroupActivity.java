/*
 * Shows a full-screen panel with the user's group name and a QR code that another device can scan
 * to join the current access point. The QR content is a JSON-serialised QrInfo built from
 * DataCenter's ApShareCircleInfo. The network type, name and password it carries depend on the
 * info's secretType. If no access point info is present, the labels and the QR image are left
 * unset. Tapping the background or the back arrow closes the panel with a top exit animation, and
 * leaving the foreground also closes it.
 */
package com.qihoo360.feichuan.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.engine.UserCenter;
import com.qihoo360.feichuan.model.QrInfo;
import com.qihoo360.feichuan.model.User;
import com.qihoo360.feichuan.util.QRCodeUtil;
import com.qihoo360.feichuan.util.Utils;
import com.qihoo360.xysdk.wifi.dao.ApShareCircleInfo;
import com.qihoo360.xysdk.wifi.util.SSIDInfo;
import com.qihoo360.xysdk.wifi.util.WifiSSIDNameCodec;

public class ShowGroupActivity extends Activity {

	private ImageView showgroup_qrcode;
	private RelativeLayout rl_group_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_group);

		TextView group_name = (TextView) findViewById(R.id.showgroup_name);
		showgroup_qrcode = (ImageView) findViewById(R.id.showgroup_qrcode);
		rl_group_view = (RelativeLayout) findViewById(R.id.rl_group_view);
		// The panel gets a click handler that does nothing, so taps on the panel are consumed by
		// it.
		rl_group_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				return;
			}
		});
		
		final TextView showgroup_groupinfo = (TextView) findViewById(R.id.showgroup_groupinfo);
		final ImageView showgroup_back = (ImageView) findViewById(R.id.showgroup_back);
		showgroup_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.top_enter_with_alpha_anim,
						R.anim.top_exit_with_alpha_anim);
			}
		});

		// Read once in onCreate; later changes to DataCenter's info are not reflected while the
		// panel is open.
		ApShareCircleInfo apInfo = DataCenter.getInstance().apShareCircleInfo;

		RelativeLayout bg = (RelativeLayout) findViewById(R.id.showgroup_bg);
		bg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.top_enter_with_alpha_anim,
						R.anim.top_exit_with_alpha_anim);
			}
		});

		if (apInfo != null) {
			group_name.setText(getString(R.string.groupName) + UserCenter.getInstance().getSelf().displayName);
			// When files are already chosen, the plain group name is replaced by a waiting-to-send
			// line. For example, 3 files fill the string's two slots with "3" and the total size
			// formatted by Utils.sizeToString.
			if (DataCenter.getInstance().currentSelectedFileCount > 0) {
				group_name.setText(String.format(getString(R.string.waittingSend), 
						""+DataCenter.getInstance().currentSelectedFileCount, 
						Utils.sizeToString(DataCenter.getInstance().currentSelectedFileTotalSize)));
			}
			
			// QR payload: t = network type, s = SSID, p = password
			QrInfo qrInfo = new QrInfo();
			// The secretType 20 branch encodes type "P2P" and uses shareCircleName, not SSID, as
			// the network name. The label shows the shareKey only when decodeDirectName can decode
			// that name.
			if (apInfo.secretType == 20) {
				SSIDInfo decodeRes = WifiSSIDNameCodec.getInstance().decodeDirectName(apInfo.shareCircleName);
				if (decodeRes == null) {
					showgroup_groupinfo.setText(String.format(getString(R.string.apgroup), UserCenter.getInstance().getSelf().displayName));
				} else {
					showgroup_groupinfo.setText(String.format(getString(R.string.apgroupWithPwd), UserCenter.getInstance().getSelf().displayName, apInfo.shareKey));
				}

				qrInfo.t = "P2P";
				qrInfo.s = apInfo.shareCircleName;
				qrInfo.p = apInfo.shareKey;
			} else if (apInfo.secretType == 19) {
				showgroup_groupinfo.setText(getString(R.string.groupName) + UserCenter.getInstance().getSelf().displayName);
				
				qrInfo.t = "WPA";
				qrInfo.s = apInfo.SSID;
				qrInfo.p = apInfo.shareKey;
			} else if (apInfo.secretType == 18) {
				showgroup_groupinfo.setText(getString(R.string.groupName) + UserCenter.getInstance().getSelf().displayName);
				
				qrInfo.t = "WEP";
				qrInfo.s = apInfo.SSID;
				qrInfo.p = apInfo.shareKey;
			} else {
				showgroup_groupinfo.setText(getString(R.string.groupName) + UserCenter.getInstance().getSelf().displayName);
				
				qrInfo.t = "NO_PASSWD";
				qrInfo.s = apInfo.SSID;
				qrInfo.p = "";
			}
			
			// Gson writes QrInfo's fields under their own names, so the scanner must read the keys
			// t, s and p.
			Gson gson = new Gson();
			String jsonStr = gson.toJson(qrInfo);
			setQRcode(jsonStr);
		}
	}

	/**
	 * Renders the given JSON text as a 181dp square QR image with an avatar embedded. The avatar
	 * is head_1 through head_7 when the user's icon is "d1" to "d7", and head_0 for any other
	 * value.
	 */
	private void setQRcode(String url) {
		// This head_0 image is kept only when no branch below matches; each matching branch builds
		// the QR a second time with its own avatar.
		Bitmap bm = QRCodeUtil.createQRImage(url, Utils.dip2px(this, 181), Utils.dip2px(this, 181),
				BitmapFactory.decodeResource(getResources(), R.drawable.qihoo_fc_head_0));
		User userInfo = UserCenter.getInstance().getSelf(); 
		if (userInfo.userIcon.equals("d1")) {
			bm = QRCodeUtil.createQRImage(url, Utils.dip2px(this, 181), Utils.dip2px(this, 181),
					BitmapFactory.decodeResource(getResources(), R.drawable.qihoo_fc_head_1));
		} else if (userInfo.userIcon.equals("d2")) {
			bm = QRCodeUtil.createQRImage(url, Utils.dip2px(this, 181), Utils.dip2px(this, 181),
					BitmapFactory.decodeResource(getResources(), R.drawable.qihoo_fc_head_2));
		} else if (userInfo.userIcon.equals("d3")) {
			bm = QRCodeUtil.createQRImage(url, Utils.dip2px(this, 181), Utils.dip2px(this, 181),
					BitmapFactory.decodeResource(getResources(), R.drawable.qihoo_fc_head_3));
		} else if (userInfo.userIcon.equals("d4")) {
			bm = QRCodeUtil.createQRImage(url, Utils.dip2px(this, 181), Utils.dip2px(this, 181),
					BitmapFactory.decodeResource(getResources(), R.drawable.qihoo_fc_head_4));
		} else if (userInfo.userIcon.equals("d5")) {
			bm = QRCodeUtil.createQRImage(url, Utils.dip2px(this, 181), Utils.dip2px(this, 181),
					BitmapFactory.decodeResource(getResources(), R.drawable.qihoo_fc_head_5));
		} else if (userInfo.userIcon.equals("d6")) {
			bm = QRCodeUtil.createQRImage(url, Utils.dip2px(this, 181), Utils.dip2px(this, 181),
					BitmapFactory.decodeResource(getResources(), R.drawable.qihoo_fc_head_6));
		} else if (userInfo.userIcon.equals("d7")) {
			bm = QRCodeUtil.createQRImage(url, Utils.dip2px(this, 181), Utils.dip2px(this, 181),
					BitmapFactory.decodeResource(getResources(), R.drawable.qihoo_fc_head_7));
		}

		showgroup_qrcode.setImageBitmap(bm);
	}

	@Override
	protected void onPause() {
		// The panel finishes whenever it loses the foreground, so it never remains in the back
		// stack.
		finish();
		super.onPause();
	}

}
