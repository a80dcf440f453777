/*
 * Shows the sender's "create group" screen: it starts a Wi-Fi hotspot or Wi-Fi Direct group
 * through IWifiAP, then publishes the connection details as a QR code and text. onCreate picks
 * apMode and calls createWifiAP, whose callback passes the built ApShareCircleInfo to
 * doToastResult. doToastResult starts the HTTP server, fills the QR payload and prepares the
 * socket server. Where the user must turn on the hotspot by hand, showGotoOpenAp sends them to
 * system settings, and showTipsWithCheck polls the hotspot state through mhandler. The screen
 * closes when the first client connects, when the user cancels, or when creation or the HTTP
 * server fails.
 */
package com.qihoo360.feichuan.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.datatransfer.DataTransferCenter;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.engine.SettingCenter;
import com.qihoo360.feichuan.engine.UserCenter;
import com.qihoo360.feichuan.model.QrInfo;
import com.qihoo360.feichuan.model.User;
import com.qihoo360.feichuan.util.NetUtils;
import com.qihoo360.feichuan.util.OSUtils;
import com.qihoo360.feichuan.util.QRCodeUtil;
import com.qihoo360.feichuan.util.Utils;
import com.qihoo360.feichuan.wifi.IWifiAP;
import com.qihoo360.feichuan.wifi.WifiAPHelper;
import com.qihoo360.feichuan.wifi.WifiAPImpl.WifiAPCallback;
import com.qihoo360.qikulog.Log;
import com.qihoo360.xysdk.wifi.WifiApAdmin;
import com.qihoo360.xysdk.wifi.dao.ApShareCircleInfo;
import com.qihoo360.xysdk.wifi.dao.ShareCircleInfo;
import com.qihoo360.xysdk.wifi.direct.DirectUtils;
import com.qihoo360.xysdk.wifi.util.SSIDInfo;
import com.qihoo360.xysdk.wifi.util.WifiSSIDNameCodec;
import com.qihoo360.xysdk.wifi.util.WifiUtil.WifiApStatus;
import com.dalrira.android.app.QKAlertDialog;

/***
 * app内传文件交换信息界面
 **/
public class CreateGroupActivity extends BaseActivity implements
        DataTransferCenter.DataTransferCallBack {

  /**
   * Message codes handled by mhandler: 111 shows the open-hotspot prompt, 112 rechecks the hotspot
   * state, 113 closes the screen after an HTTP server failure.
   */
  private static final int MSG_CREATE_WIFI_SELF = 111;

  private static final int MSG_CREATE_WIFI_CHECK = 112;

  private static final int MSG_CREATE_HTTP_FAILED = 113;

  /**
   * Mode codes stored in apMode. They decide the band flag, the Direct flag and the Wi-Fi Direct
   * setting in createWifiAP, and what the mode link does when tapped.
   */
  private static int AP2G = 101;

  private static int AP5G = 102;

  private static int P2P2G = 103;

  private static int P2P5G = 104;

  private ApShareCircleInfo apShareInfo;

  private ImageView qrcodeImage = null;

  private TextView groupInfo = null;

  private ImageView creatgroup_cancel = null;

  private ImageView creatgroup_ok_cancel;

  private int apMode = AP2G;

  private int progress = 0;

  private RelativeLayout group_createok_bg;

  private TextView group_name;

  private RelativeLayout creatingView;

  private TextView createap_mode;

  private QKAlertDialog apCreateDialog;

  private ImageView group_owner;

  private QKAlertDialog netDialog = null;

  /**
   * Gates both the network-status polling in mNetRunnable and the close-network prompt in
   * onApStartOK. It is set in onCreate and cleared by the prompt's cancel button or by the first
   * connected client.
   */
  private boolean showNetDialog = false;

  /**
   * Polls every 500 ms for as long as the network status is above 1 and the prompt is still
   * wanted. When either condition stops holding, polling ends and any open prompt is dismissed, so
   * the dialog closes by itself once the phone's network drops.
   */
  private Runnable mNetRunnable = new Runnable() {
    public void run() {
      if (NetUtils.getNetworkStatus() > 1 && showNetDialog) {
        mhandler.postDelayed(mNetRunnable, 500);
      } else {
        if (netDialog != null && netDialog.isShowing()) {
          netDialog.dismiss();
        }
      }
    }
  };

  /**
   * Builds a new dialog only if none is showing, so repeated calls from the AP callback don't
   * stack dialogs. "Go to settings" opens the system settings screen and leaves showNetDialog set,
   * so polling can still dismiss the dialog later. Cancel clears showNetDialog, which also stops
   * the polling on its next run.
   */
  private void showAskNetDialog() {
    if (!isFinishing() && (netDialog == null || !netDialog.isShowing())) {
      QKAlertDialog.Builder builder = new QKAlertDialog.Builder(this);
      builder.setTitle(getString(R.string.closephonenet_title), Gravity.CENTER);
      builder.setMessage(getString(R.string.closephonenet_message));
      builder.setPositiveButton(
          getString(R.string.closephonenet_gotoset),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Intent intent = new Intent(Settings.ACTION_SETTINGS);
              startActivityForResult(intent, 0);
            }
          });
      builder.setNegativeButton(getString(R.string.cancel),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              showNetDialog = false;
            }
          });
      netDialog = builder.create();
      netDialog.setCanceledOnTouchOutside(false);
      if (!isFinishing() && !netDialog.isShowing()) {
        netDialog.show();
      }
    }
  }

  private IWifiAP mWifiAP = null;

  /**
   * Runs the delayed steps on the main thread so they can touch views. onDestroy clears every
   * pending message and runnable.
   */
  private Handler mhandler = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_CREATE_WIFI_SELF: {
          showGotoOpenAp(true);
          break;
        }
        case MSG_CREATE_WIFI_CHECK: {
          showTipsWithCheck();
          break;
        }
        case MSG_CREATE_HTTP_FAILED: {
          finish();
          break;
        }
      }
    };
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_create_group);
    Log.i("CreateGroupActivity", "Start AP or W-D by user");
    qrcodeImage = (ImageView) findViewById(R.id.creategroup_qrcode);
    groupInfo = (TextView) findViewById(R.id.crategroup_groupinfo);
    creatgroup_cancel = (ImageView) findViewById(R.id.creatgroup_cancel);
    // Sets stoppingWifiAp before tearing the AP down so other code reading DataCenter can tell the
    // stop was intentional. It then restores the previous Wi-Fi state and releases the AP before
    // closing.
    creatgroup_cancel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mWifiAP != null) {
          DataCenter.getInstance().stoppingWifiAp = true;
          mWifiAP.restoreWifiState(null);
          mWifiAP.destory();
        }
        finish();
      }
    });
    
    creatgroup_ok_cancel = (ImageView) findViewById(R.id.creatgroup_ok_cancel);
    // Does the same teardown as creatgroup_cancel. onApStartOK, onApStartFailed and
    // onApStopAbnormal switch which of the two buttons is visible.
    creatgroup_ok_cancel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mWifiAP != null) {
          DataCenter.getInstance().stoppingWifiAp = true;
          mWifiAP.restoreWifiState(null);
          mWifiAP.destory();
        }
        finish();
      }
    });
    
    group_name = (TextView) findViewById(R.id.group_name);
    creatingView = (RelativeLayout) findViewById(R.id.creating);
    createap_mode = (TextView) findViewById(R.id.createap_mode);
    createap_mode.setText(Html.fromHtml("<u>" + getString(R.string.mode5g)
        + "</u>"));
    createap_mode.setVisibility(View.GONE);
    // The link has three behaviours. In AP2G it asks about switching to 5 GHz. In AP5G it rebuilds
    // the hotspot as AP2G. In the P2P modes it shows the open-hotspot prompt with flag false, so
    // cancelling that prompt keeps the current group.
    createap_mode.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) { // 点击按钮显示对话框
        if (apMode == AP2G) {
          showCreate5GDia();
        } else if (apMode == AP5G) {
          progress = 0;
          createap_mode.setVisibility(View.GONE);
          creatingView.setVisibility(View.VISIBLE);
          group_createok_bg.setVisibility(View.GONE);
          apMode = AP2G;
          createWifiAP();
        } else {
          showGotoOpenAp(false);
        }
      }
    });
    group_createok_bg = (RelativeLayout) findViewById(R.id.group_createok_bg);
    ImageView create_group_an_left = (ImageView) findViewById(R.id.create_group_an_left);
    create_group_an_left.setImageResource(R.drawable.create_group_anim);
    leftAnimationDrawable = (AnimationDrawable) create_group_an_left
        .getDrawable();
    ImageView create_group_an_right = (ImageView) findViewById(R.id.create_group_an_right);
    create_group_an_right.setImageResource(R.drawable.create_group_anim_right);
    rightAnimationDrawable = (AnimationDrawable) create_group_an_right
        .getDrawable();
    group_owner = (ImageView) findViewById(R.id.group_owner_fc);

    // Shows the user's avatar as the group owner picture using the same d1..d7 mapping as the QR
    // overlay.
    int resid = getUserImageResId(UserCenter.getInstance().getSelf().userIcon);
    group_owner.setImageResource(resid);
    creatgroup_ok_cancel.setVisibility(View.GONE);
    creatgroup_cancel.setVisibility(View.VISIBLE);

    // On these devices Wi-Fi Direct is switched on here, in settings and in DirectUtils, which picks
    // the mode below (from Android 8 on the app cannot open the hotspot: openWifiAp does nothing).
    // createWifiAP later overwrites the setting with apMode == P2P2G.
    if (DirectUtils.isVersion7()) {
      SettingCenter.getInstance().setWifiDirect(true);
      DirectUtils.setDirectSwitch(true);
    }
    // Only in Direct mode is stoppingWifiAp reset, and apMode then starts as P2P2G instead of
    // AP2G.
    if (DirectUtils.isOpenDirect()) {
      DataCenter.getInstance().stoppingWifiAp = false;
    }
    apMode = AP2G;
    if (DirectUtils.isOpenDirect()) {
      apMode = P2P2G;
    }
    createWifiAP();
    showNetDialog = true;
    // Starts network-status polling one second after the first AP attempt begins.
    mhandler.postDelayed(mNetRunnable, 1000);
    DataTransferCenter.getInstance().addDataTransferCallBack(this);
  }

  /**
   * Maps "d1".."d7" to avatar drawables 1..7. Any other string falls back to avatar 0, so an
   * unknown value still yields a drawable.
   */
  private int getUserImageResId(String userIcon) {

    return (userIcon.equals("d1")) ? R.drawable.qihoo_fc_head_1
        : (userIcon.equals("d2")) ? R.drawable.qihoo_fc_head_2
            : (userIcon.equals("d3")) ? R.drawable.qihoo_fc_head_3
                : (userIcon.equals("d4")) ? R.drawable.qihoo_fc_head_4
                    : (userIcon.equals("d5")) ? R.drawable.qihoo_fc_head_5
                        : (userIcon.equals("d6")) ? R.drawable.qihoo_fc_head_6
                            : (userIcon.equals("d7")) ? R.drawable.qihoo_fc_head_7
                                : R.drawable.qihoo_fc_head_0;
  }

  /**
   * Renders the JSON payload as a 181x181 dp QR image with the owner's avatar decoded as the
   * overlay. It first builds the image with avatar 0, then rebuilds it when userIcon is
   * "d1".."d7". For example, "d3" produces two images and only the second is shown.
   */
  private void setQRcode(final String url) {
    Bitmap bm = QRCodeUtil.createQRImage(url, Utils.dip2px(this, 181),
        Utils.dip2px(this, 181),
        BitmapFactory.decodeResource(getResources(), R.drawable.qihoo_fc_head_0));
    User userInfo = UserCenter.getInstance().getSelf();
    if (userInfo.userIcon.equals("d1")) {
      bm = QRCodeUtil.createQRImage(
          url,
          Utils.dip2px(this, 181),
          Utils.dip2px(this, 181),
          BitmapFactory.decodeResource(getResources(),
              R.drawable.qihoo_fc_head_1));
    } else if (userInfo.userIcon.equals("d2")) {
      bm = QRCodeUtil.createQRImage(
          url,
          Utils.dip2px(this, 181),
          Utils.dip2px(this, 181),
          BitmapFactory.decodeResource(getResources(),
              R.drawable.qihoo_fc_head_2));
    } else if (userInfo.userIcon.equals("d3")) {
      bm = QRCodeUtil.createQRImage(
          url,
          Utils.dip2px(this, 181),
          Utils.dip2px(this, 181),
          BitmapFactory.decodeResource(getResources(),
              R.drawable.qihoo_fc_head_3));
    } else if (userInfo.userIcon.equals("d4")) {
      bm = QRCodeUtil.createQRImage(
          url,
          Utils.dip2px(this, 181),
          Utils.dip2px(this, 181),
          BitmapFactory.decodeResource(getResources(),
              R.drawable.qihoo_fc_head_4));
    } else if (userInfo.userIcon.equals("d5")) {
      bm = QRCodeUtil.createQRImage(
          url,
          Utils.dip2px(this, 181),
          Utils.dip2px(this, 181),
          BitmapFactory.decodeResource(getResources(),
              R.drawable.qihoo_fc_head_5));
    } else if (userInfo.userIcon.equals("d6")) {
      bm = QRCodeUtil.createQRImage(
          url,
          Utils.dip2px(this, 181),
          Utils.dip2px(this, 181),
          BitmapFactory.decodeResource(getResources(),
              R.drawable.qihoo_fc_head_6));
    } else if (userInfo.userIcon.equals("d7")) {
      bm = QRCodeUtil.createQRImage(
          url,
          Utils.dip2px(this, 181),
          Utils.dip2px(this, 181),
          BitmapFactory.decodeResource(getResources(),
              R.drawable.qihoo_fc_head_7));
    }
    qrcodeImage.setImageBitmap(bm);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Clearing every handler message and runnable stops a queued prompt, recheck or finish, or a
   * polling step, from running against a destroyed activity.
   */
  @Override
  protected void onDestroy() {
    try {
      DataTransferCenter.getInstance().removeDataTransferCallBack(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
    mhandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  private AnimationDrawable leftAnimationDrawable;

  private AnimationDrawable rightAnimationDrawable;

  /**
   * Set while an IWifiAP creation is pending, so a second createWifiAP call only restarts the
   * animations instead of starting a parallel attempt. The AP callbacks clear it.
   */
  private boolean creatingAP = false;

  /**
   * While true, prompts are postponed and rechecked on a timer rather than shown.
   */
  private boolean isViewPaused = false;

  /**
   * Each call stops the socket server and starts both animations before checking creatingAP, so
   * these two steps happen even when no new AP is created.
   */
  private void createWifiAP() {
    Log.i("##########", "createWifiAP " + apMode + creatingAP + System.currentTimeMillis());
    
    DataTransferCenter.getInstance().stopSocketServer();
    leftAnimationDrawable.start();
    rightAnimationDrawable.start();
    if (!creatingAP) {
      creatingAP = true;
      // P2P2G passes 20 to the factory and every other mode passes 17. The name is always the
      // user's display name.
      if (apMode == P2P2G) {
        apShareInfo = ApShareCircleInfo.createApShareCircleInfo(UserCenter
            .getInstance().getSelf().displayName, 20,
            3);
      } else {
        apShareInfo = ApShareCircleInfo.createApShareCircleInfo(UserCenter
            .getInstance().getSelf().displayName, 17,
            3);
      }
      apShareInfo.androidId = OSUtils.getSystemID(this);
      apShareInfo.userIcon = UserCenter.getInstance().getSelf().userIcon;
      // Only the modes AP5G and P2P5G mark the group as 5 GHz, and only P2P2G marks it as Direct.
      // shareKey is cleared so genSSIDAndShareKey builds a fresh SSID and key for each attempt.
      apShareInfo.is5GHzWifi = (apMode == AP5G || apMode == P2P5G);
      apShareInfo.isDirectWifi = (apMode == P2P2G);
      apShareInfo.isEncodeWifi = true;
      apShareInfo.shareKey = null;
      apShareInfo.genSSIDAndShareKey();
      mWifiAP = WifiAPHelper.getInstance().getIWifiAPInstance(
          CreateGroupActivity.this);

      // The Wi-Fi Direct setting follows the chosen mode and is written before the AP is
      // initialised and created.
      SettingCenter.getInstance().setWifiDirect(apMode == P2P2G);
      mWifiAP.initApShareCircleInfo(apShareInfo);
      mWifiAP.createWifiAP(new WifiAPCallback() {
        @Override
        public void onApStartOK(final ShareCircleInfo shareCircleInfo) {
          Log.i("CreateGroupActivity", "onApStartOK");
          // With AP2G in Direct mode this callback is skipped. The user must open the hotspot in
          // settings, and showTipsWithCheck reports success by calling doToastResult itself.
          if (apMode != AP2G || !DirectUtils.isOpenDirect()) {
            progress = 100;
            creatingAP = false;

            creatgroup_ok_cancel.setVisibility(View.VISIBLE);
            creatgroup_cancel.setVisibility(View.GONE);
            // If the phone still has a network connection at this point and the prompt is wanted,
            // the user is asked to switch it off; otherwise any leftover prompt is closed.
            if (NetUtils.getNetworkStatus() > 1 && showNetDialog) {
              showAskNetDialog();
            } else {
              if (netDialog != null && netDialog.isShowing()) {
                netDialog.dismiss();
              }
            }

            doToastResult(true, (ApShareCircleInfo) shareCircleInfo);
          }
        }

        // Failure shows a 5 GHz-specific message when apMode is AP5G, otherwise the generic one,
        // and then closes the screen.
        @Override
        public void onApStartFailed() {
          creatingAP = false;
          leftAnimationDrawable.stop();
          rightAnimationDrawable.stop();
          creatgroup_ok_cancel.setVisibility(View.GONE);
          creatgroup_cancel.setVisibility(View.VISIBLE);
          if (apMode == AP5G) {
            Toast.makeText(getApplicationContext(), getString(R.string.ap5GCreateFailed), Toast.LENGTH_SHORT).show();
          } else {
            Toast.makeText(getApplicationContext(), getString(R.string.apCreateFailed), Toast.LENGTH_SHORT).show();
          }
          finish();
        }

        // An unexpected stop only halts the animation and restores the cancel button. The screen
        // stays open, and because creatingAP is cleared, the mode link can start a new attempt.
        @Override
        public void onApStopAbnormal() {
          leftAnimationDrawable.stop();
          rightAnimationDrawable.stop();
          creatingAP = false;
          creatgroup_ok_cancel.setVisibility(View.GONE);
          creatgroup_cancel.setVisibility(View.VISIBLE);
        }
      });
    }
  }

  /**
   * Runs only for a successful result with non-null info. The HTTP server must start before
   * anything is shown. On failure a toast appears and message 113 closes the screen 1.5 s later.
   */
  private void doToastResult(boolean result, final ApShareCircleInfo info) {
    if (result && info != null) {
      boolean res = DataTransferCenter.getInstance().startHttpServer();
      if (!res) {
        Toast.makeText(getApplicationContext(), getString(R.string.httpCreateFailed), Toast.LENGTH_SHORT).show();
        mhandler.sendEmptyMessageDelayed(MSG_CREATE_HTTP_FAILED, 1500);
      } else {
        DataCenter.getInstance().apShareCircleInfo = info;
        createap_mode.setVisibility(View.VISIBLE);
        // Sets the mode link label. P2P2G below API 26 offers switching to hotspot mode. Below API
        // 25 without Direct, it offers the other band, for example "5G" while in AP2G. In every
        // other case the link is hidden.
        if (apMode == P2P2G && Build.VERSION.SDK_INT < 26) {
          createap_mode.setVisibility(View.VISIBLE);
          createap_mode.setText(Html.fromHtml("<u>" + getString(R.string.apMode)
            + "</u>"));
        } else if (Build.VERSION.SDK_INT < 25
          && !DirectUtils.isOpenDirect()) { // api level 24以下都显示5g/2g切换
          if (apMode == AP5G) {
            createap_mode.setText(Html.fromHtml("<u>"
                + getString(R.string.mode2g) + "</u>"));
          } else {
            createap_mode.setText(Html.fromHtml("<u>"
                + getString(R.string.mode5g) + "</u>"));
          }
        }
        else {
          createap_mode.setVisibility(View.GONE);
        }

        QrInfo qrInfo = new QrInfo();
        String name = getString(R.string.groupName)
            + UserCenter.getInstance().getSelf().displayName;
        group_name.setText(name);

        // When files are already selected, the group name is replaced by a waiting-to-send line
        // showing their count and formatted total size.
        if (DataCenter.getInstance().currentSelectedFileCount > 0) {
          group_name
              .setText(String.format(
                  getString(R.string.waittingSend),
                  "" + DataCenter.getInstance().currentSelectedFileCount,
                  Utils.sizeToString(DataCenter.getInstance().currentSelectedFileTotalSize)));
        }
        // The QR JSON has three fields: t is the connection type, s the network name and p the
        // key. secretType 20 maps to "P2P" with the circle name, 19 to "WPA", 18 to "WEP", and
        // anything else to "NO_PASSWD" with an empty key. The last three take the SSID from the
        // activity's own apShareInfo, not from info.
        if (info.secretType == 20) {
          SSIDInfo decodeRes = WifiSSIDNameCodec.getInstance().decodeDirectName(info.shareCircleName);
          // When the Direct name cannot be decoded, the text omits the password, but the QR
          // payload still carries shareKey.
          if (decodeRes == null) {
            groupInfo.setText(String.format(getString(R.string.apgroup), UserCenter.getInstance().getSelf().displayName));
          } else {
            groupInfo.setText(String.format(getString(R.string.apgroupWithPwd),
                    UserCenter.getInstance().getSelf().displayName, info.shareKey));
          }

          qrInfo.t = "P2P";
          qrInfo.s = info.shareCircleName;
          qrInfo.p = info.shareKey;
        } else if (info.secretType == 19) {
          groupInfo
              .setText(String.format(getString(R.string.apgroupWithPwd),
                  UserCenter.getInstance().getSelf().displayName, info.shareKey));

          qrInfo.t = "WPA";
          qrInfo.s = apShareInfo.SSID;
          qrInfo.p = info.shareKey;

        } else if (info.secretType == 18) {
          groupInfo
              .setText(String.format(getString(R.string.apgroupWithPwd),
                  UserCenter.getInstance().getSelf().displayName, info.shareKey));

          qrInfo.t = "WEP";
          qrInfo.s = apShareInfo.SSID;
          qrInfo.p = info.shareKey;

        } else {
          groupInfo
              .setText(String.format(getString(R.string.apgroupWithOutPwd),
                  UserCenter.getInstance().getSelf().displayName));

          qrInfo.t = "NO_PASSWD";
          qrInfo.s = apShareInfo.SSID;
          qrInfo.p = "";
        }

        // Serialises the payload with Gson, for example {"t":"WPA","s":<SSID>,"p":<key>}, and
        // swaps the creating view for the ready view with the QR code.
        Gson gson = new Gson();
        final String jsonStr = gson.toJson(qrInfo);
        setQRcode(jsonStr);
        creatgroup_ok_cancel.setVisibility(View.VISIBLE);
        group_createok_bg.setVisibility(View.VISIBLE);
        creatingView.setVisibility(View.GONE);
        // Marks this device as group owner and prepares the socket server for clients that scan
        // the code.
        DataCenter.getInstance().isGroupOwner = true;
        DataTransferCenter.getInstance().prepareBuildSocketServer();
      }
    } else {
      Toast.makeText(getApplicationContext(), getString(R.string.apCreateFailed), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Back is consumed without calling super, so the screen can be left only through the cancel
   * buttons, failures or a connecting client.
   */
  @Override
  public void onBackPressed() {
    Log.e("CreateGroupActivity", "onBackPressed");
  }

  /**
   * The 5 GHz confirmation is stored in the show_create5g_dialog.xml preferences under "show",
   * default true. Once it is false, tapping the link switches to AP5G immediately. Cancel in the
   * dialog changes nothing.
   */
  private void showCreate5GDia() {
    boolean show_dia = getSharedPreferences("show_create5g_dialog.xml",
        Context.MODE_PRIVATE).getBoolean("show", true);
    if (!show_dia) {
      progress = 0;
      createap_mode.setVisibility(View.GONE);
      creatingView.setVisibility(View.VISIBLE);
      group_createok_bg.setVisibility(View.GONE);
      apMode = AP5G;
      createWifiAP();
    } else {
      QKAlertDialog.Builder builder = new QKAlertDialog.Builder(this);
      builder.setTitle(getString(R.string.prompt), Gravity.CENTER);
      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = null;
      if (inflater != null) {
        view = inflater.inflate(R.layout.create5gwifi_dialogview, null);
      }
      final ImageView checkBox = (ImageView) view
          .findViewById(R.id.create5g_check);
      // The "don't ask again" box is an ImageView whose selected state serves as the checked flag,
      // inverted on each tap.
      checkBox.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          checkBox.setSelected(!v.isSelected());
        }
      });
      builder.setView(view);
      builder.setNegativeButton(getString(R.string.cancel), null);
      builder.setPositiveButton(getString(R.string.confirm),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The preference is written only when the box is selected. Then the UI returns to
              // the creating state and the hotspot is rebuilt as AP5G.
              if (checkBox.isSelected()) {
                SharedPreferences sp = getSharedPreferences(
                    "show_create5g_dialog.xml", Context.MODE_PRIVATE);
                sp.edit().putBoolean("show", false).commit();
              }
              progress = 0;
              createap_mode.setVisibility(View.GONE);
              creatingView.setVisibility(View.VISIBLE);
              group_createok_bg.setVisibility(View.GONE);

              apMode = AP5G;
              createWifiAP();
            }
          });

      builder.show();
    }
  }

  /**
   * flag decides whether dismissing the prompt tears down the AP and closes the screen: true for
   * the automatic checks, false from the mode link. While paused the prompt is retried after 1.5 s
   * through message 111. If a prompt is already showing and the view is not paused, nothing
   * happens.
   */
  private void showGotoOpenAp(final boolean flag) {
    if (!isViewPaused
        && (apCreateDialog == null || !apCreateDialog.isShowing())) {
      QKAlertDialog.Builder builder = new QKAlertDialog.Builder(this);
      builder.setTitle(getString(R.string.prompt));
      builder.setMessage(getString(R.string.tips_create_ap_25));
      builder.setPositiveButton(getString(R.string.goOpenAp),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Switches to AP2G and restarts creation before leaving for settings. The result
              // returns to onActivityResult with request code 1001.
              progress = 0;
              creatgroup_ok_cancel.setVisibility(View.GONE);
              createap_mode.setVisibility(View.GONE);
              creatingView.setVisibility(View.VISIBLE);
              group_createok_bg.setVisibility(View.GONE);
              apMode = AP2G;
              createWifiAP();

              // Opens tethering settings. Under 360OS it tries the wireless settings action first
              // and, if that throws, an explicit hotspot settings component. Elsewhere it opens
              // the stock TetherSettings component. The outer catches retry the same sequence and
              // end with the stock component.
              try {
                Intent intent = new Intent("/");
                if (OSUtils.is360OS()) {
                  try {
                    intent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
                    startActivityForResult(intent, 1001);
                  } catch (Exception ex) {
                    ComponentName cm = new ComponentName("com.android.settings.wifi",
                        "com.android.settings.wifi.hotspot.TetherSettings");
                    intent.setComponent(cm);
                    intent.setAction("android.intent.action.VIEW");
                    startActivityForResult(intent, 1001);
                  }

                } else {
                  ComponentName cm = new ComponentName("com.android.settings",

                  "com.android.settings.TetherSettings");
                  intent.setComponent(cm);
                  intent.setAction("android.intent.action.VIEW");
                  startActivityForResult(intent, 1001);
                }
              } catch (Exception e) {
                try {
                  Intent intent = new Intent("/");
                  if (OSUtils.is360OS()) {
                    try {
                      intent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
                      startActivityForResult(intent, 1001);
                    } catch (Exception ex) {

                      ComponentName cm = new ComponentName("com.android.settings.wifi",
                              "com.android.settings.wifi.hotspot.TetherSettings");
                      intent.setComponent(cm);
                      intent.setAction("android.intent.action.VIEW");
                      startActivityForResult(intent, 1001);
                    }

                  } else {
                    ComponentName cm = new ComponentName("com.android.settings",

                    "com.android.settings.TetherSettings");
                    intent.setComponent(cm);
                    intent.setAction("android.intent.action.VIEW");
                    startActivityForResult(intent, 1001);
                  }
                } catch (Exception ee) {
                  Intent intent = new Intent("/");
                  ComponentName cm = new ComponentName("com.android.settings",

                  "com.android.settings.TetherSettings");
                  intent.setComponent(cm);
                  intent.setAction("android.intent.action.VIEW");
                  startActivityForResult(intent, 1001);
                }
              }
            }
          });
      // Cancel and an outside cancel behave the same. With flag true the AP is released and the
      // screen closes. With flag false the dialog simply closes.
      builder.setNegativeButton(getString(R.string.cancel),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (flag) {
                mWifiAP.destory();
                finish();
              }
            }
          });
      apCreateDialog = builder.create();
      apCreateDialog.setCanceledOnTouchOutside(false);
      apCreateDialog.setOnCancelListener(new OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (flag) {
            mWifiAP.destory();
            finish();
          }
        }
      });
      // isDestroyed exists only from API 17, so below that the prompt is never shown.
      if (Build.VERSION.SDK_INT >= 17 && !isFinishing() && !isDestroyed()) {
        apCreateDialog.show();
      }
    } else if (isViewPaused) {
      mhandler.sendEmptyMessageDelayed(MSG_CREATE_WIFI_SELF, 1500);
    }
  }

  /**
   * Coming back from the settings screen opened with code 1001 closes the prompt and checks the
   * hotspot state 1.5 s later through message 112.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 1001) {
      if (apCreateDialog != null && apCreateDialog.isShowing()) {
        apCreateDialog.dismiss();
      }
      mhandler.sendEmptyMessageDelayed(MSG_CREATE_WIFI_CHECK, 1500);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Posted for the one-second rechecks in showTipsWithCheck, so polling runs through the same
   * handler that onDestroy clears.
   */
  private Runnable mWifiApRunnable = new Runnable() {
    public void run() {
      showTipsWithCheck();
    }
  };

  // 根据开启热点的初始化结果进行提示
  private void showTipsWithCheck() {
    // Checks the system hotspot state. ENABLED with AP2G in Direct mode finishes setup through
    // doToastResult using the activity's apShareInfo. ENABLING, or any state while paused,
    // rechecks one second later. Any other state while visible shows the prompt again with flag
    // true.
    WifiApAdmin mWifiApAdmin = new WifiApAdmin(CreateGroupActivity.this);
    if (mWifiApAdmin.getCurrentApStatus() == WifiApStatus.ENABLED
        || mWifiApAdmin.getCurrentApStatus() == WifiApStatus.ENABLING) {
      if (apCreateDialog != null && apCreateDialog.isShowing()) {
        apCreateDialog.dismiss();
      }
      if (mWifiApAdmin.getCurrentApStatus() == WifiApStatus.ENABLED) {
        if (apMode == AP2G && DirectUtils.isOpenDirect()) {
          Log.i("CreateGroupActivity", "showTipsWithCheck OK");
          doToastResult(true, apShareInfo);
        }
      } else {
        mhandler.postDelayed(mWifiApRunnable, 1000);
      }
    } else { // 用户还没打开热点
      if (!isViewPaused) {
        showGotoOpenAp(true);
      } else {
        mhandler.postDelayed(mWifiApRunnable, 1000);
      }
    }
  }

  @Override
  public void onConnectedServer(User connectedUser) {
  }

  @Override
  public void onOneClientDisConnected(User connectedUser) {

  }

  /**
   * The first connecting client ends this screen. Polling and the network prompt are stopped first
   * so no runnable or dialog outlives the activity.
   */
  @Override
  public void onOneClientConnected(User connectedUser) {
    try {
      if (netDialog != null && netDialog.isShowing()) {
        netDialog.dismiss();
      }
      showNetDialog = false;
      mhandler.removeCallbacks(mNetRunnable);
    } catch (Exception e) {
      Log.e("CreateGroupActivity", "[onClientGetReady][Exception]" + e);
    }
    Log.i("CreateGroupActivity", "onOneClientConnected " + connectedUser.ipAddr);
    finish();
  }

  @Override
  public void onDisConnectedServer() {

  }

  @Override
  public void onGroupAddUser(User connectedUser) {

  }

  @Override
  public void onStartDownLoad() {
  }

  @Override
  public void onRefuseConnect(User connectedUser) {

  }

  @Override
  public void onStartSend() {
  }

}
