/*
 * Lists every received APK recorded in the database, marks which ones are currently installed, and
 * lets the user install or open each one, or enter an edit mode to select and delete them.
 * onCreate wires the views, then starts a background thread running initData, which replaces
 * appFiles and sets install states. That thread then sends MSG_INIT_LIST to mHandler, so initList
 * builds the adapter on the main thread. The adapter reads appFiles directly, and each record's
 * selected flag is shared by the row checkboxes, checkSelected, the select-all button and the
 * delete button. Install and uninstall broadcasts arrive through iAppListener, and
 * updateSingleList matches them to rows by comparing the package name with each record's fileName.
 */
package com.qihoo360.feichuan.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.broadcast.AppStateBroadcastReceive;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.model.History_FileInfo;
import com.qihoo360.feichuan.util.Utils;
import com.qihoo360.qikulog.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReceivedAppActivity extends BaseActivity {
    final Handler handler = new Handler();

    private RelativeLayout backButton = null;
    private ListView recvAppListView;
    private LinearLayout nodata;
    private RelativeLayout recvapp_delete_bar;
    private Button recvapp_deletebutton;
    private RelativeLayout recvapp_tool;
    private RecvAppListAdapter adapter;
    private TextView cleanAction;
    private TextView cleanNumAction;
    private TextView recvapp_selectAction;
    private TextView cancelAction;
    /**
     * The only message id mHandler acts on. It signals that initData has finished on the worker
     * thread.
     */
    private final int MSG_INIT_LIST = 2001;
    /**
     * When true, rows show a checkbox in place of the install or open button. The clean action
     * sets it, and the cancel and delete buttons clear it.
     */
    private boolean editMode = false;
    /**
     * onDestroy also clears pending messages, but the worker thread may send MSG_INIT_LIST after
     * that. This flag stops initList from running on a destroyed activity.
     */
    private boolean destroyed = false;
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_INIT_LIST:
                if (!destroyed) {
                    initList();
                }
                break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Starts empty, so the click handlers and the adapter see an empty list instead of null.
     * initData later replaces the whole list from the worker thread.
     */
    private List<History_FileInfo> appFiles = new ArrayList<History_FileInfo>();
    /**
     * Values stored into History_FileInfo.state. Any state other than APP_STATE_INSTALLED is shown
     * with the install label.
     */
    private final int APP_STATE_INSTALLED = 1002;
    private final int APP_STATE_REMOVED = 1003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_received_app);

        setStatusBarTransparent();
        setDarkStatusIcon(true);
        recvAppListView = (ListView) findViewById(R.id.recv_app_list);
        nodata = (LinearLayout) findViewById(R.id.nodata);
        backButton = (RelativeLayout) findViewById(R.id.menu_back);
        final TextView menu_title = (TextView) findViewById(R.id.menu_title);
        menu_title.setText(getString(R.string.app));
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        recvapp_delete_bar = (RelativeLayout) findViewById(R.id.recvapp_delete_bar);
        recvapp_deletebutton = (Button) findViewById(R.id.recvapp_deletebutton);
        recvapp_deletebutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // For each selected record, the file is deleted if it exists, and its md5 and
                // record are collected. The result of the delete call is not checked. For example,
                // with 3 records of which 2 are selected, two md5s go to the database, and
                // appFiles shrinks to 1.
                List<String> rmFileMd5s = new ArrayList<String>();
                List<History_FileInfo> rmInfos = new ArrayList<History_FileInfo>();
                for (History_FileInfo info : appFiles) {
                    if (info.selected) {
                        File file = new File(info.savePath);
                        if (file.exists()) {
                            file.delete();
                        }
                        rmFileMd5s.add(info.md5);
                        rmInfos.add(info);
                    }
                }
                // The database and the shared history are touched only when at least one record
                // was selected. The edit-mode reset below runs either way.
                if (rmFileMd5s.size() > 0) {
                    appFiles.removeAll(rmInfos);
                    DataCenter.getInstance().getDbOperator().deleteFileByMd5s(rmFileMd5s);
                    DataCenter.getInstance().refreshAllHistoryItemFromDB();
                    // Once every record has been deleted, the empty view is shown and the clean
                    // action is hidden, since nothing is left to edit.
                    if (appFiles.isEmpty()) {
                        nodata.setVisibility(View.VISIBLE);
                        cleanAction.setVisibility(View.GONE);
                    }
                }
                // The button is only reachable in edit mode, so every tap ends edit mode, whether
                // or not anything was deleted.
                cleanAction.setText(getString(R.string.clean));
                editMode = false;
                recvapp_delete_bar.setVisibility(View.GONE);
                recvapp_tool.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
        });
        recvapp_tool = (RelativeLayout) findViewById(R.id.recvapp_tool);
        cleanAction = (TextView) findViewById(R.id.recvapp_clean);
        cleanNumAction = (TextView) findViewById(R.id.recvapp_cleannum);
        recvapp_selectAction = (TextView) findViewById(R.id.recvapp_select);
        recvapp_selectAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                TextView textView = (TextView) v;
                // The button's current text serves as its state: the "select all" label selects
                // every record, and the "deselect all" label clears them. checkSelected runs
                // first, then the label is set explicitly.
                if (textView.getText().equals(getString(R.string.selectedAll))) {
                    for (History_FileInfo info : appFiles) {
                        info.selected = true;
                    }
                    adapter.notifyDataSetChanged();
                    checkSelected();
                    textView.setText(getString(R.string.disSelectedAll));
                } else if (textView.getText().equals(getString(R.string.disSelectedAll))) {
                    for (History_FileInfo info : appFiles) {
                        info.selected = false;
                    }
                    adapter.notifyDataSetChanged();
                    checkSelected();
                    textView.setText(getString(R.string.selectedAll));
                }
            }
        });
        cancelAction = (TextView) findViewById(R.id.recvapp_cancel);
        cancelAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Cancel leaves edit mode and clears every selection flag. checkSelected then
                // empties the counter and resets the select-all label.
                editMode = false;
                recvapp_tool.setVisibility(View.GONE);
                recvapp_delete_bar.setVisibility(View.GONE);
                for (History_FileInfo info : appFiles) {
                    info.selected = false;
                }
                checkSelected();
                adapter.notifyDataSetChanged();
                cleanAction.setText(getString(R.string.clean));
            }
        });
        // The edit toolbar stays hidden until the clean action is tapped.
        recvapp_tool.setVisibility(View.GONE);

        // The database query and the installed-package scan run off the main thread. The view work
        // is passed back through mHandler, because initList touches views.
        new Thread() {

            @Override
            public void run() {
                initData();
                mHandler.sendEmptyMessage(MSG_INIT_LIST);
            }
        }.start();
    }

    /**
     * The adapter is created only here, so it stays null until loading finishes. updateSingleList
     * checks for that null.
     */
    private void initList() {
        if (appFiles == null || appFiles.size() <= 0) {
            nodata.setVisibility(View.VISIBLE);
        }
        adapter = new RecvAppListAdapter(this);
        recvAppListView.setAdapter(adapter);
        // The install-state listener is registered only after the data has loaded. Events that
        // arrive earlier are not applied, but initData has already read the current install state.
        // onDestroy removes the listener.
        initListener();
        if (appFiles != null && appFiles.size() > 0)
            cleanAction.setVisibility(View.VISIBLE);
        else
            cleanAction.setVisibility(View.GONE);

        // Enters edit mode. The adapter refresh swaps action buttons for checkboxes, and the
        // counter starts blank.
        cleanAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                recvapp_tool.setVisibility(View.VISIBLE);
                editMode = true;
                adapter.notifyDataSetChanged();
                recvapp_tool.setVisibility(View.VISIBLE);
                recvapp_delete_bar.setVisibility(View.VISIBLE);
                cleanNumAction.setText("");
            }
        });
    }

    /**
     * Runs on the worker thread, so it must not touch views. It only replaces appFiles and sets
     * each record's state.
     */
    private void initData() {

        // 获取所有已接收的APP(即数据库内已接收APP类型的文件数据)
        appFiles = DataCenter.getInstance().getDbOperator().getFileInfosByFileType("APP",
                "recv");

        // 判断已接收的APP是否安装
        PackageManager pm = getPackageManager();
        if (pm != null) {
            // Both lists are requested with the same flags. Any application that has no entry in
            // the package list is looked up on its own and appended, so pkgList covers the package
            // names from both sources.
            List<PackageInfo> pkgList = pm.getInstalledPackages(4292);
            List<ApplicationInfo> appList = pm.getInstalledApplications(4292);
            // The merge runs only when both lists are non-empty. Otherwise pkgList is used as
            // returned.
            if (appList != null && appList.size() > 0 &&  pkgList != null && pkgList.size()>0) {
                for (ApplicationInfo aInfos : appList) {
                    boolean hadIt = false;
                    for (PackageInfo pInfos : pkgList) {
                        if (pInfos.packageName.equals(aInfos.packageName)) {
                            hadIt = true;
                            break;
                        }
                    }
                    if (!hadIt) {
                        try {
                            // If this lookup throws, the exception is ignored. That application is
                            // then left out of pkgList and will not mark any record as installed.
                            PackageInfo packInfo = pm.getPackageInfo(aInfos.packageName,0);
                            pkgList.add(packInfo);
                        }catch (Exception e){

                        }

                    }
                }
            }
            // Each record's fileName is compared against every package name. A match sets the
            // state to installed, and a record with no match keeps the state it was loaded with.
            for (History_FileInfo info : appFiles) {
                if (pkgList != null)
                    for (PackageInfo pkgInfo : pkgList) {
                        if (TextUtils.equals(info.fileName, pkgInfo.packageName)) {
                            info.state = APP_STATE_INSTALLED;
                        }
                    }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initListener() {
        AppStateBroadcastReceive.addManagerListener(iAppListener);
    }

    /**
     * Checks every adapter item, not just the first match. It updates the record's state, so later
     * getView calls show the right label. It also relabels the row's button at once if that row is
     * on screen.
     */
    private void updateSingleList(final String pkgName, int status) {
        if (adapter != null && adapter.getCount() > 0) {
            for (int i = 0; i < adapter.getCount(); i++) {
                History_FileInfo info = adapter.getItem(i);
                if (info != null && !TextUtils.isEmpty(info.fileName) && TextUtils.equals(info.fileName, pkgName)) {
                    info.state = status;
                    adapter.updateBtnState(i, status);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed and the flag set before pending messages are cleared. A late
        // broadcast or a late MSG_INIT_LIST then finds nothing to update.
        AppStateBroadcastReceive.removeManagerListener(iAppListener);
        destroyed = true;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * A replaced package is treated like a fresh install, so its row shows the open label.
     */
    private AppStateBroadcastReceive.IAppStatusManagerListener iAppListener = new AppStateBroadcastReceive.IAppStatusManagerListener() {

        @Override
        public void onAppInstall(final String strPackageName) {
            updateSingleList(strPackageName, APP_STATE_INSTALLED);
        }

        @Override
        public void onAppUninstall(final String strPackageName) {
            updateSingleList(strPackageName, APP_STATE_REMOVED);
        }

        @Override
        public void onAppReplace(final String strPackageName) {
            updateSingleList(strPackageName, APP_STATE_INSTALLED);
        }
    };

    /**
     * Counts the selected records, shows the count (blank for zero), and stores it as the delete
     * button's tag. For example, with 4 records: 4 selected shows "4" and the deselect-all label,
     * and 3 selected shows "3" and the select-all label.
     */
    private void checkSelected() {
        int delCount = 0;
        for (History_FileInfo fileInfo : appFiles) {
            if (fileInfo.selected) {
                delCount++;
            }
        }
        if (delCount > 0) {
            cleanNumAction.setText("" + delCount);
            recvapp_deletebutton.setTag(delCount);
        } else {
            cleanNumAction.setText("");
            recvapp_deletebutton.setTag(0);
        }
        // The deselect-all label appears only when the list is non-empty and every record is
        // selected.
        if (delCount > 0 && delCount == appFiles.size()) {
            recvapp_selectAction.setText(getString(R.string.disSelectedAll));
        } else {
            recvapp_selectAction.setText(getString(R.string.selectedAll));
        }
    }

    /**
     * Reads the outer appFiles list directly, so changes made by initData, the delete button or
     * the checkboxes appear after notifyDataSetChanged.
     */
    public class RecvAppListAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;
        private Context mContext;

        public RecvAppListAdapter(final Context context) {
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return appFiles == null ? 0 : appFiles.size();
        }

        @Override
        public History_FileInfo getItem(final int position) {
            // Returns null for out-of-range positions as well as a null list. updateSingleList
            // relies on this while it loops over the items.
            return appFiles == null || position < 0 || position >= appFiles.size() ? null : appFiles.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * Click listeners are attached once, when a row is inflated. They read the position from
         * the view tag that every bind resets, so a recycled row acts on the record it currently
         * shows.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            RecvAppHolder holder = null;
            if (convertView == null) {
                holder = new RecvAppHolder();
                convertView = mInflater.inflate(R.layout.recv_app_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.recv_app_icon);
                holder.name = (TextView) convertView.findViewById(R.id.recv_app_name);
                holder.size = (TextView) convertView.findViewById(R.id.recv_app_size);
                holder.action = (Button) convertView.findViewById(R.id.recv_app_action);
                holder.checkbox = (ImageView) convertView.findViewById(R.id.recv_app_check);
                holder.action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (v instanceof Button) {
                            Button button = (Button) v;
                            // This is the position stored by the most recent bind of this row.
                            final int pos = (Integer) v.getTag();
                            // The action is chosen by the button's current label. The install
                            // label opens the APK in the package installer, unless the record is
                            // flagged isDel, in which case a toast is shown.
                            if (button.getText().equals(getString(R.string.install))) {
                                History_FileInfo info = appFiles.get(pos);
                                if (info.isDel) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.open_file_is_del),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(new File(info.savePath)),
                                            "application/vnd.android.package-archive");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mContext.startActivity(intent);
                                }

                            } else if (button.getText().equals(getString(R.string.open))) {
                                try {
                                    PackageManager packageManager = mContext.getPackageManager();
                                    // The record's fileName is used as the package name to launch.
                                    // Any exception from the lookup or the launch is logged and
                                    // reported with a toast.
                                    Intent intent = packageManager.getLaunchIntentForPackage(appFiles.get(pos).fileName);
                                    if (intent != null) {
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                    }
                                    mContext.startActivity(intent);
                                } catch (Exception e) {
                                    Log.e("ReceivedAppActivity", "app 打开失败" + e.getLocalizedMessage());
                                    Toast.makeText(getApplicationContext(), getString(R.string.hasError),
                                            Toast.LENGTH_SHORT).show();
                                }

                            }
                        }
                    }
                });
                holder.checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Flips the checkbox's own selected state and copies it into the record.
                        // checkSelected then recounts and updates the counter and labels.
                        v.setSelected(!(v.isSelected()));
                        int pos = (Integer) v.getTag();
                        History_FileInfo appInfo = appFiles.get(pos);
                        appInfo.selected = v.isSelected();
                        checkSelected();
                    }
                });
                holder.delText = (TextView) convertView.findViewById(R.id.recv_del);
                convertView.setTag(holder);
            } else {
                holder = (RecvAppHolder) convertView.getTag();
                // A recycled row hides the deleted notice, because below it is only ever turned on
                // for records that are not installed and are flagged isDel.
                holder.delText.setVisibility(View.GONE);
            }

            holder.checkbox.setTag(position);
            holder.action.setTag(position);
            // The record is fetched without a range check, so the position must lie within
            // appFiles.
            History_FileInfo appInfo = appFiles.get(position);
            if (editMode) {
                holder.checkbox.setVisibility(View.VISIBLE);
                holder.checkbox.setSelected(appInfo.selected);
                holder.action.setVisibility(View.GONE);
            } else {
                holder.checkbox.setVisibility(View.GONE);
                holder.action.setVisibility(View.VISIBLE);
            }

            // The icon is loaded from the record's thumbnail path as a file URI.
            ImageLoader.getInstance().displayImage("file://" + appInfo.fileThumbUrl, holder.icon);
            holder.name.setText(appInfo.fileDisplayName);
            holder.size.setText(Utils.sizeToString(appInfo.fileSize));

            // Installed records offer open. Every other state offers install and may also show the
            // deleted notice.
            if (appInfo.state == APP_STATE_INSTALLED) {
                holder.action.setText(getString(R.string.open));
            } else {
                if(appInfo.isDel){
                    holder.delText.setVisibility(View.VISIBLE);
                }
                holder.action.setText(getString(R.string.install));
            }

            return convertView;
        }

        /**
         * Converts an adapter index into a child index by subtracting the first visible position.
         * For example, with the first visible position 5, item 7 is child 2. Rows above the screen
         * give a negative offset, and rows below it give no child, so both are skipped; they get
         * the right label at their next bind from the record's state.
         */
        public void updateBtnState(int itemIndex, int status) {
            int visiblePosition = recvAppListView.getFirstVisiblePosition();
            if (itemIndex - visiblePosition >= 0) {
                View view = recvAppListView.getChildAt(itemIndex - visiblePosition);
                if (view != null) {
                    RecvAppHolder viewHolder = (RecvAppHolder) view.getTag();
                    if (viewHolder != null) {
                        switch (status) {
                        case APP_STATE_INSTALLED:
                            viewHolder.action.setText(getString(R.string.open));
                            break;
                        case APP_STATE_REMOVED:
                            viewHolder.action.setText(getString(R.string.install));
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Holds a row's views so that getView and updateBtnState can reach them through the row's tag
     * without repeated lookups.
     */
    public static class RecvAppHolder {
        public ImageView icon;
        public TextView name;
        public TextView size;
        public Button action;
        public ImageView checkbox;
        public TextView delText;
    }
}
