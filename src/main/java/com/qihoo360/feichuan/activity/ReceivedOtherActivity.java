/*
 * Lists received files of the "OTHER" type from the history database, opens a tapped file in an
 * outside viewer, and in an edit mode lets the user pick files and delete them from disk and the
 * database. onCreate binds the views and listeners and starts a worker thread that fills
 * fileInfos. The thread then posts MSG_INIT_LIST_VIEW to mHandler, which runs initView on the UI
 * thread to attach the adapter and decide whether the clean action shows. The editMode flag and
 * each entry's selected flag are shared state: the adapter reads them when binding rows, and the
 * toolbar listeners change them and call checkSelected to refresh the count and the select-all
 * label.
 */
package com.qihoo360.feichuan.activity;

import android.content.Context;
import android.content.Intent;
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

import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.model.History_FileInfo;
import com.qihoo360.feichuan.util.FileUtils;
import com.qihoo360.feichuan.util.Utils;
import com.qihoo360.filebrowser.netdisk.utils.FileType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReceivedOtherActivity extends BaseActivity {
    private LinearLayout nodata;
    private LinearLayout ll_bar_loading;
    private ListView listview_files;
    /**
     * Message code the loader thread sends to mHandler once fileInfos holds the query result.
     */
    private final int MSG_INIT_LIST_VIEW = 1001;
    private RelativeLayout backButton;

    private FileListAdapter fileListAdapter;
    private RelativeLayout recv_other_delete_bar;
    private Button recv_other_deletebutton;
    private RelativeLayout recv_other_tool;
    private TextView cleanAction;
    private TextView cleanNumAction;
    private TextView recv_other_selectAction;
    private TextView cancelAction;
    /**
     * True while the checkbox column and delete bar are shown; getView reads it on every bind to
     * show or hide each row's checkbox.
     */
    private boolean editMode = false;

    /**
     * Backing list for the adapter: initData replaces it as a whole, and the delete handler
     * removes entries in place.
     */
    private List<History_FileInfo> fileInfos = new ArrayList<History_FileInfo>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_received_other);
        setStatusBarTransparent();
        setDarkStatusIcon(true);
        nodata = (LinearLayout) findViewById(R.id.nodata);
        ll_bar_loading = (LinearLayout) findViewById(R.id.ll_bar_loading);
        listview_files = (ListView) findViewById(R.id.listview_files);
        // The loading indicator stays up until initView hides it after the query returns.
        ll_bar_loading.setVisibility(View.VISIBLE);

        backButton = (RelativeLayout) findViewById(R.id.menu_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        TextView menu_title = (TextView) findViewById(R.id.menu_title);
        menu_title.setText(getString(R.string.other));

        // Load the history from the database off the UI thread, then build the list
        new Thread() {
            public void run() {
                initData();
                // initView touches views, so control returns to the main thread through the
                // handler instead of calling it here.
                mHandler.sendEmptyMessage(MSG_INIT_LIST_VIEW);
            }
        }.start();

        recv_other_delete_bar = (RelativeLayout) findViewById(R.id.recv_other_delete_bar);
        recv_other_deletebutton = (Button) findViewById(R.id.recv_other_deletebutton);
        recv_other_deletebutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Each selected entry loses its file on disk if the file exists, but its md5 and
                // entry are queued for removal either way. Example: with two selected entries, one
                // whose file is already gone, both leave the database and the list.
                List<String> rmFileMd5s = new ArrayList<String>();
                List<History_FileInfo> rmInfos = new ArrayList<History_FileInfo>();
                for (History_FileInfo info : fileInfos) {
                    if (info.selected) {
                        File file = new File(info.savePath);
                        if (file.exists()) {
                            file.delete();
                        }
                        rmFileMd5s.add(info.md5);
                        rmInfos.add(info);
                    }
                }

                if (rmFileMd5s.size() > 0) {
                    // The list is trimmed before the database delete so the adapter never shows
                    // rows the database no longer has. The DataCenter history cache is then
                    // reloaded from the database.
                    fileInfos.removeAll(rmInfos);
                    DataCenter.getInstance().getDbOperator().deleteFileByMd5s(rmFileMd5s);
                    DataCenter.getInstance().refreshAllHistoryItemFromDB();
                    // After the last entry is removed, the empty-state view shows and the clean
                    // action hides, since nothing is left to edit.
                    if (fileInfos.isEmpty()) {
                        nodata.setVisibility(View.VISIBLE);
                        cleanAction.setVisibility(View.GONE);
                    }
                }
                // Edit mode ends on every press, even when nothing was selected, and the rebind
                // below hides the checkboxes.
                editMode = false;
                cleanAction.setText(getString(R.string.clean));
                recv_other_delete_bar.setVisibility(View.GONE);
                recv_other_tool.setVisibility(View.GONE);
                fileListAdapter.notifyDataSetChanged();
            }
        });

        recv_other_tool = (RelativeLayout) findViewById(R.id.recv_other_tool);
        cleanAction = (TextView) findViewById(R.id.recv_other_clean);
        cleanNumAction = (TextView) findViewById(R.id.recv_other_cleannum);

        recv_other_selectAction = (TextView) findViewById(R.id.recv_other_select);
        recv_other_selectAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TextView textView = (TextView) v;
                // The label's current text is the toggle state: it is compared with the two string
                // resources, and any other text does nothing.
                if (textView.getText().equals(getString(R.string.selectedAll))) {
                    for (History_FileInfo info : fileInfos) {
                        info.selected = true;
                    }
                    fileListAdapter.notifyDataSetChanged();
                    // checkSelected sets this label too, but it only picks the deselect text for a
                    // non-empty list, so the explicit setText keeps the toggle moving when the
                    // list is empty.
                    checkSelected();
                    textView.setText(getString(R.string.disSelectedAll));
                } else if (textView.getText().equals(getString(R.string.disSelectedAll))) {
                    for (History_FileInfo info : fileInfos) {
                        info.selected = false;
                    }
                    fileListAdapter.notifyDataSetChanged();
                    checkSelected();
                    textView.setText(getString(R.string.selectedAll));
                }
            }
        });

        cancelAction = (TextView) findViewById(R.id.recv_other_cancel);
        cancelAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Cancel clears every selection flag so the next edit session starts with nothing
                // picked and a blank count.
                editMode = false;
                recv_other_tool.setVisibility(View.GONE);
                recv_other_delete_bar.setVisibility(View.GONE);

                for (History_FileInfo info : fileInfos) {
                    info.selected = false;
                }
                checkSelected();
                fileListAdapter.notifyDataSetChanged();
                cleanAction.setText(getString(R.string.clean));
            }
        });

        // The clean action stays hidden until initView knows whether the list has any entries.
        cleanAction = (TextView) findViewById(R.id.recv_other_clean);
        cleanAction.setVisibility(View.GONE);
    }

    /**
     * This Handler is created with the activity on the main thread, so handleMessage and initView
     * run on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case MSG_INIT_LIST_VIEW:
                initView();
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onDestroy() {
        // Drops a pending MSG_INIT_LIST_VIEW so initView does not run after the activity is torn
        // down.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Runs on the worker thread and queries entries with file type "OTHER" and direction "recv".
     */
    private void initData() {
        fileInfos = DataCenter.getInstance().getDbOperator().getFileInfosByFileType("OTHER", "recv");
    }

    private void initView() {
        fileListAdapter = new FileListAdapter(this);
        listview_files.setAdapter(fileListAdapter);

        ll_bar_loading.setVisibility(View.GONE);
        // An empty result shows the empty-state view in place of the list.
        if (fileInfos.size() <= 0) {
            nodata.setVisibility(View.VISIBLE);
        }

        if (fileInfos != null && fileInfos.size() > 0) {
            cleanAction.setVisibility(View.VISIBLE);
        } else {
            cleanAction.setVisibility(View.GONE);
        }
        // Entering edit mode shows the toolbar and delete bar, rebinds the rows so their
        // checkboxes appear, and blanks the count.
        cleanAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                recv_other_tool.setVisibility(View.VISIBLE);
                editMode = true;
                fileListAdapter.notifyDataSetChanged();
                recv_other_tool.setVisibility(View.VISIBLE);
                recv_other_delete_bar.setVisibility(View.VISIBLE);
                cleanNumAction.setText("");
            }
        });
    }

    /**
     * Counts the selected entries, stores the count as the delete button's tag, and shows it, or a
     * blank for zero. The label reads deselect-all only when every entry is selected. Example: 5
     * of 5 gives "5" and deselect-all, 4 of 5 gives "4" and select-all, 0 gives a blank and
     * select-all.
     */
    private void checkSelected() {
        int delCount = 0;
        for (History_FileInfo fileInfo : fileInfos) {
            if (fileInfo.selected) {
                delCount++;
            }
        }
        if (delCount > 0) {
            recv_other_deletebutton.setTag(delCount);
            cleanNumAction.setText(delCount + "");
        } else {
            recv_other_deletebutton.setTag(0);
            cleanNumAction.setText("");
        }
        if (delCount > 0 && delCount == fileInfos.size()) {
            recv_other_selectAction.setText(getString(R.string.disSelectedAll));
        } else {
            recv_other_selectAction.setText(getString(R.string.selectedAll));
        }
    }

    /**
     * Reads the outer fileInfos directly, so removals and flag changes show after
     * notifyDataSetChanged.
     */
    public class FileListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        private Context mContext;

        public FileListAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return fileInfos != null ? fileInfos.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (fileInfos != null) ? fileInfos.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.recv_other_item, null);
                viewHolder.imgIcon = (ImageView) convertView.findViewById(R.id.recv_other_icon);
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.recv_other_name);
                viewHolder.tvContent = (TextView) convertView.findViewById(R.id.recv_other_size);
                viewHolder.mainView = (RelativeLayout) convertView.findViewById(R.id.rl_main_view);
                viewHolder.checkbox = (ImageView) convertView.findViewById(R.id.recv_other_check);
                viewHolder.delText = (TextView) convertView.findViewById(R.id.recv_del);
                // The listener is attached once per inflated view and reads the row position from
                // the checkbox tag, which is reset on each bind, so a recycled view acts on its
                // current entry.
                viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Flips the checkbox's own selected state, copies it into the model entry,
                        // and then refreshes the count and label.
                        view.setSelected(!view.isSelected());
                        int pos = (Integer) view.getTag();
                        History_FileInfo appInfo = fileInfos.get(pos);
                        appInfo.selected = view.isSelected();
                        checkSelected();
                    }
                });
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                // On reuse the deleted marker is cleared, because it is only ever turned on below;
                // without this a recycled row could keep another entry's marker.
                viewHolder.delText.setVisibility(View.GONE);
            }

            viewHolder.checkbox.setTag(position);
            History_FileInfo fileData = fileInfos.get(position);
            if (editMode) {
                viewHolder.checkbox.setVisibility(View.VISIBLE);
                // The checkbox state is restored from the model, since a recycled view may hold
                // another row's state.
                viewHolder.checkbox.setSelected(fileData.selected);
            } else {
                viewHolder.checkbox.setVisibility(View.GONE);
            }

            int resID = FileType.getInstance().getDefalutFileDrawableId(
                    getApplicationContext(), false, fileData.savePath);
            // -1 means no icon is known for this file type
            if (resID == -1) {
                resID = R.drawable.coolcloud_file_list_other;
            }
            // The path goes on the row's tag so the shared click listener opens the file of the
            // row being tapped.
            viewHolder.mainView.setTag(fileData.savePath);
            viewHolder.mainView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    String filePath = (String) view.getTag();
                    // An empty path is ignored, and a path whose file no longer exists shows a
                    // toast in place of opening it.
                    if (!TextUtils.isEmpty(filePath)) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            openFile(mContext, file);
                        } else {
                            Toast.makeText(mContext, getString(R.string.fileNotExist), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            viewHolder.imgIcon.setImageResource(resID);
            viewHolder.tvTitle.setText(fileData.fileName);

            String fileSize = Utils.sizeToString(fileData.fileSize);
            viewHolder.tvContent.setText(fileSize);

            // Entries flagged isDel show the deleted marker.
            if (fileData.isDel) {
                viewHolder.delText.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

    }

    public static class ViewHolder {
        public ImageView imgIcon;
        public TextView tvTitle;
        public TextView tvContent;
        public ImageView checkbox;
        public TextView delText;
        public RelativeLayout mainView;
    }

    /**
     * Takes the file's extension, prefixes a dot, and looks up a MIME type. An empty extension or
     * an unknown type shows the not-supported toast. Example: "notes.abc" becomes ".abc" for the
     * lookup. Any exception while building or starting the view intent shows the open-error toast.
     */
    public static void openFile(Context context, File file) {
        String suffix = FileUtils.getExtension(file);
        if (TextUtils.isEmpty(suffix)) {
            Toast.makeText(context, context.getString(R.string.thisFileNotSupport), Toast.LENGTH_SHORT).show();
        } else {
            suffix = "." + suffix;
            try {
                Intent intent = new Intent();
                // The method accepts any Context, and starting an activity from a non-Activity
                // context requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                String type = FileType.getInstance().getMimeTypeWithSuffix(suffix);
                if (TextUtils.isEmpty(type)) {
                    Toast.makeText(context, context.getString(R.string.thisFileNotSupport), Toast.LENGTH_SHORT).show();
                } else {
                    intent.setDataAndType(Uri.fromFile(file), type);
                    context.startActivity(intent);
                }

            } catch (Exception e) {
                Toast.makeText(context, context.getString(R.string.thisFileOpenErr), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
