/*
 * Finds nearby peers in two ways and shows each as an avatar placed around the user's own centre
 * image: a hotspot search through IWifiAP fills apList, and a UDP loop sends "Search" messages
 * while a UDPServer reports replies into findUsers. calcAddUser keeps the avatar views in step
 * with both lists through userViewMap and the occupied positions in pList. Tapping an avatar,
 * accepting a scanned QR code or receiving a matching "Connect" message opens ConnectingActivity
 * with a "type" extra and finishes this screen. UDP work runs only when NetUtils reports status 1,
 * and stale UDP users expire after 3000 ms.
 */
package com.qihoo360.feichuan.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.engine.SettingCenter;
import com.qihoo360.feichuan.engine.UserCenter;
import com.qihoo360.feichuan.model.QrInfo;
import com.qihoo360.feichuan.model.User;
import com.qihoo360.feichuan.util.NetUtils;
import com.qihoo360.feichuan.util.OSUtils;
import com.qihoo360.feichuan.util.Utils;
import com.qihoo360.feichuan.util.ViewUtil;
import com.qihoo360.feichuan.wifi.IWifiAP;
import com.qihoo360.feichuan.wifi.WifiAPHelper;
import com.qihoo360.feichuan.wifi.callback.WifiAPSearchCallback;
import com.qihoo360.feichuan.zxing.android.CaptureActivity;
import com.qihoo360.qikulog.Log;
import com.qihoo360.xysdk.vendor.socket.udp.UDPClient;
import com.qihoo360.xysdk.vendor.socket.udp.UDPServer;
import com.qihoo360.xysdk.wifi.dao.ApShareCircleInfo;
import com.qihoo360.xysdk.wifi.util.SSIDInfo;
import com.qihoo360.xysdk.wifi.util.WifiSSIDNameCodec;
import com.dalrira.android.app.QKAlertDialog;
import com.skyfishjy.library.RippleBackground;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements UDPServer.UDPServerCallback so that the server started in onResume can deliver found
 * users to onSearchedUser and connect requests to onConnecctOneWifiServer.
 */
public class JionGroupActivity extends BaseActivity implements UDPServer.UDPServerCallback {
	private static String TAG = "JionGroupActivity";
	/**
	 * Request code passed to CaptureActivity and checked again in onActivityResult.
	 */
	private static final int REQUEST_CODE_SCAN = 0x0000;
	/**
	 * Extra key from which onActivityResult reads the decoded QR text.
	 */
	private static final String DECODED_CONTENT_KEY = "codedContent";
	private static final String DECODED_BITMAP_KEY = "codedBitmap";
	private static final int TAKE_PHOTO_REQUEST_CODE = 1;
	private TextView sacn_qr_connect;

	private QKAlertDialog alertDialog;
	private IWifiAP mWifiAP = null;
	private String QRContent = null;
	private RippleBackground rippleBackground;
	private Animation animation;
	private ImageView join_centerImage;
	private RelativeLayout scan_user_bgadd;
	private TextView jiongroup_prompt;
	private ImageView jiongroup_cancel;
	/**
	 * Keys are either an AP's SSID or a UDP user's imei. Both kinds share one map so that
	 * calcAddUser can drop any view whose key no longer appears in apList or findUsers.
	 */
	private Map<String, View> userViewMap = new HashMap<String, View>();
	private UDPServer udpServer;
	/**
	 * Peers heard over UDP. onSearchedUser refreshes lastUpdateTime, and sendMsgByUDP drops any
	 * entry not refreshed for 3000 ms.
	 */
	private List<User> findUsers = new ArrayList<User>();
	Handler mHandler = new Handler();
	/**
	 * Reposts itself every 1000 ms, so each tick prunes stale users and sends one Search message.
	 * Only the removeCallbacks calls in onResume and onDestroy stop the loop.
	 */
	Runnable sendUdpMsgRunnable = new Runnable() {
		@Override
		public void run() {
			sendMsgByUDP();
			mHandler.postDelayed(sendUdpMsgRunnable, 1000);
		}
	};
	private ApShareCircleInfo apShareInfo;
	private List<ApShareCircleInfo> apList;
	/**
	 * Top-left corners, in pixels, of the avatars now placed. calcViewPostion avoids them, and
	 * calcAddUser frees the slot of each view it removes.
	 */
	private List<ScreenPoint> pList = new ArrayList<ScreenPoint>();
	/**
	 * Time the last UDP avatar was added. onSearchedUser rebuilds the views only once 2000 ms have
	 * passed since then.
	 */
	private long lastaFindUserTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jion_group);
		rippleBackground = (RippleBackground) findViewById(R.id.content);
		sacn_qr_connect = (TextView) findViewById(R.id.sacn_qr_connect);
		sacn_qr_connect.setText(Html.fromHtml("<u>" + getString(R.string.scanQRcodeConnect) + "</u>"));
		sacn_qr_connect.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				decodeQRcode();
			}
		});
		join_centerImage = (ImageView) findViewById(R.id.join_centerImage);
		join_centerImage.setImageResource(ViewUtil.getUserImageResId(UserCenter.getInstance().getSelf().userIcon));
		scan_user_bgadd = (RelativeLayout) findViewById(R.id.scan_user_bgadd);
		jiongroup_prompt = (TextView) findViewById(R.id.jiongroup_prompt);
		jiongroup_cancel = (ImageView) findViewById(R.id.jiongroup_cancel);
		jiongroup_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (mWifiAP != null) {
					mWifiAP.destory();
				}
				JionGroupActivity.this.finish();
			}

		});

		// Turns Wi-Fi Direct off in the settings before the hotspot search starts.
		SettingCenter.getInstance().setWifiDirect(false);
		// Must exist before scanWifi, because the search callback clears and refills this list.
		apList = new ArrayList<ApShareCircleInfo>();
		scanWifi();
	}

	@Override
	protected void onResume() {
		super.onResume();
		rippleBackground.startRippleAnimation();
		// The server is built only when the status is 1 and none exists. onPause nulls it, so each
		// resume starts a fresh server on a new cached thread pool.
		if (NetUtils.getNetworkStatus() == 1) {
			if (udpServer == null) {
				ExecutorService exec = Executors.newCachedThreadPool();
				udpServer = new UDPServer();
				udpServer.setLife(true);
				exec.execute(udpServer);
				// The callback is set after execute, so the server can run briefly before
				// callbacks reach this activity.
				udpServer.setUdpServerCallback(this);
			}
		}
		if (NetUtils.getNetworkStatus() == 1) {
			// keep a single periodic send loop across pause/resume
			mHandler.removeCallbacks(sendUdpMsgRunnable);
			mHandler.post(sendUdpMsgRunnable);
		}

	}

	@Override
	protected void onPause() {
		rippleBackground.stopRippleAnimation();
		if (udpServer != null) {
			// Clears the server's life flag and drops the reference, so the next onResume creates
			// a new one. The send loop is not removed here.
			udpServer.setLife(false);
			udpServer = null;
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// super is not called, so Back only destroys the hotspot helper and the activity stays
		// open. The cancel button is the control that destroys the helper and also finishes.
		Log.e("JionGroupActitivy", "onBackPressed");
		if (mWifiAP != null) {
			mWifiAP.destory();
		}
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(sendUdpMsgRunnable);
		// Removing with a null token clears every remaining callback and message on mHandler.
		mHandler.removeCallbacksAndMessages(null);
		if (udpServer != null) {
			udpServer.setLife(false);
			udpServer = null;
		}
		super.onDestroy();
	}

	/**
	 * Returns the shared list itself, so sendMsgByUDP, onSearchedUser and calcAddUser all read and
	 * change the same list.
	 */
	public synchronized List<User> getFindUserList() {
		return findUsers;
	}

	private void sendMsgByUDP() {
		long nowTime = System.currentTimeMillis();
		// Walks backwards so that a removal does not shift entries that have not been checked yet.
		// For example, an entry updated 2500 ms ago stays, and one updated 3000 ms ago is removed.
		for (int i = getFindUserList().size() - 1; i >= 0; i--) {
			User tuser = getFindUserList().get(i);
			if ((nowTime - tuser.lastUpdateTime) >= 3000) {
				getFindUserList().remove(tuser);
			}
		}
		Gson gson = new Gson();
		User user = UserCenter.getInstance().getSelf();
		// Puts the current local IP on the self User before it is serialized, because peers send
		// that address back as toIp when they connect.
		user.ipAddr = OSUtils.getLocalIpAll();
		String data = gson.toJson(UserCenter.getInstance().getSelf());
		Log.d("sendMsgByUDP", data);
		UDPClient client = new UDPClient();
		UDPClient.UDPObj obj = client.new UDPObj();
		// The wire message is a UDPObj whose cmd is "Search" and whose data holds this device's
		// User as JSON.
		obj.cmd = "Search";
		obj.data = data;
		String msg = gson.toJson(obj);
		client.setMsg(msg);
		client.send();
	}

	/**
	 * Reconciles the avatar views with apList and findUsers. A view whose key matches neither an
	 * SSID nor an imei loses its pList slot and is removed from the layout. Views are then added
	 * for new SSIDs first and new imeis second.
	 */
	private void calcAddUser() {
		List<String> removeKey = new ArrayList<String>();
		for (Map.Entry<String, View> entry : userViewMap.entrySet()) {
			boolean exist = false;
			for (ApShareCircleInfo info : apList) {
				if (entry.getKey().equals(info.SSID)) {
					exist = true;
					break;
				}
			}
			for (User user : getFindUserList()) {
				if (entry.getKey().equals(user.imei)) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				View view = userViewMap.get(entry.getKey());
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				for (int i = pList.size() - 1; i >= 0; i--) {
					ScreenPoint p = pList.get(i);
					// Positions are matched by truncating the stored floats, because addWifiUser
					// and addAPUser set the margins with the same int cast.
					if ((int) p.x == lp.leftMargin && (int) p.y == lp.topMargin) {
						pList.remove(i);
						break;
					}
				}
				scan_user_bgadd.removeView(view);
				removeKey.add(entry.getKey());
			}
		}
		// Keys are removed after the loop, because removing them from the HashMap while iterating
		// its entrySet would break the iterator.
		for (String key : removeKey) {
			userViewMap.remove(key);
		}

		for (ApShareCircleInfo info : apList) {
			if (!userViewMap.containsKey(info.SSID)) {
				addAPUser(info);
			}
		}

		for (User user : getFindUserList()) {
			if (!userViewMap.containsKey(user.imei)) {
				addWifiUser(user);
			}
		}
	}

	private void addWifiUser(User user) {
		// The timestamp is updated even when the key already exists, so this call still delays the
		// next 2000 ms rebuild in onSearchedUser.
		lastaFindUserTime = System.currentTimeMillis();
		if (userViewMap.containsKey(user.imei)) {
			android.util.Log.e("containsKey", user.imei);
		} else {
			View userView = LayoutInflater.from(this).inflate(R.layout.finduser_item, null);
			ImageView userIcon = (ImageView) userView.findViewById(R.id.find_user_icon);
			TextView userName = (TextView) userView.findViewById(R.id.find_user_name);
			// The avatar starts as head_0. Codes "d1" to "d7" pick matching drawables, "c1" with a
			// non-empty path loads that local file, and any other code keeps head_0.
			userIcon.setImageResource(R.drawable.qihoo_fc_head_0);
			if (user.userIcon.equals("d1")) {
				userIcon.setImageResource(R.drawable.qihoo_fc_head_1);
			} else if (user.userIcon.equals("d2")) {
				userIcon.setImageResource(R.drawable.qihoo_fc_head_2);
			} else if (user.userIcon.equals("d3")) {
				userIcon.setImageResource(R.drawable.qihoo_fc_head_3);
			} else if (user.userIcon.equals("d4")) {
				userIcon.setImageResource(R.drawable.qihoo_fc_head_4);
			} else if (user.userIcon.equals("d5")) {
				userIcon.setImageResource(R.drawable.qihoo_fc_head_5);
			} else if (user.userIcon.equals("d6")) {
				userIcon.setImageResource(R.drawable.qihoo_fc_head_6);
			} else if (user.userIcon.equals("d7")) {
				userIcon.setImageResource(R.drawable.qihoo_fc_head_7);
			} else if (user.userIcon.equals("c1") && !TextUtils.isEmpty(user.userIconPath)) {
				ImageLoader.getInstance().displayImage("file://" + user.userIconPath, userIcon);
			}
			// The 72 dp square matches the DWIDTH and DHEIGHT that calcViewPostion uses to test
			// for overlap.
			RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(Utils.dip2px(this, 72),
					Utils.dip2px(this, 72));
			userName.setText(user.displayName);
			ScreenPoint xy = calcViewPostion(scan_user_bgadd);
			pList.add(xy);
			bgParams.leftMargin = (int) xy.x;
			bgParams.topMargin = (int) xy.y;
			userView.setLayoutParams(bgParams);
			// The User is stored as the tag so the click handler reads the peer tapped, not a
			// captured variable.
			userView.setTag(user);
			userView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					User user = (User) v.getTag();
					String ip = OSUtils.getLocalIpAll();
					UDPClient client = new UDPClient();
					UDPClient.UDPObj obj = client.new UDPObj();
					UDPClient.UDPConnectData data = client.new UDPConnectData();
					Gson gson = new Gson();
					data.fromIp = ip;
					// Sends "Connect" with this device's IP as fromIp and the peer's IP as toIp.
					// The peer's onConnecctOneWifiServer matches on toIp, and this side then opens
					// as "wifi_create"; the peer shows this device's icon and name while it connects.
					data.toIp = user.ipAddr;
					data.userIcon = UserCenter.getInstance().getSelf().userIcon;
					data.userName = UserCenter.getInstance().getSelf().displayName;
					obj.cmd = "Connect";
					obj.data = gson.toJson(data);
					client.setMsg(gson.toJson(obj));
					client.send();
					Intent intent = new Intent(JionGroupActivity.this, ConnectingActivity.class);
					// The tapping side opens as "wifi_create". The peer, on receiving the Connect
					// message, opens as "wifi_connect".
					intent.putExtra("type", "wifi_create");
					startActivity(intent);
					finish();
				}

			});
			scan_user_bgadd.addView(userView);
			userViewMap.put(user.imei, userView);
		}
	}

	private void addAPUser(ApShareCircleInfo apInfo) {
		View userView = LayoutInflater.from(this).inflate(R.layout.finduser_item, null);
		ImageView userIcon = (ImageView) userView.findViewById(R.id.find_user_icon);
		TextView userName = (TextView) userView.findViewById(R.id.find_user_name);
		userIcon.setImageResource(R.drawable.qihoo_fc_head_0);
		// Uses the same icon mapping as addWifiUser, except that "c1" leaves head_0 in place
		// because an AP entry has no image path.
		if (apInfo.userIcon.equals("d1")) {
			userIcon.setImageResource(R.drawable.qihoo_fc_head_1);
		} else if (apInfo.userIcon.equals("d2")) {
			userIcon.setImageResource(R.drawable.qihoo_fc_head_2);
		} else if (apInfo.userIcon.equals("d3")) {
			userIcon.setImageResource(R.drawable.qihoo_fc_head_3);
		} else if (apInfo.userIcon.equals("d4")) {
			userIcon.setImageResource(R.drawable.qihoo_fc_head_4);
		} else if (apInfo.userIcon.equals("d5")) {
			userIcon.setImageResource(R.drawable.qihoo_fc_head_5);
		} else if (apInfo.userIcon.equals("d6")) {
			userIcon.setImageResource(R.drawable.qihoo_fc_head_6);
		} else if (apInfo.userIcon.equals("d7")) {
			userIcon.setImageResource(R.drawable.qihoo_fc_head_7);
		} else if (apInfo.userIcon.equals("c1")) {

		}
		RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(Utils.dip2px(this, 72),
				Utils.dip2px(this, 72));
		userName.setText(apInfo.shareCircleName);
		ScreenPoint xy = calcViewPostion(scan_user_bgadd);
		pList.add(xy);
		bgParams.leftMargin = (int) xy.x;
		bgParams.topMargin = (int) xy.y;
		userView.setLayoutParams(bgParams);
		userView.setTag(apInfo);
		userView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView userName = (TextView) v.findViewById(R.id.find_user_name);
				Log.i("Click User", userName.getText() + "");
				ApShareCircleInfo wifiInfo = (ApShareCircleInfo) v.getTag();
				// Sets maxClients to 3 before storing the choice in DataCenter, where
				// showInputPwdDlg later adds the password.
				wifiInfo.maxClients = 3;
				DataCenter.getInstance().apShareCircleInfo = wifiInfo;
				// Type 17 is the value toConnectWifi assigns to "NO_PASSWD", so open hotspots
				// connect at once. Any other type asks for a password first.
				if (wifiInfo.secretType == 17) {
					Intent intent = new Intent(JionGroupActivity.this, ConnectingActivity.class);
					intent.putExtra("type", "ap_connect");
					startActivity(intent);
					finish();
				} else {
					showInputPwdDlg();
				}
			}

		});
		scan_user_bgadd.addView(userView);
		userViewMap.put(apInfo.SSID, userView);
	}

	/**
	 * Finds a random free top-left corner by rejection sampling. A candidate is kept only if it
	 * avoids the centred join_centerImage, fits fully inside bgView and overlaps no point already
	 * in pList.
	 */
	private ScreenPoint calcViewPostion(View bgView) {
		int[] txy = new int[2];
		int twidth = join_centerImage.getWidth();
		int theight = join_centerImage.getHeight();
		// The centre image's corner comes from scan_user_bgadd. Its size is half subtracted from
		// the container's size to centre it.
		txy[0] = (scan_user_bgadd.getWidth() - twidth) / 2;
		txy[1] = (scan_user_bgadd.getHeight() - theight) / 2;
		int DWIDTH = Utils.dip2px(this, 72);
		int DHEIGHT = Utils.dip2px(this, 72);
		ScreenPoint nxy = new ScreenPoint();
		while (true) {
			float x = (float) ((Math.random()) * bgView.getWidth());
			float y = (float) ((Math.random()) * bgView.getHeight());
			// skip positions that overlap the center image
			if (!(((x >= txy[0] && x <= txy[0] + twidth) || (x + DWIDTH >= txy[0] && x + DWIDTH <= txy[0] + twidth))
					&& ((y >= txy[1] && y <= txy[1] + theight) || (y + DHEIGHT >= txy[1] && y
							+ DHEIGHT <= txy[1] + theight)))) {
				// Keeps the whole avatar inside the container.
				if (x < bgView.getWidth() - DWIDTH && y < bgView.getHeight() - DHEIGHT) {
					boolean flag = true;
					// Applies the same edge test against each avatar already placed, using the
					// avatar size for both boxes.
					for (ScreenPoint xy : pList) {
						if (((x >= xy.x && x <= xy.x + DWIDTH) || (x + DWIDTH >= xy.x && x + DWIDTH <= xy.x + DWIDTH))
								&& ((y >= xy.y && y <= xy.y + DHEIGHT) || (y + DHEIGHT >= xy.y && y + DHEIGHT <= xy.y
										+ DHEIGHT))) {
							flag = false;
							break;
						}
					}
					if (flag) {
						nxy.x = x;
						nxy.y = y;
						break;
					}
				}
			}
		}
		return nxy;
	}

	@Override
	public void onConnecctOneWifiServer(String fromIp, String toIp, String userIcon, String userName) {
		String ip = OSUtils.getLocalIpAll();
		// Acts only when toIp equals this device's IP, so Connect messages meant for other devices
		// are ignored. The sender's IP, icon and name are passed on to ConnectingActivity.
		if (TextUtils.equals(ip, toIp)) {
			Intent intent = new Intent(JionGroupActivity.this, ConnectingActivity.class);
			intent.putExtra("type", "wifi_connect");
			intent.putExtra("fromIp", fromIp);
			intent.putExtra("userIcon", userIcon);
			intent.putExtra("userName", userName);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onSearchedUser(User user) {
		Log.e("UDP", "onSearchedUser " + user.displayName);
		long nowTime = System.currentTimeMillis();
		// A known imei only refreshes the stored entry's time, and the new User object is dropped.
		// An unknown imei is appended.
		user.lastUpdateTime = nowTime;
		boolean isExist = false;
		for (int i = getFindUserList().size() - 1; i >= 0; i--) {
			User tuser = getFindUserList().get(i);
			if (tuser.imei.equals(user.imei)) {
				isExist = true;
				tuser.lastUpdateTime = nowTime;
				break;
			}
		}
		if (!isExist) {
			getFindUserList().add(user);
		}
		// Limits rebuilds. With lastaFindUserTime at 10000, a message at 11500 skips calcAddUser
		// and one at 12000 runs it. Because only addWifiUser moves that time, later messages keep
		// triggering rebuilds while no new user appears.
		if (nowTime - lastaFindUserTime >= 2000) {
			calcAddUser();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * 开始扫描二维码
	 */
	public void decodeQRcode() {
		// The scanner's result comes back through onActivityResult with REQUEST_CODE_SCAN.
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivityForResult(intent, REQUEST_CODE_SCAN);
	}

	/**
	 * Display an alert.
	 */
	private void displayFrameworkBugMessageAndExit() {
		QKAlertDialog.Builder builder = new QKAlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.capture_exception));
		builder.setPositiveButton(R.string.confirm, null);
		builder.setOnCancelListener(null);
		alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_SCAN) {
			// 处理扫描结果
			if (resultCode == RESULT_OK && null != data) {
				// Empty content is ignored. Any exception thrown while parsing the JSON into
				// QrInfo or inside toConnectWifi shows the qr_err_msg toast.
				String content = data.getStringExtra(DECODED_CONTENT_KEY);
				QRContent = content;
				if (!TextUtils.isEmpty(content)) {
					try {
						Gson gson = new Gson();
						QrInfo qrInfo = gson.fromJson(content, QrInfo.class);
						toConnectWifi(qrInfo);
					} catch (Exception e) {
						Toast.makeText(this, getString(R.string.qr_err_msg), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	private void toConnectWifi(QrInfo qrInfo) {
		ApShareCircleInfo wifiInfo = null;
		// This decode serves the WPA, WEP and NO_PASSWD branches. Those branches read its userName
		// and icon without a null check, so a failed decode throws into the caller's catch.
		SSIDInfo ssidInfo = WifiSSIDNameCodec.getInstance().decodeWifiApName(qrInfo.s);
		// Maps qrInfo.t to a secret type: "P2P" gives 20, "WPA" 19, "WEP" 18 and "NO_PASSWD" 17.
		// Any other value leaves wifiInfo null and shows the error toast.
		if (qrInfo.t.equals("P2P")) {
			ssidInfo = WifiSSIDNameCodec.getInstance().decodeDirectName(qrInfo.s);
			String userName = "";
			// For P2P the name comes from decodeDirectName and falls back to the raw SSID text
			// when decoding or the name fails.
			if (ssidInfo != null) {
				if (ssidInfo.userName != null) {
					userName = ssidInfo.userName;
				} else {
					userName = qrInfo.s;
				}
			} else {
				userName = qrInfo.s;
			}
			wifiInfo = ApShareCircleInfo.createApShareCircleInfo(userName, 20, 3);
			wifiInfo.shareKey = qrInfo.p;
			wifiInfo.secretType = 20;
			wifiInfo.SSID = qrInfo.s;
			SSIDInfo ssidInfo1 = WifiSSIDNameCodec.getInstance().decodeDirectName(qrInfo.s);
			if (ssidInfo1 != null) {
				wifiInfo.userIcon = ssidInfo1.icon;
			}
		} else if (qrInfo.t.equals("WPA")) {
			wifiInfo = ApShareCircleInfo.createApShareCircleInfo(ssidInfo.userName, 19, 3);
			wifiInfo.shareKey = qrInfo.p;
			wifiInfo.secretType = 19;
			wifiInfo.SSID = qrInfo.s;
			SSIDInfo ssidInfo1 = WifiSSIDNameCodec.getInstance().decodeWifiApName(qrInfo.s);
			wifiInfo.userIcon = ssidInfo1.icon;
		} else if (qrInfo.t.equals("WEP")) {
			wifiInfo = ApShareCircleInfo.createApShareCircleInfo(ssidInfo.userName, 18, 3);
			wifiInfo.shareKey = qrInfo.p;
			wifiInfo.secretType = 18;
			wifiInfo.SSID = qrInfo.s;
			SSIDInfo ssidInfo1 = WifiSSIDNameCodec.getInstance().decodeWifiApName(qrInfo.s);
			wifiInfo.userIcon = ssidInfo1.icon;
		} else if (qrInfo.t.equals("NO_PASSWD")) {
			// No shareKey is set in this branch, since the network needs no password.
			wifiInfo = ApShareCircleInfo.createApShareCircleInfo(ssidInfo.userName, 17, 3);
			wifiInfo.secretType = 17;
			wifiInfo.SSID = qrInfo.s;
			SSIDInfo ssidInfo1 = WifiSSIDNameCodec.getInstance().decodeWifiApName(qrInfo.s);
			wifiInfo.userIcon = ssidInfo1.icon;
		}
		if (wifiInfo == null) {
			Toast.makeText(this, getString(R.string.qr_err_msg), Toast.LENGTH_SHORT).show();
			return;
		}
		// Stores the result where addAPUser's click path stores its choice, then hands off as
		// "ap_connect".
		DataCenter.getInstance().apShareCircleInfo = wifiInfo;
		Intent intent = new Intent(this, ConnectingActivity.class);
		intent.putExtra("type", "ap_connect");
		startActivity(intent);
		finish();
	}

	private void showInputPwdDlg() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.dialog_input_wifi_pwd, null);
		final EditText editText = (EditText) view.findViewById(R.id.edit_input_pwd);
		QKAlertDialog.Builder builder = new QKAlertDialog.Builder(JionGroupActivity.this);
		builder.setTitle(getString(com.qihoo360.feichuan.R.string.prompt), Gravity.CENTER);
		builder.setView(view);
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String pwd = editText.getText().toString();
				// Accepts only passwords of at least 8 characters. The password is written onto
				// the ApShareCircleInfo that addAPUser's click already stored in DataCenter. A
				// shorter entry only shows a toast.
				if (!TextUtils.isEmpty(pwd) && pwd.length() >= 8) {
					// 保存密码，并连接热点
					DataCenter.getInstance().apShareCircleInfo.shareKey = pwd;
					Intent intent = new Intent(JionGroupActivity.this, ConnectingActivity.class);
					intent.putExtra("type", "ap_connect");
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(JionGroupActivity.this, getString(R.string.wifiPwdErrMsg), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		builder.show();
	}

	private void scanWifi() {
		// Describes this device as an open type-17 share named after the device model, with no
		// key, and closes any running AP before the search begins.
		apShareInfo = ApShareCircleInfo.createApShareCircleInfo(android.os.Build.MODEL, 17, 3);
		apShareInfo.androidId = OSUtils.getSystemID(this);
		apShareInfo.is5GHzWifi = false;
		apShareInfo.isEncodeWifi = false;
		apShareInfo.shareKey = null;
		mWifiAP = WifiAPHelper.getInstance().getIWifiAPInstance(getApplicationContext());
		mWifiAP.initApShareCircleInfo(apShareInfo);
		mWifiAP.closeAP();
		mWifiAP.search(new WifiAPSearchCallback() {

			@Override
			public void onFoundShareCircle(Collection<ApShareCircleInfo> shareCircle) {
				// Each result replaces apList with the newest set, so calcAddUser removes avatars
				// for hotspots that are no longer seen.
				apList.clear();
				for (ApShareCircleInfo apShare : shareCircle) {
					apList.add(apShare);
				}
				calcAddUser();
			}

			@Override
			public void onSearchFailed() {
				Toast.makeText(getApplicationContext(), getString(R.string.nobodyShare), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Top-left corner, in pixels within scan_user_bgadd, of one placed avatar.
	 */
	private static class ScreenPoint {
		float x;
		float y;
	}
}
