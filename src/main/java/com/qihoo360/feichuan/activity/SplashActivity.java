/*
 * Shows the launch screen, optionally holds the user at a consent dialog, then runs one-time app
 * setup and forwards to MainTabActivity after a one-second delay. onCreate calls doTask, which
 * checks the stored "lc_dialog" flag and the "persist.qiku.express.dialog" system property; if
 * consent is required it closes the canDoNextTask gate and shows the dialog, otherwise
 * doCheckPermission goes straight to doNextTask. The canDoNextTask flag is the shared state that
 * keeps onResume, which also calls doCheckPermission, from forwarding twice or before the user
 * agrees. Files shared into the app through SEND or SEND_MULTIPLE intents are turned into file
 * paths and stored in DataCenter before MainTabActivity starts. The rest of the class holds the
 * logging, image loader, statistics, database and permission helpers.
 */
package com.qihoo360.feichuan.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.qihoo.sdk.report.QHConfigProxy;
import com.qihoo.sdk.report.QHStatAgentProxy;
import com.qihoo360.feichuan.FastTransferApplication;
import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.engine.SettingCenter;
import com.qihoo360.feichuan.engine.UserCenter;
import com.qihoo360.feichuan.env.AppEnv;
import com.qihoo360.feichuan.model.History_FileInfo;
import com.qihoo360.feichuan.model.User;
import com.qihoo360.feichuan.util.DBOperator;
import com.qihoo360.feichuan.util.OSUtils;
import com.qihoo360.feichuan.util.Utils;
import com.qihoo360.qikulog.AndroidLogAppender;
import com.qihoo360.qikulog.FileAppender;
import com.qihoo360.qikulog.MultipleAppender;
import com.qihoo360.xysdk.wifi.direct.DirectUtils;
import com.dalrira.android.app.QKAlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends BaseActivity {
    private static final String TAG = "SplashActivity";

    /**
     * Starts true so that a launch without the consent dialog proceeds at once. It is cleared
     * while the consent dialog is open and once doNextTask has run, and only the dialog's agree
     * button sets it back to true.
     */
    private boolean canDoNextTask = true;
    private Handler myHandler = new Handler();
    private boolean checkPermission = false;

    private QKAlertDialog alertDialog;

    /**
     * Checked by checkPermission and checkAllPermission; its length of five also bounds checkCount
     * in checkAllPermission.
     */
    private String[] permissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    private boolean showPermissionDialog = false;
    /**
     * Counts calls to checkAllPermission. With five permissions, the fifth and every later call
     * return false without checking anything.
     */
    private int checkCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        setStatusBarTransparent();
        // Held false until doNextTask sets it true.
        FastTransferApplication.isLoaded = false;
        doTask();
    }

    @Override
    protected void onResume() {
        super.onResume();
        doCheckPermission();
    }

    private void doTask() {
        // The stored value is 1 once the user has agreed in the consent dialog; the default 0
        // means no agreement has been recorded yet.
        int ret = readSharedShouldLCdialog();
        if(ret == 0) {
            ret = 0;
            try {
                // Any exception while reading the property leaves ret at 0, so the dialog is
                // skipped and startup continues as if no consent were required.
                ret = SystemProperties.getInt("persist.qiku.express.dialog", 0);
            } catch (Exception e){
            }
            if(ret == 1){
                // Clearing the gate before showing the dialog makes the onResume that follows
                // onCreate do nothing, so the app cannot forward behind the open dialog.
                canDoNextTask = false;
                showDialog();
            } else {
                doCheckPermission();
            }
        } else {
            doCheckPermission();
        }
    }

    private void doCheckPermission() {
        if (canDoNextTask)
            doNextTask();
    }

    private void doNextTask() {
        // onCreate and onResume both reach here: forward to MainTabActivity once per splash.
        canDoNextTask = false;
        // hasAppLanuched keeps initApplicationData to one run per DataCenter instance.
        if (!DataCenter.getInstance().hasAppLanuched) {
            initApplicationData();
        }
        FastTransferApplication.isLoaded = true;

        // Set after setup, so a later splash in the same process skips initApplicationData but
        // still forwards to the main screen.
        DataCenter.getInstance().hasAppLanuched = true;
        // After 1000 ms the runnable reads the launching intent, stores or clears the shared
        // files, starts MainTabActivity and finishes this activity. The splash is therefore shown
        // for at least one second.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                List<String> sendFiles = getShareFiles();
                Intent intent = new Intent();
                // getShareFiles returns null for an unsupported share and an empty list for a
                // plain launch. Both cases clear the stored files, so files from an earlier share
                // are not carried into a plain launch.
                if (sendFiles != null && sendFiles.size() > 0) {
                    DataCenter.getInstance().setFromShareFiles(sendFiles);
                } else {
                    DataCenter.getInstance().clearFromShareFiles();
                }
                intent.setClass(SplashActivity.this, MainTabActivity.class);
                startActivity(intent);
                finish();
            }
        }, 1000);
    }

    /**
     * The content string has to contain the license and privacy phrases, because spannableString
     * finds them with indexOf to place the links.
     */
    private void showDialog(){
        QKAlertDialog.Builder builder = new QKAlertDialog.Builder(this);
        builder.setTitle(getString(R.string.cta_prompt), Gravity.CENTER);
        String content = getString(R.string.str_express_dialog_content);
        String agreement = getString(R.string.str_dialog_user_license);
        String privacy_policy = getString(R.string.str_dialog_privacy_policy);
        TextView tv = new TextView(this);
        tv.setTextColor(getResources().getColor(R.color.text_black));
        SpannableStringBuilder spannableString = spannableString(content, agreement, privacy_policy);
        // Without LinkMovementMethod, the TextView would not deliver taps to the ClickableSpans.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(spannableString);
        tv.setPadding(Utils.dip2px(this, 16), Utils.dip2px(this, 16), Utils.dip2px(this, 16), Utils.dip2px(this, 16));
        builder.setView(tv);
        builder.setNegativeButton(getString(R.string.cta_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closes the splash without writing the flag, so the next launch shows the dialog
                // again.
                Log.e("FEICHUAN", "System.exit 0");
                finish();
            }
        });
        builder.setPositiveButton(getString(R.string.cta_agree), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reopens the gate and forwards at once, then stores 1 so that later launches skip
                // the dialog through readSharedShouldLCdialog.
                canDoNextTask = true;
                doCheckPermission();
                writeSharedShouldLCdialog(1);
            }
        });

        QKAlertDialog continueDialog = builder.create();
        // A touch outside the dialog cannot dismiss it. The cancel listener below closes the
        // splash in the same way as the cancel button.
        continueDialog.setCanceledOnTouchOutside(false);
        continueDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
                Log.e("FEICHUAN", "System.exit 1");
            }
        });
        continueDialog.show();

    }
    /**
     * Back is ignored on the splash screen, so the user can only leave through the dialog's own
     * buttons or its cancel listener.
     */
    @Override
    public void onBackPressed() {

    }

    public int readSharedShouldLCdialog(){
        // "refs_files.xml" is used as the preferences name, in private mode 0. The same file also
        // holds the "guide" key.
        SharedPreferences share = getSharedPreferences("refs_files.xml", 0);
        int currentStatus = share.getInt("lc_dialog",0);
        return currentStatus;
    }

    public void writeSharedShouldLCdialog(int currentStatus){
        SharedPreferences.Editor user = getSharedPreferences("refs_files.xml", 0).edit();
        user.putInt("lc_dialog", currentStatus);
        // commit writes synchronously, so the value is stored before the method returns.
        user.commit();
    }

    /**
     * Reads the "guide" key from the same preferences file; it defaults to 0 when the key has
     * never been written.
     */
    public int readSharedShouldGuide(){
        SharedPreferences share = getSharedPreferences("refs_files.xml", 0);
        int currentStatus = share.getInt("guide",0);
        return currentStatus;
    }



    public void writeSharedShouldGuide(int currentStatus){
        SharedPreferences.Editor user = getSharedPreferences("refs_files.xml", 0).edit();
        user.putInt("guide", currentStatus);
        user.commit();
    }

    /**
     * Reads the private mReferrer field of Activity through reflection. Any failure, such as a
     * missing field or a value that is not a String, is printed and gives null.
     */
    private String reflectGetReferrer() {
        String calleripkg = null;
        try {
            Class<?> obj = Class.forName("android.app.Activity");
            Field field = obj.getDeclaredField("mReferrer");
            field.setAccessible(true);
            calleripkg = (String) field.get(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return calleripkg;
    }

    /**
     * Logs five views of who started the activity: the Binder uid and pid, getReferrer, the
     * reflected mReferrer, getCallingPackage and getCallingActivity. The last two are non-null
     * only when the activity was started for a result.
     */
    private void checkCallingApp() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("\n\n");
        stringBuffer.append("1. caller uid = ").append(Binder.getCallingUid()).append(", pid = ").append(Binder.getCallingPid()).append("\n\n");
        Uri referrer = getReferrer();
        stringBuffer.append("2. caller (referrer uri) : ");
        if (referrer != null) {
            stringBuffer.append(referrer.toString());
        } else {
            stringBuffer.append("null");
        }
        stringBuffer.append("\n\n");

        String referrerStr = reflectGetReferrer();
        stringBuffer.append("3. caller (reflect mReferrer) : ").append(referrerStr).append("\n\n");
        String callingPkg = getCallingPackage();
        stringBuffer.append("4. callingPkg: ").append(callingPkg).append("\n\n");
        ComponentName componentName = getCallingActivity();
        stringBuffer.append("5. caller componentName: ");
        if (componentName != null) {
            stringBuffer.append(componentName.toString());
        } else {
            stringBuffer.append("null");
        }
        com.qihoo360.qikulog.Log.e("CALL", stringBuffer.toString());
    }

    private List<String> getShareFiles() {
        try {
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            List<String> sendFiles = new ArrayList<String>();
            // 只处理分享单文件和多文件的情况
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                // A SEND intent carries one EXTRA_STREAM URI. If it is missing or does not resolve
                // to a usable path, a toast is shown and null is returned, so no files are
                // forwarded.
                Uri fileUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (fileUri == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.notSupportShare),Toast.LENGTH_SHORT).show();
                    return null;
                } else {
                    String realFilePath = getRealFilePath(this, fileUri);
                    if (realFilePath == null || TextUtils.equals("-1001", realFilePath)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.notSupportShare),Toast.LENGTH_SHORT).show();
                        return null;
                    } else {
                        sendFiles.add(realFilePath);
                    }
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
                    && type != null) {
                // For SEND_MULTIPLE, a null entry aborts the whole list with a toast, while
                // entries that do not resolve are skipped quietly. For example, three URIs with
                // one from another provider give a list of two. If the extra is absent, the loop
                // throws, and the catch block returns null.
                ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                for(Uri uri : uris){
                    if(uri == null){
                        Toast.makeText(getApplicationContext(), getString(R.string.notSupportShare),Toast.LENGTH_SHORT).show();
                        return null;
                    } else {
                        String realFilePath = getRealFilePath(this, uri);
                        if (realFilePath == null || TextUtils.equals("-1001", realFilePath)) {
                            continue;
                        }
                        sendFiles.add(realFilePath);
                    }
                }
            }
            // Any other action, such as a plain launch from the home screen, returns an empty
            // list.
            return sendFiles;
        } catch (Exception e) {
            com.qihoo360.qikulog.Log.e(TAG, "[getShareFile][Exception]" + e);
        }
        return null;
    }

    /**
     * Maps a URI to a filesystem path. It returns null when nothing can be resolved, or "-1001"
     * when the source is rejected; callers treat both as unsupported.
     */
    public static String getRealFilePath(final Context context, final Uri uri) {
        if (null == uri)
            return null;
        com.qihoo360.qikulog.Log.e("ShareFileActivity", "[getRealFilePath][uri]" + uri);
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null)
            data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // Above API 22, only the "media" authority is queried for the _data column. Any other
            // non-empty authority gets the marker, and an empty authority leaves data null.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                String authority = uri.getAuthority();
                if (TextUtils.equals(authority, "media")) {
                    Cursor cursor = context
                            .getContentResolver()
                            .query(uri, new String[]
                                    {MediaStore.Images.ImageColumns.DATA}, null,
                                    null, null);
                    if (null != cursor) {
                        // An empty cursor or a missing _data column (index -1) leaves data null.
                        // The cursor is closed in either case.
                        if (cursor.moveToFirst()) {
                            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                            if (index > -1) {
                                data = cursor.getString(index);
                            }
                        }
                        cursor.close();
                    }
                } else if (!TextUtils.isEmpty(authority)) {
                    // other providers are marked as unsupported
                    data = "-1001";
                }

            } else {
                // On API 22 and below, every content URI is queried for _data, whatever provider
                // it comes from.
                Cursor cursor = context
                        .getContentResolver()
                        .query(uri, new String[]
                                {MediaStore.Images.ImageColumns.DATA}, null,
                                null, null);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (index > -1) {
                            data = cursor.getString(index);
                        }
                    }
                    cursor.close();
                }
            }
        }
        if (data != null && !TextUtils.equals("-1001", data) && isInAppDataDir(context, data)) {
            // files of this app's own data directory are marked as unsupported
            data = "-1001";
        }
        return data;
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links before the prefix test.
     * Adding the separator keeps a sibling from matching; for example, /data/data/pkg2/f is not
     * inside /data/data/pkg. An IOException is counted as inside.
     */
    private static boolean isInAppDataDir(Context context, String path) {
        try {
            String base = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Returns the start and end offsets of text within content, with the end exclusive. For
     * example, content "Read A and B" with text "A" gives {5, 6}.
     */
    private int[] getIndex(String content, String text){
        int beginIndex = content.indexOf(text);
        int endIndex = beginIndex + text.length();
        int[] indexs = {beginIndex,endIndex};
        return indexs;
    }

    /**
     * Gives each phrase a click span (type 0 for the license, 1 for the privacy policy) and a blue
     * color. Each span needs its own color object, because setting the same span object again on
     * one Spannable only moves it.
     */
    private SpannableStringBuilder spannableString(String content, String aggreement, String privacy_policy) {
        SpannableStringBuilder mStainString = new SpannableStringBuilder();
        mStainString.append(content);
        ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(Color.parseColor("#4599F7"));
        ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(Color.parseColor("#4599F7"));
        int[] indexs1 = getIndex(content,aggreement);
        int[] indexs2 = getIndex(content,privacy_policy);
        // SPAN_EXCLUSIVE_INCLUSIVE would stretch the span over text inserted at its end; the
        // builder is not edited after this, so only the initial range applies.
        mStainString.setSpan(new MyClickableSpan(0), indexs1[0], indexs1[1], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        mStainString.setSpan(colorSpan1,indexs1[0],indexs1[1], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        mStainString.setSpan(new MyClickableSpan(1), indexs2[0], indexs2[1], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        mStainString.setSpan(colorSpan2, indexs2[0], indexs2[1], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        return mStainString;
    }

    /**
     * Passes its mType to UserLicenseAndPolicy.viewLicenseOrPolicy. spannableString creates it
     * with 0 for the license phrase and 1 for the privacy phrase.
     */
    private class MyClickableSpan extends ClickableSpan {

        int mType;

        MyClickableSpan(int type) {
            mType = type;
        }

        @Override
        public void onClick(View widget) {
            UserLicenseAndPolicy.viewLicenseOrPolicy(SplashActivity.this, mType);
        }
    }

    /**
     * Logging is set up first, so that every later step logs to the file. The user record is
     * looked up by device UUID: a missing user is created and saved, and an existing one is
     * refreshed and made the current user. After that come the file-state updates, the statistics
     * setup and a full data reload.
     */
    private void initApplicationData(){
        initLogAppender(this, "feichuanlog", 0);
        initImageLoader();
        String uid = OSUtils.getUUID(this);
        User user = DataCenter.getInstance().getDbOperator().getUserInfo(uid);
        if (user == null) {
            UserCenter.getInstance().initUser(this);
            DBOperator.getInstance(this).updateOrSaveUserInfo(UserCenter.getInstance().getSelf());
        } else {
            // The port is always refreshed on the object in memory, but it is saved to the
            // database only when the version check below also triggers.
            user.httpPort = "" + AppEnv.HTTP_PORT;
            // The stored versionCode is a string that gets parsed. For example, stored "12" with
            // installed code 13 updates the name and code and saves the record; an equal or lower
            // code leaves the record unsaved.
            if (OSUtils.getVersionCode(this) > Integer.parseInt(user.versionCode)) {
                user.versionName = OSUtils.getVersionName(this);
                user.versionCode = "" + OSUtils.getVersionCode(this);
                DBOperator.getInstance(this).updateOrSaveUserInfo(user);
            }
            UserCenter.getInstance().setSelf(user);
        }
        com.qihoo360.qikulog.Log.i("MODEL","MODEL = " + android.os.Build.MODEL);
        com.qihoo360.qikulog.Log.i("UserInfo", UserCenter.getInstance().getSelf().toString());
        updateDataBase();
        if(DirectUtils.isVersion7()) {
            SettingCenter.getInstance().setWifiDirect(true);
        }
        initDot();
        modifyDataBase();
        DataCenter.getInstance().reloadAllData(1);
    }
    /**
     * Configures the statistics SDK in order: app key, channel, data-gathering switch, then init
     * and error reporting.
     */
    private void initDot(){

        QHConfigProxy.setAppkey(this, "YOUR_APP_KEY");
        QHStatAgentProxy.setChannel(this, Utils.getChannelID());
        QHConfigProxy.setDataGatherSwitch(this, 212351L);
        QHStatAgentProxy.init(this);
        QHStatAgentProxy.onError(this);
    }

    private void updateDataBase(){
        // Runs off the main thread. Every history entry whose state is below 2, excluding those
        // matching state "4" in the query, gets its state rewritten to 3, matched by md5.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<History_FileInfo> changeFileInfos = new ArrayList<History_FileInfo>();
                List<History_FileInfo> fileInfos = DataCenter.getInstance().getDbOperator()
                        .getAllFileInfoExceptState("4");
                for(History_FileInfo info : fileInfos){
                    if(info.state < 2) {
                        // Only state and md5 are filled in, so updateFilesInfoState gets just the
                        // key and the new state for each entry.
                        History_FileInfo cFile = new History_FileInfo();
                        cFile.state = 3;
                        cFile.md5 = info.md5;
                        changeFileInfos.add(cFile);
                    }
                }
                if(changeFileInfos.size() > 0) {
                    DataCenter.getInstance().getDbOperator().updateFilesInfoState(changeFileInfos);
                }
            }
        }).start();
    }

    /**
     * ImageLoader must be initialised before any displayImage call elsewhere. This configuration
     * uses 5 loader threads and a 20 MB memory cache (20,971,520 bytes), limits cached images to
     * 480×800, and shows a placeholder when a load fails.
     */
    private void initImageLoader() {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .considerExifParams(true)
                .resetViewBeforeLoading(false)
                .showImageOnFail(R.drawable.ic_picture_loadfailed)
                .delayBeforeLoading(0)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).defaultDisplayImageOptions(defaultOptions)
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(5)
                .memoryCacheSize(20 * 1024 * 1024)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Combines a file appender and a logcat appender in one MultipleAppender, so each log call
     * goes to both.
     */
    public void initLogAppender(final Context mContext, String fileName, long maxSize) {
        MultipleAppender ma = new MultipleAppender();
        AndroidLogAppender androidLogAppender;
        if (TextUtils.isEmpty(fileName)) {
            fileName = "feichuanlog";
        }
        boolean sd_flag = false;
        String path;
        // Logs go to Feichuan/Log on external storage when it is mounted, and otherwise to the
        // same folder under the app's internal files directory. sd_flag is passed negated to
        // setLogContentType.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sd_flag = true;
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Feichuan" + File.separator + "Log";
        } else {
            path = mContext.getFilesDir().getAbsolutePath() + File.separator + "Feichuan" + File.separator + "Log";
        }
        File dirPath = new File(path);
        if (!dirPath.exists()) {
            // A failed mkdirs is only logged, and the FileAppender is built either way.
            boolean res = dirPath.mkdirs();
            if(!res){
                com.qihoo360.qikulog.Log.e("Feichuan", "mkdir err");
            }
        }
        FileAppender fileAppender = new FileAppender(path, fileName);
        fileAppender.setLogContentType(!sd_flag);
        // Sizes of zero or less, and sizes above 5 MB, are replaced by 5,242,880 bytes.
        // initApplicationData passes 0, so its limit is 5 MB.
        fileAppender.setMaxFileSize(maxSize > 5 * 1024 * 1024 || maxSize <= 0 ? 5 * 1024 * 1024 : maxSize);
        ma.addAppender(fileAppender);
        androidLogAppender = new AndroidLogAppender(fileName);
        androidLogAppender.setLogLevel(0);
        ma.addAppender(androidLogAppender);
        com.qihoo360.qikulog.Log.initLog(ma, 2);

        com.qihoo360.qikulog.Log.i("Common_Log", "log init success,log directory = " + path);
    }

    private void modifyDataBase(){
        DataCenter.getInstance().getDbOperator().initAllFileInfoState();
    }

    /**
     * Returns true only when all five permissions are granted and checkCount, after being raised,
     * is still below five. For example, the first call (count 1) checks normally, and the fifth
     * (count 5) returns false at once.
     */
    private boolean checkAllPermission(){
        boolean isOk = true;
        int length=permissions.length;
        List<String> permissionList = new ArrayList<String>();
        checkCount++;
        if(checkCount < permissions.length) {
            for(int i=0; i < length; i++) {
                if( (ContextCompat.checkSelfPermission(this, permissions[i])) != PackageManager.PERMISSION_GRANTED) {
                    isOk = false;
                    com.qihoo360.qikulog.Log.e(TAG, permissions[i] + " is false");
                }
            }
            if(isOk) {
                com.qihoo360.qikulog.Log.e(TAG, "All Permission is ok");
            }
            return isOk;
        } else {
            return false;
        }
    }

    /**
     * Collects the permissions not yet granted and requests them with request code 100. When none
     * are missing, it runs doTask again instead.
     */
    private void checkPermission(){
        int length=permissions.length;

        List<String> permissionList = new ArrayList<String>();

        for(int i=0; i < length; i++) {
            if( (ContextCompat.checkSelfPermission(this, permissions[i])) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permissions[i]);
            }
        }
        int size = permissionList.size();
        if(size == 0){
            com.qihoo360.qikulog.Log.e(TAG, "All Permission is OK");
            doTask();
        }else {

            String[] permissionTemp = new String[size];
            int index = 0;
           for(String str: permissionList){
               permissionTemp[index] = str;
               index++;
           }
            ActivityCompat.requestPermissions(this, permissionTemp, 100);
        }
    }


    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 100) {
            int length = grantResults.length;
            for(int i = 0; i < length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                }
            }
        }
    }

    private void showPermissionDialog(){
        // A new dialog is built only when none is showing, so repeated calls do not stack dialogs.
        if(alertDialog == null || (alertDialog != null && !alertDialog.isShowing())) {
            QKAlertDialog.Builder builder = new QKAlertDialog.Builder(this);
            builder.setTitle(getString(R.string.prompt), Gravity.CENTER);
            builder.setMessage(String.format(getString(R.string.feichuan_permission_tip)));
            builder.setNegativeButton(getString(R.string.cta_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel, and the cancel listener below, end the whole process with
                    // System.exit rather than just finishing the activity.
                    System.exit(0);
                }
            });
            builder.setPositiveButton(getString(R.string.cta_agree), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showPermissionDialog = true;
                    // If the app may not modify system settings, the user is sent to that settings
                    // screen for this package; otherwise the runtime permission request runs.
                    // Settings.System.canWrite exists from API 23.
                    if(!Settings.System.canWrite(getApplicationContext())){
                        com.qihoo360.qikulog.Log.e(TAG, "Settings.System.canWrite is false");
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // NEW_TASK opens the settings screen in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }else{
                        checkPermission();
                    }
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    System.exit(0);
                }
            });
            alertDialog = builder.create();
            alertDialog.show();

        }
    }
}
