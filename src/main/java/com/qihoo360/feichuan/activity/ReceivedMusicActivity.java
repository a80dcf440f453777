/*
 * Shows the received music files recorded in the transfer history, lets the user play one with an
 * external player, and lets them select several to delete from disk and from the database.
 * onCreate wires the views, asks the system media scanner to index the files in the receive
 * folder, then calls initList, which loads the records into the shared fileInfos list. The adapter
 * reads that list on every call, and the editMode flag decides whether each row shows a play
 * button or a checkbox. Selection is stored on each record's selected field, and checkSelected
 * recounts it to update the counter and the select-all label.
 */
package com.qihoo360.feichuan.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import com.qihoo360.feichuan.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each click handler and the inner adapter read and change the same fileInfos list and editMode
 * flag, so row rendering and the toolbar state depend on those two fields alone.
 */
public class ReceivedMusicActivity extends BaseActivity {

    private ListView recvAppListView;
    private RecvMusicListAdapter adapter;
    final Handler handler = new Handler();
    private RelativeLayout backButton = null;
    private LinearLayout nodata;
    private RelativeLayout recv_music_tool;
    private RelativeLayout recv_music_delete_bar;
    private TextView cleanNumAction;
    private TextView recv_music_selectAction;
    private Button recv_music_deletebutton;
    /**
     * When true, rows show checkboxes instead of play buttons; it is cleared again by both cancel
     * and delete.
     */
    private boolean editMode = false;
    private TextView cleanAction;
    private TextView cancelAction;

    /**
     * Replaced wholesale by initList after the adapter is attached; this works because the adapter
     * reads the field on each call rather than keeping its own reference.
     */
    private List<History_FileInfo> fileInfos = new ArrayList<History_FileInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_received_music);
        setStatusBarTransparent();
        setDarkStatusIcon(true);
        recvAppListView = (ListView) findViewById(R.id.recv_music_list);
        adapter = new RecvMusicListAdapter(this);
        recvAppListView.setAdapter(adapter);

        backButton = (RelativeLayout) findViewById(R.id.menu_back);

        TextView menu_title = (TextView) findViewById(R.id.menu_title);
        menu_title.setText(getString(R.string.music));

        nodata = (LinearLayout) findViewById(R.id.nodata);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // listFiles returns null when the folder is missing or unreadable, hence the null check;
        // only regular files are scanned, so subfolders are skipped.
        File[] tracks = new File(Environment.getExternalStorageDirectory(), "Feichuan/Music").listFiles();
        if (tracks != null) {
            for (File track : tracks) {
                if (track.isFile()) {
                    scanFile(this, track);
                }
            }
        }

        recv_music_delete_bar = (RelativeLayout) findViewById(R.id.recv_music_delete_bar);
        recv_music_deletebutton = (Button) findViewById(R.id.recv_music_deletebutton);
        recv_music_deletebutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Records are collected first and removed afterwards because removing from
                // fileInfos while iterating it would break the for-each loop.
                List<String> rmFileMd5s = new ArrayList<String>();
                List<History_FileInfo> rmInfos = new ArrayList<History_FileInfo>();
                for (History_FileInfo info : fileInfos) {
                    if (info.selected) {
                        File file = new File(info.savePath);
                        if (file.exists()) {
                            file.delete();
                        }
                        // A record is dropped even when its file is already gone from disk, so
                        // stale entries can still be cleared.
                        rmFileMd5s.add(info.md5);
                        rmInfos.add(info);
                    }
                }
                if (rmFileMd5s.size() > 0) {
                    fileInfos.removeAll(rmInfos);
                    // Deletes the database rows by md5, then reloads the in-memory history so
                    // other screens stop showing the removed items.
                    DataCenter.getInstance().getDbOperator().deleteFileByMd5s(rmFileMd5s);
                    DataCenter.getInstance().refreshAllHistoryItemFromDB();
                    // Emptying the list hides the clean action and shows the empty-state view;
                    // otherwise it stays as it was.
                    if (fileInfos.isEmpty()) {
                        nodata.setVisibility(View.VISIBLE);
                        cleanAction.setVisibility(View.GONE);
                    }
                }
                // Runs even when nothing was selected, so pressing delete with no selection simply
                // leaves edit mode.
                editMode = false;
                cleanAction.setText(getString(R.string.clean));
                recv_music_delete_bar.setVisibility(View.GONE);
                recv_music_tool.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
        });
        recv_music_tool = (RelativeLayout) findViewById(R.id.recv_music_tool);
        cleanAction = (TextView) findViewById(R.id.recv_music_clean);
        cleanNumAction = (TextView) findViewById(R.id.recv_music_cleannum);
        recv_music_selectAction = (TextView) findViewById(R.id.recv_music_select);
        recv_music_selectAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TextView textView = (TextView) v;
                // The label's current text decides the action: select all when it reads
                // selectedAll, clear all when it reads disSelectedAll, and nothing for any other
                // text.
                if (textView.getText().equals(getString(R.string.selectedAll))) {
                    for (History_FileInfo info : fileInfos) {
                        info.selected = true;
                    }
                    adapter.notifyDataSetChanged();
                    // checkSelected also resets the label, so the explicit setText below sets the
                    // same value it would have chosen.
                    checkSelected();
                    textView.setText(getString(R.string.disSelectedAll));
                } else if (textView.getText().equals(getString(R.string.disSelectedAll))) {
                    for (History_FileInfo info : fileInfos) {
                        info.selected = false;
                    }
                    adapter.notifyDataSetChanged();
                    checkSelected();
                    textView.setText(getString(R.string.selectedAll));
                }
            }
        });
        cancelAction = (TextView) findViewById(R.id.recv_music_cancel);
        cancelAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears every selection so that a later edit session starts with no rows checked.
                editMode = false;
                recv_music_tool.setVisibility(View.GONE);
                recv_music_delete_bar.setVisibility(View.GONE);
                for (History_FileInfo info : fileInfos) {
                    info.selected = false;
                }
                checkSelected();
                adapter.notifyDataSetChanged();
                cleanAction.setText(getString(R.string.clean));
            }
        });
        // Hidden at first; initList shows it again only when there are records.
        cleanAction.setVisibility(View.GONE);
        initList();

    }

    private void initList() {
        // Loads only records whose type is MUSIC and whose direction is recv.
        fileInfos = DataCenter.getInstance().getDbOperator().getFileInfosByFileType("MUSIC", "recv");

        if (fileInfos.size() <= 0) {
            nodata.setVisibility(View.VISIBLE);
        }

        if (fileInfos != null && fileInfos.size() > 0) {
            cleanAction.setVisibility(View.VISIBLE);
        } else {
            cleanAction.setVisibility(View.GONE);
        }
        // Entering edit mode shows the toolbar and delete bar and redraws rows with checkboxes,
        // and it clears the counter text without touching existing selections.
        cleanAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                recv_music_tool.setVisibility(View.VISIBLE);
                editMode = true;
                adapter.notifyDataSetChanged();
                recv_music_tool.setVisibility(View.VISIBLE);
                recv_music_delete_bar.setVisibility(View.VISIBLE);
                cleanNumAction.setText("");

            }
        });
    }

    /**
     * Counts selected records, stores the count as the delete button's tag, and shows it in the
     * counter, leaving it blank at zero. For example, with 3 records of which 3 are selected the
     * label becomes disSelectedAll, with 2 of 3 it becomes selectedAll, and with an empty list it
     * stays selectedAll because the count must be above zero.
     */
    private void checkSelected() {
        int delCount = 0;
        for (History_FileInfo fileInfo : fileInfos) {
            if (fileInfo.selected) {
                delCount++;
            }
        }
        if (delCount > 0) {
            recv_music_deletebutton.setTag(delCount);
            cleanNumAction.setText(delCount + "");
        } else {
            recv_music_deletebutton.setTag(0);
            cleanNumAction.setText("");
        }

        if (delCount > 0 && delCount == fileInfos.size()) {
            recv_music_selectAction.setText(getString(R.string.disSelectedAll));
        } else {
            recv_music_selectAction.setText(getString(R.string.selectedAll));
        }
    }

    /**
     * 扫描有响应的文件
     *
     * @param context  上下文
     * @param filePath 文件路径
     */
    public void scanFile(Context context, File filePath) {
        // The broadcast asks the media scanner to index one file so that it shows up in the system
        // media library and in other apps.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(filePath));
        context.sendBroadcast(scanIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void play(String path) {
        Intent intent = new Intent();
        // The new-task flag starts the player in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        File file = new File(path);
        intent.setDataAndType(Uri.fromFile(file), "audio/*");
        startActivity(intent);
    }

    /**
     * Adapter over the activity's fileInfos; each row is bound from the record at its position and
     * from the current editMode.
     */
    public class RecvMusicListAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;

        public RecvMusicListAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list is shown as empty instead of failing.
            return fileInfos == null ? 0 : fileInfos.size();
        }

        @Override
        public History_FileInfo getItem(int position) {
            // Out-of-range or null lookups return null rather than throwing.
            if (fileInfos == null || position < 0 || position >= fileInfos.size()) {
                return null;
            }
            return fileInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so an id changes whenever earlier records are deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row and attaches its click listeners only when no recycled view is given;
            // recycled rows reuse the holder stored in the view's tag.
            RecvMusicHolder holder = null;
            if (convertView == null) {
                holder = new RecvMusicHolder();
                convertView = mInflater.inflate(R.layout.recv_music_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.recv_music_icon);
                holder.name = (TextView) convertView.findViewById(R.id.recv_music_name);
                holder.size = (TextView) convertView.findViewById(R.id.recv_music_size);
                holder.action = (Button) convertView.findViewById(R.id.recv_music_action);
                holder.checkbox = (ImageView) convertView.findViewById(R.id.recv_music_check);
                // The listener is created once per inflated row, so it reads the current position
                // from the button's tag instead of capturing one.
                holder.action.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The tag is refreshed on every bind, so after recycling it points at the
                        // record now shown in this row.
                        int pos = (Integer) v.getTag();
                        History_FileInfo info = fileInfos.get(pos);
                        if (info.isDel) {
                            Toast.makeText(getApplicationContext(), getString(R.string.open_file_is_del), Toast.LENGTH_SHORT).show();
                        } else {
                            play(info.savePath);
                        }
                    }
                });
                holder.checkbox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The view's selected state is toggled first and then copied to the
                        // record, so the record follows what the user sees.
                        v.setSelected(!v.isSelected());
                        int pos = (Integer) v.getTag();
                        History_FileInfo appInfo = fileInfos.get(pos);
                        appInfo.selected = v.isSelected();
                        checkSelected();
                    }
                });
                holder.delText = (TextView) convertView.findViewById(R.id.recv_del);
                convertView.setTag(holder);
            } else {
                holder = (RecvMusicHolder) convertView.getTag();
                // Recycled rows may still show the deleted marker from an earlier record, so it is
                // hidden here and shown again below only if needed.
                holder.delText.setVisibility(View.GONE);
            }
            // Both clickable views carry the row position for their shared listeners.
            holder.checkbox.setTag(position);
            holder.action.setTag(position);
            History_FileInfo fileInfo = fileInfos.get(position);
            // The checkbox state is set from the record only in edit mode; outside it the checkbox
            // is hidden.
            if (editMode) {
                holder.checkbox.setVisibility(View.VISIBLE);
                holder.checkbox.setSelected(fileInfo.selected);
                holder.action.setVisibility(View.GONE);
            } else {
                holder.checkbox.setVisibility(View.GONE);
                holder.action.setVisibility(View.VISIBLE);
            }
            holder.icon.setImageResource(R.drawable.other_file_icon_music);
            holder.name.setText(fileInfo.fileName);
            holder.size.setText(Utils.sizeToString(fileInfo.fileSize));
            holder.action.setText(getString(R.string.play));
            // Records flagged as deleted show the marker text, and tapping play on them shows a
            // toast instead of opening the file.
            if (fileInfo.isDel) {
                holder.delText.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Holds the looked-up child views of one row so that recycled rows skip repeated findViewById
     * calls.
     */
    public static class RecvMusicHolder {
        public ImageView icon;
        public TextView name;
        public TextView size;
        public Button action;
        public TextView delText;
        public ImageView checkbox;
    }
}
