/*
 * Shows the transfer history as one list in which group header rows and file rows are interleaved,
 * and keeps the visible rows in step with live transfer, thumbnail and app install events.
 * initData loads data on a worker thread, then a handler message runs initList to attach the
 * adapter and register the progress callback and app-state listener. getView draws each row from
 * history_items, while the callback methods find a row by MD5 and repaint only that row through
 * the adapter's update methods. Edit mode, driven by the clear button's label, lets rows be
 * ticked, and delItems writes the deletions and reloads. Row buttons go through doButtonAction,
 * which opens, installs, plays or resumes a file depending on the button's label.
 */
package com.qihoo360.feichuan.activity.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qihoo360.feichuan.FastTransferApplication;
import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.activity.ReceivedAlbumImageActivity;
import com.qihoo360.feichuan.activity.ReceivedOtherActivity;
import com.qihoo360.feichuan.activity.view.BasePhotoPreviewActivity;
import com.qihoo360.feichuan.broadcast.AppStateBroadcastReceive;
import com.qihoo360.feichuan.business.media.AppAccessor;
import com.qihoo360.feichuan.business.media.model.AlbumInfo;
import com.qihoo360.feichuan.business.media.model.AppInfo;
import com.qihoo360.feichuan.datatransfer.DataTransferCenter;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.engine.UserCenter;
import com.qihoo360.feichuan.model.History_FileInfo;
import com.qihoo360.feichuan.model.History_GroupInfo;
import com.qihoo360.feichuan.model.History_Item;
import com.qihoo360.feichuan.model.User;
import com.qihoo360.feichuan.model.UserTotalProgress;
import com.qihoo360.feichuan.util.ImageUtils;
import com.qihoo360.feichuan.util.Md5Util;
import com.qihoo360.feichuan.util.Utils;
import com.qihoo360.filebrowser.netdisk.utils.FileType;
import com.qihoo360.qikulog.Log;
import com.qihoo360.xysdk.vendor.socket.util.CharsetUtil;
import com.dalrira.android.app.QKAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecvedHistroyFragment extends Fragment implements DataTransferCenter.SendOrRecvFileProgressCallback {
    private static String TAG = RecvedHistroyFragment.class.getSimpleName();
    /**
     * Message codes for mHandler: MSG_INIT_LIST builds the adapter once loading has finished, and
     * MSG_REFRESH_LIST reloads the rows after a download is added.
     */
    private static final int MSG_INIT_LIST = 2001;
    private static final int MSG_REFRESH_LIST = 2002;
    /**
     * Rows in display order, so an index in this list is the adapter position. initData and
     * updateList rebind it to the list returned by DataCenter.getHistoryItems, so selection and
     * state changes made here are made on the items that list holds.
     */
    private List<History_Item> history_items = new ArrayList<History_Item>();
    /**
     * Users read from the database in initData; getView matches header rows against them to show a
     * name and an icon.
     */
    private List<User> currentUsers = new ArrayList<User>();
    private DownFileListAdapter downFileListAdapter;
    private ListView downFileListView;
    private LinearLayout history_ll_bar_loading;
    private Button clearHistory;
    private RelativeLayout deleteBar;
    private Button deleteButton;
    private Button cannelDeleteButton;
    /**
     * True while the multi-select delete bar is open; getView then shows check marks in place of
     * action and done markers.
     */
    private boolean editMode = false;
    /**
     * Set at the end of initList and cleared in onDestroyView; updateListView redraws only while
     * it is true.
     */
    private boolean isEndLoad = false;
    private RelativeLayout history_title;
    private LinearLayout history_nodata;
    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * creates the fragment; this is how the worker thread started in onCreateView hands control
     * back for initList.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only these two codes are handled; any other message falls through to the base
            // handler.
            switch (msg.what) {
                case MSG_INIT_LIST:
                    initList();
                    break;
                case MSG_REFRESH_LIST:
                    refreshList();
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Widget references for one inflated row, stored as the row view's tag, so recycled views and
     * the adapter's update methods reach the widgets without findViewById. One holder serves both
     * header and file rows, because both come from the same inflated layout.
     */
    public static class DownFileHolder {
        public TextView name;
        public ImageView img;

        public TextView status;

        public TextView speed;

        public ProgressBar progressBar;

        public Button action_btn;

        public ImageView imgbg;

        public TextView task_count_progress;

        public ImageView group_check;
        public ImageView item_check;

        public RelativeLayout itemLayout;
        public RelativeLayout itemTitleLayout;

        public ImageView titleUserIcon;
        public TextView titleSendType;
        public TextView titleUserName;
        public TextView titleTime;
        public ImageView send_done;
        public TextView delText;

    }

    /**
     * Draws history_items and repaints single visible rows on demand; it reads the fragment's
     * fields directly and keeps no data of its own.
     */
    public class DownFileListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public DownFileListAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Rebinds history_items to DataCenter's current list and sets the placeholder views. The
         * title shows only when no users are connected and there is history; the no-data view
         * shows only for an empty list; the loading bar is hidden either way. Callers follow this
         * with notifyDataSetChanged.
         */
        private void updateList () {
            history_items = DataCenter.getInstance().getHistoryItems();
            if (UserCenter.getInstance().userList.size() <= 0 &&  history_items.size() > 0) {
                history_title.setVisibility(View.VISIBLE);
            } else {
                history_title.setVisibility(View.GONE);
            }

            if (history_items.size() > 0) {
                history_ll_bar_loading.setVisibility(View.GONE);
                history_nodata.setVisibility(View.GONE);
            } else {
                history_ll_bar_loading.setVisibility(View.GONE);
                history_nodata.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView draws no rows.
            return history_items == null ? 0 : history_items.size();
        }

        @Override
        public History_Item getItem(int position) {
            // Returns null instead of throwing for a null list or a position outside 0..size-1;
            // updateSingleList checks for that null.
            return history_items == null || position < 0 || position >= history_items.size() ? null
                    : history_items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        /**
         * Repaints one row's progress in place instead of redrawing the whole list. The row is
         * touched only when position lies between the first and last visible positions: with
         * 10..15 visible, position 12 maps to child index 2, while position 20 is skipped and
         * drawn later by getView. Any exception, such as a missing tag, is logged and dropped.
         */
        public void updateItem(int position, long currentSize, long totalSize, int progress, long speed,
                History_Item item) {
            try {
                int visibleFirstPosition = downFileListView.getFirstVisiblePosition();
                int visibleLastPosition = downFileListView.getLastVisiblePosition();
                if (position - visibleFirstPosition >= 0 && position - visibleLastPosition <= 0) {
                    View view = downFileListView.getChildAt(position - visibleFirstPosition);
                    DownFileHolder holder = (DownFileHolder) view.getTag();
                    holder.action_btn.setBackgroundResource(R.drawable.fc_hollow_button);
                    // Below 100 the row shows the bar, the downloaded/total text and the speed,
                    // and hides the action button.
                    if (progress < 100) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.speed.setText(getString(R.string.transfering));
                        holder.action_btn.setVisibility(View.GONE);
                        holder.progressBar.setProgress(progress);
                        holder.status.setText(Utils.sizeToString(currentSize) + "/" + Utils.sizeToString(totalSize));
                        holder.speed.setVisibility(View.VISIBLE);
                        holder.speed.setText(Utils.sizeToString(speed) + "/s");
                    } else {
                        holder.progressBar.setProgress(100);
                        holder.status.setText(Utils.sizeToString(currentSize) + "/" + Utils.sizeToString(totalSize));
                        holder.action_btn.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.speed.setVisibility(View.GONE);
                        item.fileInfo.isDel = false;

                        // Received files get an action label chosen by file type; sent files get
                        // the done mark and no button. APP rows here scan pkgList and check only
                        // item.state, not the broadcast state kept in fileInfo.state.
                        if (item.fileInfo.type.equals("recv")) {
                            if (item.fileInfo.fileType.equals("APP")) {
                                if (pkgList != null && pkgList.size() > 0) {
                                    for (PackageInfo pkgInfo : pkgList) {
                                        if (TextUtils.equals(item.fileInfo.fileName, pkgInfo.packageName)) {
                                            item.state = APP_STATE_INSTALLED;
                                        }
                                    }
                                }
                                if (item.state == APP_STATE_INSTALLED) {
                                    holder.action_btn.setText(getString(R.string.open));
                                } else {
                                    holder.action_btn.setText(getString(R.string.install));
                                }
                            } else if (item.fileInfo.fileType.equals("IMAGE")) {
                                holder.action_btn.setText(getString(R.string.view));
                            } else if (item.fileInfo.fileType.equals("VIDEO")) {
                                holder.action_btn.setText(getString(R.string.play));
                            } else if (item.fileInfo.fileType.equals("ALBUM")
                                    || item.fileInfo.fileType.equals("DIR_ALBUM")) {
                                holder.action_btn.setText(getString(R.string.open));
                            } else if (item.fileInfo.fileType.equals("MUSIC")) {
                                holder.action_btn.setText(getString(R.string.play));
                            } else if (item.fileInfo.fileType.equals("OTHER")) {
                                holder.action_btn.setText(getString(R.string.view));
                            }
                            holder.action_btn.setTextColor(getResources().getColor(R.color.text_green));
                            holder.send_done.setVisibility(View.GONE);

                        } else {
                            holder.action_btn.setVisibility(View.GONE);
                            holder.send_done.setImageResource(R.drawable.done);
                            holder.send_done.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are only logged, so a failed repaint leaves the row as it was until
                // getView redraws it.
                Log.e("UpdateItem", e.getLocalizedMessage());
            }
        }

        /**
         * 更新文件夹叠图的数量
         */
        public void updateCountItem(int position, History_Item item) {
            // Rewrites an album row's (done/total) text from the item's subDownCount and
            // subTotalCount, for example (3/10) when 3 of 10 sub-files are done; it uses the same
            // visible-range rule as updateItem.
            try {
                int visibleFirstPosition = downFileListView.getFirstVisiblePosition();
                int visibleLastPosition = downFileListView.getLastVisiblePosition();
                if (position - visibleFirstPosition >= 0 && position - visibleLastPosition <= 0) {
                    View view = downFileListView.getChildAt(position - visibleFirstPosition);
                    DownFileHolder holder = (DownFileHolder) view.getTag();
                    holder.task_count_progress.setText("(" + item.fileInfo.subDownCount + "/"
                            + item.fileInfo.subTotalCount + ")");
                }
            } catch (Exception e) {
                Log.e("updateCountItem", e.getLocalizedMessage());
            }
        }

        /**
         * 更新下载失败状态
         */
        public void updateDownLoadFaileItem(int position, History_Item item) {
            // Shows the outcome for a row whose fileInfo.state is already set. State 3 gets the
            // failure text and the continue button, whose gocontinue label is what doButtonAction
            // matches to resume; state 5 gets the error text and no button. Other states leave the
            // row unchanged. Received and sent rows differ in text, and sent rows also hide the
            // send_done mark.
            try {
                int visibleFirstPosition = downFileListView.getFirstVisiblePosition();
                int visibleLastPosition = downFileListView.getLastVisiblePosition();
                if (position - visibleFirstPosition >= 0 && position - visibleLastPosition <= 0) {
                    View view = downFileListView.getChildAt(position - visibleFirstPosition);
                    DownFileHolder holder = (DownFileHolder) view.getTag();
                    if (item.fileInfo.type.equals("recv")) {
                        if (item.fileInfo.state == 3) {
                            holder.speed.setText(getString(R.string.transferRecvFailed));
                            holder.action_btn.setVisibility(View.VISIBLE);
                            holder.action_btn.setBackgroundResource(R.drawable.fc_continue_down);
                            holder.action_btn.setTextColor(getResources().getColor(R.color.white_fe));
                            holder.action_btn.setText(getString(R.string.gocontinue));
                        } else if (item.fileInfo.state == 5) {
                            holder.speed.setText(getString(R.string.filenotfound));
                            holder.action_btn.setVisibility(View.GONE);
                        }
                    } else {
                        if (item.fileInfo.state == 3) {
                            holder.speed.setText(getString(R.string.transferSendFailed));
                            holder.action_btn.setVisibility(View.VISIBLE);
                            holder.send_done.setVisibility(View.GONE);
                            holder.action_btn.setTextColor(getResources().getColor(R.color.white_fe));
                            holder.action_btn.setBackgroundResource(R.drawable.fc_continue_down);
                            holder.action_btn.setText(getString(R.string.gocontinue));
                        } else if (item.fileInfo.state == 5) {
                            holder.speed.setText(getString(R.string.opposite_error));
                            holder.action_btn.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("updateCountItem", e.getLocalizedMessage());
            }
        }

        /**
         * 更新准备传输状态
         */
        public void updatePrepareItem(int position, History_Item item) {
            // Shows the row as waiting and hides its button, so the button cannot be pressed again
            // until a later update shows it.
            try {
                int visibleFirstPosition = downFileListView.getFirstVisiblePosition();
                int visibleLastPosition = downFileListView.getLastVisiblePosition();
                if (position - visibleFirstPosition >= 0 && position - visibleLastPosition <= 0) {
                    View view = downFileListView.getChildAt(position - visibleFirstPosition);
                    DownFileHolder holder = (DownFileHolder) view.getTag();
                    holder.speed.setText(getString(R.string.waittingTransfer));
                    holder.action_btn.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.e("updateCountItem", e.getLocalizedMessage());
            }
        }

        /**
         * 更新文件缩略图
         */
        public void updateFileThumbItem(int position, History_Item item) {
            try {
                int visibleFirstPosition = downFileListView.getFirstVisiblePosition();
                int visibleLastPosition = downFileListView.getLastVisiblePosition();
                if (position - visibleFirstPosition >= 0 && position - visibleLastPosition <= 0) {
                    View view = downFileListView.getChildAt(position - visibleFirstPosition);
                    DownFileHolder holder = (DownFileHolder) view.getTag();
                    ImageLoader.getInstance().displayImage("file://" + item.fileInfo.fileThumbUrl, holder.img);
                }
            } catch (Exception e) {
                Log.e("updateFileThumbItem", e.getLocalizedMessage());
            }
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final DownFileHolder holder;
            // A recycled view already carries its holder; otherwise the layout is inflated and
            // every widget is cached in a new holder that is stored as the tag.
            if (convertView == null) {
                holder = new DownFileHolder();
                convertView = mInflater.inflate(R.layout.item_tasks_manager, null);
                holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.task_item_layout);

                holder.itemTitleLayout = (RelativeLayout) convertView.findViewById(R.id.task_title_layout);
                holder.titleUserIcon = (ImageView) convertView.findViewById(R.id.task_title_user_icon);
                holder.titleSendType = (TextView) convertView.findViewById(R.id.task_title_user_sendtype);
                holder.titleUserName = (TextView) convertView.findViewById(R.id.task_title_user_name);
                holder.titleTime = (TextView) convertView.findViewById(R.id.task_title_user_time);

                holder.img = (ImageView) convertView.findViewById(R.id.task_img);
                holder.name = (TextView) convertView.findViewById(R.id.task_name);
                holder.status = (TextView) convertView.findViewById(R.id.task_status);
                holder.speed = (TextView) convertView.findViewById(R.id.task_speed);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.task_pb);

                holder.action_btn = (Button) convertView.findViewById(R.id.task_action_btn);

                holder.imgbg = (ImageView) convertView.findViewById(R.id.task_imgbg);
                holder.task_count_progress = (TextView) convertView.findViewById(R.id.task_count_progress);

                holder.group_check = (ImageView) convertView.findViewById(R.id.task_group_item_check);
                holder.item_check = (ImageView) convertView.findViewById(R.id.task_item_check);
                holder.send_done = (ImageView) convertView.findViewById(R.id.send_done);
                holder.delText = (TextView) convertView.findViewById(R.id.recv_del);
                convertView.setTag(holder);
            } else {
                holder = (DownFileHolder) convertView.getTag();
                // The delete-marker text is hidden on every bind, so a recycled view never shows a
                // marker left from an earlier row.
                holder.delText.setVisibility(View.GONE);
                // 清除复用视图上的旧图片
                holder.img.setImageBitmap(null);
                ImageLoader.getInstance().displayImage(null, holder.img);
            }
            // The button's tag carries this row's position for the click listener to read; it is
            // rewritten on each bind because views are recycled.
            holder.action_btn.setTag(position);
            final History_Item item = history_items.get(position);

            holder.action_btn.setBackgroundResource(R.drawable.fc_hollow_button);
            // dataType 0 rows are group headers: they show direction, peer and time and return
            // early, so none of the file-row logic below runs for them.
            if (item.dataType == 0) {
                holder.itemTitleLayout.setVisibility(View.VISIBLE);
                holder.itemLayout.setVisibility(View.GONE);
                // The user id is matched against currentUsers loaded in initData. Without a match,
                // the title name is cleared and the icon falls back to head 0.
                String userId = "";
                // Sent groups use the receiving user's id and received groups the sender's; any
                // other type leaves userId empty, so no user matches.
                if (item.groupInfo.type.equals("send")) {
                    holder.titleSendType.setTextColor(Color.parseColor("#5da4ec"));
                    holder.titleSendType.setText(getString(R.string.sendTo));
                    userId = item.groupInfo.toUserId;
                } else if (item.groupInfo.type.equals("recv")) {
                    holder.titleSendType.setTextColor(Color.parseColor("#f7b016"));
                    holder.titleSendType.setText(getString(R.string.recvFrom));
                    userId = item.groupInfo.fromUserId;
                }
                holder.titleUserName.setText("");
                ImageLoader.getInstance().displayImage(null, holder.titleUserIcon);
                // Name and icon are reset before the lookup, so a recycled header never keeps the
                // previous peer when no user matches.
                holder.titleUserIcon.setImageResource(R.drawable.qihoo_fc_head_0);
                // Only the first matching user is used. Codes d0 to d7 pick the built-in heads, c1
                // with a non-empty path loads the custom image file, and any other code keeps head
                // 0.
                for (final User user : currentUsers) {
                    if (user.userId.equals(userId)) {
                        holder.titleUserName.setText(user.displayName);
                        holder.titleUserIcon.setImageResource(R.drawable.qihoo_fc_head_0);
                        if (user.userIcon.equals("d0")) {
                            holder.titleUserIcon.setImageResource(R.drawable.qihoo_fc_head_0);
                        } else if (user.userIcon.equals("d1")) {
                            holder.titleUserIcon.setImageResource(R.drawable.qihoo_fc_head_1);
                        } else if (user.userIcon.equals("d2")) {
                            holder.titleUserIcon.setImageResource(R.drawable.qihoo_fc_head_2);
                        } else if (user.userIcon.equals("d3")) {
                            holder.titleUserIcon.setImageResource(R.drawable.qihoo_fc_head_3);
                        } else if (user.userIcon.equals("d4")) {
                            holder.titleUserIcon.setImageResource(R.drawable.qihoo_fc_head_4);
                        } else if (user.userIcon.equals("d5")) {
                            holder.titleUserIcon.setImageResource(R.drawable.qihoo_fc_head_5);
                        } else if (user.userIcon.equals("d6")) {
                            holder.titleUserIcon.setImageResource(R.drawable.qihoo_fc_head_6);
                        } else if (user.userIcon.equals("d7")) {
                            holder.titleUserIcon.setImageResource(R.drawable.qihoo_fc_head_7);
                        } else if (user.userIcon.equals("c1") && !TextUtils.isEmpty(user.userIconPath)) {
                            // 设置自定义头像
                            ImageLoader.getInstance().displayImage("file://" + user.userIconPath, holder.titleUserIcon);
                        }
                        break;
                    }
                }
                holder.titleTime.setText(Utils.formatDate(item.groupInfo.time));
                // In edit mode the header's check mark mirrors item.selected; ticking it selects
                // or clears every file row of the group through updateGroupSelected.
                if (editMode) {
                    holder.action_btn.setVisibility(View.GONE);
                    holder.send_done.setVisibility(View.GONE);
                    holder.group_check.setVisibility(View.VISIBLE);
                    holder.group_check.setSelected(item.selected);
                } else {
                    holder.group_check.setVisibility(View.GONE);
                }
                // The listener is set again on every bind, so it always captures the item that
                // this recycled view now shows.
                holder.group_check.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        v.setSelected(!v.isSelected());
                        item.selected = v.isSelected();
                        updateGroupSelected(item);
                    }
                });
                return convertView;
            } else {
                // File rows reset the widgets that an earlier binding of this recycled view may
                // have left visible.
                holder.progressBar.setVisibility(View.GONE);
                holder.delText.setVisibility(View.GONE);
                holder.itemTitleLayout.setVisibility(View.GONE);
                holder.itemLayout.setVisibility(View.VISIBLE);
            }
            // 文件传输
            final History_FileInfo fileInfo = item.fileInfo;
            holder.status.setText(Utils.sizeToString(fileInfo.downloadSize) + "/"
                    + Utils.sizeToString(fileInfo.fileSize));
            // Album rows show the (done/total) sub-file count and the stacked background image;
            // other types hide both.
            if (fileInfo.fileType.equals("ALBUM") || fileInfo.fileType.equals("DIR_ALBUM")) {
                holder.task_count_progress.setVisibility(View.VISIBLE);
                holder.task_count_progress
                        .setText("(" + item.fileInfo.subDownCount + "/" + item.fileInfo.subTotalCount + ")");
                holder.imgbg.setVisibility(View.VISIBLE);
            } else {
                holder.task_count_progress.setVisibility(View.GONE);
                holder.imgbg.setVisibility(View.GONE);
            }

            // Ticking a file row recomputes its group header through updateGroupSelectedByItem.
            holder.item_check.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    v.setSelected(!v.isSelected());
                    item.selected = v.isSelected();
                    updateGroupSelectedByItem();
                }
            });

            // Progress is downloadSize*100/fileSize, computed in long before the cast; 512 of 2048
            // bytes gives 25. A fileSize of 0 skips the division and leaves progress at 0 with the
            // waiting text. At 100 or more the done mark replaces the bar and speed; below that,
            // the speed is shown only when state is 1.
            int progress = 0;
            holder.speed.setText(getString(R.string.waittingTransfer));
            if (fileInfo.fileSize > 0) {
                progress = (int) (fileInfo.downloadSize * 100 / fileInfo.fileSize);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(progress);
                holder.action_btn.setVisibility(View.GONE);
                holder.send_done.setVisibility(View.GONE);
                holder.speed.setVisibility(View.VISIBLE);
                if (progress >= 100) {
                    holder.send_done.setImageResource(R.drawable.done);
                    holder.send_done.setVisibility(View.VISIBLE);
                    holder.speed.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                } else {
                    if (fileInfo.state == 1) {
                        holder.speed.setText(Utils.sizeToString(fileInfo.speed) + "/s");
                    }
                }
            }
            // For sent rows, state 3 shows the failed mark, replaced by a continue button when the
            // receiving user is connected with a versionCode of at least 200008; that user's IP is
            // then saved in ownerIp for doButtonAction. State 5 shows the error text and the
            // failed mark. The thumbnail is then picked by file type.
            if (fileInfo.type.equals("send")) {
                if (fileInfo.state == 3) {
                    holder.speed.setText(getString(R.string.transferSendFailed));
                    holder.send_done.setVisibility(View.VISIBLE);
                    holder.send_done.setImageResource(R.drawable.failed);
                    for (final User userTemp : UserCenter.getInstance().userList) {
                        if (TextUtils.equals(userTemp.userId, fileInfo.toUserId)) {
                            if (Integer.parseInt(userTemp.versionCode) >= 200008) {
                                // 新版支持拉取，手动增加按钮
                                holder.action_btn.setVisibility(View.VISIBLE);
                                holder.send_done.setVisibility(View.GONE);
                                holder.action_btn.setBackgroundResource(R.drawable.fc_continue_down);
                                holder.action_btn.setTextColor(getResources().getColor(R.color.white_fe));
                                holder.action_btn.setText(getString(R.string.gocontinue));
                                fileInfo.ownerIp = userTemp.ipAddr;
                                break;
                            }
                        }
                    }
                } else if (item.fileInfo.state == 5) {
                    holder.speed.setText(getString(R.string.opposite_error));
                    holder.action_btn.setVisibility(View.GONE);
                    holder.send_done.setVisibility(View.VISIBLE);
                    holder.send_done.setImageResource(R.drawable.failed);
                }
                // APP类型，从本地获取到其应用图标。
                if (fileInfo.fileType.equals("APP")) {
                    String pkgName = fileInfo.fileName;
                    AppInfo info = AppAccessor.getAppInfo(getActivity(), pkgName);
                    if (info != null) {
                        ImageLoader.getInstance().displayImage("file://" + info.thumbnail_path, holder.img);
                    } else {
                        String path = fileInfo.sendPath;
                        int width = Utils.dip2px(FastTransferApplication.getInstance(), 120);
                        int height = Utils.dip2px(FastTransferApplication.getInstance(), 120);
                        String md5Path = Md5Util.md5(path + "_" + width + "X" + height);
                        String fpath = ImageUtils.getFileFromThumbPath(md5Path);
                        ImageLoader.getInstance().displayImage("file://" + fpath, holder.img);
                    }

                } else if (fileInfo.fileType.equals("IMAGE")) {
                    String localIconPath = fileInfo.filePath;
                    ImageLoader.getInstance().displayImage("file://" + localIconPath, holder.img);

                } else if (fileInfo.fileType.equals("VIDEO")) {
                    String localIconPath = fileInfo.filePath;
                    int width = Utils.dip2px(FastTransferApplication.getInstance(), 128);
                    int height = Utils.dip2px(FastTransferApplication.getInstance(), 104);
                    String md5Path = Md5Util.md5(localIconPath + "_" + width + "X" + height);
                    File rfile = ImageUtils.getFileFromThumb(md5Path);
                    if (rfile.exists()) {
                        ImageLoader.getInstance().displayImage("file://" + rfile.getAbsolutePath(), holder.img);
                    } else {
                        holder.img.setImageResource(R.drawable.fc_recv_vedio_icon);
                    }
                } else if (fileInfo.fileType.equals("MUSIC")) {
                    holder.img.setImageResource(R.drawable.other_file_icon_music);

                } else if (fileInfo.fileType.equals("ALBUM")) {
                    // Albums show the most recent image of each local album whose display name
                    // equals fileName. There is no break, so the last match wins, and with no
                    // match no image is set here.
                    for(AlbumInfo albumInfo : DataCenter.getInstance().sAlbumList){
                        if(albumInfo.disPlayName.equals(fileInfo.fileName) ){
                            holder.img.setImageResource(R.drawable.ic_picture_loading);
                            ImageLoader.getInstance().displayImage("file://" + albumInfo.recent, holder.img);
                        }
                    }

                } else if (item.fileInfo.fileType.equals("DIR_ALBUM")) {
                    holder.img.setImageResource(R.drawable.ic_picture_loading);
                    ImageLoader.getInstance().displayImage("file://" + item.fileInfo.fileThumbUrl, holder.img);

                } else if (fileInfo.fileType.equals("OTHER")) {
                    // OTHER files take a drawable from FileType based on sendPath, with the
                    // generic icon when it returns -1.
                    int resID = FileType.getInstance().getDefalutFileDrawableId(getActivity(), false, fileInfo.sendPath);
                    if (resID == -1)
                        resID = R.drawable.coolcloud_file_list_other;
                    holder.img.setImageResource(resID);
                }

            } else if (fileInfo.type.equals("recv")) {
                // For received rows the bar is shown again here, and is then replaced by the
                // action button when progress has reached 100.
                if (fileInfo.state == 3) {
                    holder.speed.setText(getString(R.string.transferRecvFailed));
                } else if (item.fileInfo.state == 5) {
                    holder.speed.setText(getString(R.string.opposite_error));
                    holder.action_btn.setVisibility(View.GONE);
                }
                holder.send_done.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                if (progress >= 100) {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.action_btn.setVisibility(View.VISIBLE);
                    holder.speed.setVisibility(View.GONE);
                    holder.action_btn.setBackgroundResource(R.drawable.fc_hollow_button);
                    // Nothing in this class sets item.state back from installed, so showing an app
                    // as removed depends on the fileInfo.state check below.
                    if (fileInfo.fileType.equals("APP")) {
                        if (pkgList != null && pkgList.size() > 0) {
                            for (PackageInfo pkgInfo : pkgList) {
                                if (TextUtils.equals(item.fileInfo.fileName, pkgInfo.packageName)) {
                                    item.state = APP_STATE_INSTALLED;
                                }
                            }
                        }
                        // An app counts as installed if either source says so, unless a removal
                        // broadcast came later. fileInfo.state is set by updateSingleList from
                        // install broadcasts, and item.state is set from the pkgList scan.
                        if (item.fileInfo.state != APP_STATE_REMOVED
                                && (item.fileInfo.state == APP_STATE_INSTALLED || item.state == APP_STATE_INSTALLED)) {
                            holder.action_btn.setText(getString(R.string.open));
                        } else {
                            holder.action_btn.setText(getString(R.string.install));
                        }
                    } else if (fileInfo.fileType.equals("IMAGE")) {
                        holder.action_btn.setText(getString(R.string.view));
                    } else if (fileInfo.fileType.equals("VIDEO")) {
                        holder.action_btn.setText(getString(R.string.play));
                    } else if (fileInfo.fileType.equals("MUSIC")) {
                        holder.action_btn.setText(getString(R.string.play));
                    } else if (fileInfo.fileType.equals("ALBUM")
                            || fileInfo.fileType.equals("DIR_ALBUM")) {
                        holder.action_btn.setText(getString(R.string.open));
                    } else if (item.fileInfo.fileType.equals("OTHER")) {
                        holder.action_btn.setText(getString(R.string.view));
                    }
                    holder.action_btn.setTextColor(getResources().getColor(R.color.text_green));

                } else {
                    // For unfinished received rows in state 3, the continue button appears only
                    // when the sender is connected with a versionCode of at least 200008, and that
                    // user's IP is stored in ownerIp. Other nonzero states keep what was set
                    // above.
                    if (fileInfo.state != 0) {
                        if (fileInfo.state == 3) {
                            for (final User userTemp : UserCenter.getInstance().userList) {
                                if (TextUtils.equals(userTemp.userId, fileInfo.fromUserId)) {
                                    if (Integer.parseInt(userTemp.versionCode) >= 200008) {
                                        // 新版支持拉取，手动增加按钮
                                        holder.action_btn.setVisibility(View.VISIBLE);
                                        holder.send_done.setVisibility(View.GONE);
                                        holder.action_btn.setBackgroundResource(R.drawable.fc_continue_down);
                                        holder.action_btn.setTextColor(getResources().getColor(R.color.white_fe));
                                        holder.action_btn.setText(getString(R.string.gocontinue));
                                        fileInfo.ownerIp = userTemp.ipAddr;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Received thumbnails: OTHER uses the type icon for savePath and MUSIC a fixed
                // icon. Other types use fileThumbUrl when it is set, or else a cache file derived
                // from the sender and today's date.
                if (fileInfo.fileType.equals("OTHER")) {
                    int resID = FileType.getInstance().getDefalutFileDrawableId(getActivity(), false, fileInfo.savePath);
                    if (resID == -1)
                        resID = R.drawable.coolcloud_file_list_other;
                    holder.img.setImageResource(resID);
                } else if (fileInfo.fileType.equals("MUSIC")) {
                    holder.img.setImageResource(R.drawable.other_file_icon_music);
                } else if (!TextUtils.isEmpty(fileInfo.fileThumbUrl)) {
                    File tfile = new File(fileInfo.fileThumbUrl);
                    // A thumbnail file that is missing or no longer than 10 bytes counts as
                    // absent. While any user is connected, the row is queued in DataCenter's
                    // thumbnail list and the thumbnail download starts, even when none of those
                    // users is the sender; ownerIp is recorded only for a matching sender with
                    // versionCode 200008 or above. onDownLoadThumbOK later fills the image. With
                    // no users, the load-failed picture shows.
                    if (!tfile.exists() || tfile.length() <= 10) {
                        if (UserCenter.getInstance().userList.size() > 0) {
                            for (final User user : UserCenter.getInstance().userList) {
                                if (TextUtils.equals(user.userId, fileInfo.fromUserId)) {
                                    if (Integer.parseInt(user.versionCode) >= 200008) {
                                        fileInfo.ownerIp = user.ipAddr;
                                        break;
                                    }
                                }
                            }
                            DataCenter.getInstance().addFileThumbToRecvList(fileInfo);
                            DataTransferCenter.getInstance().startDownLoadThumb();
                        } else {
                            holder.img.setImageResource(R.drawable.ic_picture_loadfailed);
                        }
                    } else {
                        ImageLoader.getInstance().displayImage("file://" + fileInfo.fileThumbUrl, holder.img);
                    }
                } else {
                    // With no thumbnail URL, the cache name is md5 of fromUserId, today's
                    // yyyy-MM-dd date and filePath joined by underscores, so the name changes from
                    // day to day and a file cached under an earlier date is not found.
                    Date nowTime = new Date(System.currentTimeMillis());
                    SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd");
                    String retStrFormatNowDate = sdFormatter.format(nowTime);
                    String fpath = ImageUtils.getFileFromThumbPath(Md5Util.md5(fileInfo.fromUserId + "_"
                            + retStrFormatNowDate + "_" + fileInfo.filePath));
                    File file = new File(fpath);
                    if (!file.exists()) {
                        if (UserCenter.getInstance().userList.size() > 0) {
                            for (final User user : UserCenter.getInstance().userList) {
                                if (TextUtils.equals(user.userId, fileInfo.fromUserId)) {
                                    if (Integer.parseInt(user.versionCode) >= 200008) {
                                        fileInfo.ownerIp = user.ipAddr;
                                        break;
                                    }
                                }
                            }
                            DataCenter.getInstance().addFileThumbToRecvList(fileInfo);
                            DataTransferCenter.getInstance().startDownLoadThumb();
                        } else {
                            holder.img.setImageResource(R.drawable.ic_picture_loadfailed);
                        }
                    } else {
                        ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(), holder.img);
                    }
                }
            }
            // Edit mode overrides everything above: action buttons and done marks are hidden, and
            // the check mark shows item.selected.
            if (editMode) {
                holder.send_done.setVisibility(View.GONE);
                holder.action_btn.setVisibility(View.GONE);
                holder.item_check.setVisibility(View.VISIBLE);
                holder.item_check.setSelected(item.selected);
            } else {
                holder.item_check.setVisibility(View.GONE);
            }
            // APP rows show fileDisplayName, because for them fileName holds the package name that
            // the pkgList checks compare against.
            holder.name.setText(fileInfo.fileName);
            if (fileInfo.fileType.equals("APP")) {
                holder.name.setText(fileInfo.fileDisplayName);
            }
            // This final write leaves the status as the total size alone, replacing the
            // downloaded/total text set earlier; updateItem writes downloaded/total again while
            // progress arrives.
            holder.status.setText(Utils.sizeToString(fileInfo.fileSize));
            final String fileType = fileInfo.fileType;
            // The click hands the button's current label to doButtonAction, which branches on that
            // text, so the label set above decides the action.
            holder.action_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v instanceof Button) {
                        Button button = (Button) v;
                        int pos = (Integer) v.getTag();
                        doButtonAction(pos, button.getText().toString(), fileInfo);
                    }
                }
            });

            return convertView;
        }

        /**
         * 更新应用项上的按钮文本
         *
         * @param itemIndex 文件项的position
         * @param status 应用的状态
         */
        public void updateBtnState(int itemIndex, int status) {
            // Repaints an APP row's button after an install or removal broadcast. Only the lower
            // bound of the visible range is checked; getChildAt returns null past the last child,
            // and that case is skipped. Statuses other than the two app states change only the
            // background.
            int visiblePosition = downFileListView.getFirstVisiblePosition();
            if ((itemIndex - visiblePosition) >= 0) {
                View view = downFileListView.getChildAt(itemIndex - visiblePosition);
                if (view != null) {
                    DownFileHolder viewHolder = (DownFileHolder) view.getTag();
                    if (viewHolder != null) {
                        viewHolder.action_btn.setBackgroundResource(R.drawable.fc_hollow_button);
                        switch (status) {
                            case APP_STATE_INSTALLED:
                                viewHolder.action_btn.setBackgroundResource(R.drawable.fc_hollow_button);
                                viewHolder.action_btn.setTextColor(getResources().getColor(R.color.text_green));
                                viewHolder.action_btn.setText(getString(R.string.open));
                                break;
                            case APP_STATE_REMOVED:
                                viewHolder.action_btn.setBackgroundResource(R.drawable.fc_hollow_button);
                                viewHolder.action_btn.setTextColor(getResources().getColor(R.color.text_green));
                                viewHolder.action_btn.setText(getString(R.string.install));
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
     * Installed packages gathered in initData; APP rows compare fileName with each packageName to
     * choose between Open and Install. Cleared in onDestroyView.
     */
    private List<PackageInfo> pkgList;

    /**
     * Reloads the rows from DataCenter and redraws; runs on MSG_REFRESH_LIST after a download is
     * added.
     */
    private void refreshList() {
        downFileListAdapter.updateList();
        downFileListAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on the handler after initData and returns early if onDestroyView has already nulled the
     * list view. It replaces the adapter made in onCreateView, registers for app-state and
     * transfer-progress callbacks, and sets isEndLoad so updateListView starts redrawing.
     */
    private void initList() {
        if (downFileListView == null)
            return;
        downFileListAdapter = new DownFileListAdapter(getActivity());
        downFileListView.setAdapter(downFileListAdapter);
        downFileListAdapter.updateList();
        downFileListAdapter.notifyDataSetChanged();

        // APP安装状态的广播接收器监听消息
        AppStateBroadcastReceive.addManagerListener(iAppListener);
        // 添加广播数据中心，收到广播数据后会更新UI界面
        DataTransferCenter.getInstance().addSendOrRecvFileProgressCallback(RecvedHistroyFragment.this);
        Log.e(TAG, "initList add callback");
        // 接收进度
        DataTransferCenter.getInstance().setHistorySendOrRecvFileProgressCallback(this);
        isEndLoad = true;
    }

    /**
     * 更新item的应用状态
     * @param pkgName item所属的包，即packageName
     * @param status 应用的状态
     */
    private void updateSingleList (String pkgName, int status) {
        // 过滤掉非件接收的过程和data数据为空的情况
        if (downFileListAdapter != null && downFileListAdapter.getCount() > 0) {
            // Walks every adapter row, not only the visible ones, and for each APP row whose
            // fileName equals the package it stores the status in fileInfo.state and repaints the
            // button. That field is the same one getView tests for transfer states such as 3 and
            // 5, and getView's APP branch reads it back as an install state.
            for (int i = 0; i < downFileListAdapter.getCount(); i++) {
                History_Item info = downFileListAdapter.getItem(i);
                if (info != null
                        && info.fileInfo != null
                        && !TextUtils.isEmpty(info.fileInfo.fileName)
                        && TextUtils.equals(info.fileInfo.fileType, "APP")) {
                    if (TextUtils.equals(info.fileInfo.fileName, pkgName)) {
                        info.fileInfo.state = status;
                        downFileListAdapter.updateBtnState(i, status);
                    }
                }
            }
        }
    }

    // 应用状态变化监听器
    private static final int APP_STATE_INSTALLED = 1002;
    /**
     * Install states written to item.state by the pkgList scans and to fileInfo.state by
     * updateSingleList; updateBtnState switches on them.
     */
    private static final int APP_STATE_REMOVED = 1003;
    /**
     * Handles install, uninstall and replace events, and a replace counts as installed. Registered
     * in initList and removed in onDestroy.
     */
    private AppStateBroadcastReceive.IAppStatusManagerListener iAppListener = new AppStateBroadcastReceive.IAppStatusManagerListener() {
        @Override
        public void onAppInstall(String strPackageName) {
            updateSingleList(strPackageName, APP_STATE_INSTALLED);
        }
        @Override
        public void onAppUninstall(String strPackageName) {
            updateSingleList(strPackageName, APP_STATE_REMOVED);
        }
        @Override
        public void onAppReplace(String strPackageName) {
            updateSingleList(strPackageName, APP_STATE_INSTALLED);
        }
    };

    /**
     * Runs on the worker thread started in onCreateView. It reloads history from the database only
     * when DataCenter holds none, loads the users, clears every selection, then builds pkgList and
     * marks APP items whose package is installed. If getPackageManager returns null, it stops
     * before the package scan.
     */
    private void initData() {
        if (DataCenter.getInstance().getHistoryItems().size() <= 0) {
            DataCenter.getInstance().refreshAllHistoryItemFromDB();
        }
        currentUsers = DataCenter.getInstance().getDbOperator().getAllUserInfo();
        history_items = DataCenter.getInstance().getHistoryItems();
        for (History_Item item : history_items) {
            item.selected = false;
        }

        PackageManager pm = getActivity().getPackageManager();
        if (pm == null)
            return;
        // pkgList starts from getInstalledPackages and is extended below with every application
        // from getInstalledApplications that it lacks, looked up by getPackageInfo with no flags;
        // lookups that throw are skipped. The merge runs only when both lists are non-empty.
        pkgList = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA
                | PackageManager.GET_SIGNATURES | PackageManager.GET_SERVICES);
        List<ApplicationInfo> appList = pm.getInstalledApplications(PackageManager.GET_PERMISSIONS
                | PackageManager.GET_META_DATA | PackageManager.GET_SIGNATURES | PackageManager.GET_SERVICES);
        if (appList != null && appList.size() > 0 && pkgList != null && pkgList.size() > 0) {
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
                        PackageInfo packInfo = pm.getPackageInfo(aInfos.packageName, 0);
                        pkgList.add(packInfo);
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Marks an APP item installed when its fileName equals an installed package name; other
        // items keep their state.
        for (History_Item info : history_items) {
            if (info != null && info.fileInfo != null && TextUtils.equals(info.fileInfo.fileType, "APP")) {
                if (pkgList != null && pkgList.size() > 0) {
                    for (PackageInfo pkgInfo : pkgList) {
                        if (TextUtils.equals(info.fileInfo.fileName, pkgInfo.packageName)) {
                            info.state = APP_STATE_INSTALLED;
                        }
                    }
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the views and a first adapter, then loads data off the main thread; initList
        // replaces the adapter once MSG_INIT_LIST arrives. Row clicks do nothing, and actions go
        // through each row's button.
        View v = inflater.inflate(R.layout.received_history_view, container, false);
        history_ll_bar_loading = (LinearLayout) v.findViewById(R.id.history_ll_bar_loading);
        downFileListView = (ListView) v.findViewById(R.id.down_list);
        downFileListAdapter = new DownFileListAdapter(getActivity());
        downFileListView.setAdapter(downFileListAdapter);
        downFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        history_title = (RelativeLayout) v.findViewById(R.id.history_title);
        history_title.setVisibility(View.GONE);
        clearHistory = (Button) v.findViewById(R.id.history_clear);
        // The clear button's label is its state. Clean enters edit mode and shows the delete bar
        // with its count reset, select all ticks every row, and deselect all clears them;
        // checkSelected switches between the last two labels. Each click ends with a redraw, which
        // setAllItemsSelected depends on.
        clearHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clearHistory.getText().equals(getString(R.string.clean))) {
                    clearHistory.setText(getString(R.string.selectedAll));
                    deleteBar.setVisibility(View.VISIBLE);
                    deleteButton.setTag(0);
                    deleteButton.setText(getString(R.string.delete));
                    editMode = true;
                } else if (clearHistory.getText().equals(getString(R.string.selectedAll))) {
                    setAllItemsSelected(true);
                } else if (clearHistory.getText().equals(getString(R.string.disSelectedAll))) {
                    setAllItemsSelected(false);
                }
                downFileListAdapter.notifyDataSetChanged();
            }
        });
        deleteBar = (RelativeLayout) v.findViewById(R.id.delete_bar);
        cannelDeleteButton = (Button) v.findViewById(R.id.cannel_deletebutton);
        // Cancel leaves edit mode and restores the clean label; the item.selected flags keep their
        // values until a later select action or initData.
        cannelDeleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteBar.setVisibility(View.GONE);
                clearHistory.setText(getString(R.string.clean));
                editMode = false;
                downFileListAdapter.notifyDataSetChanged();
            }
        });
        // The tag holds the number of selected file rows, written by checkSelected, and deletion
        // is offered only when it is above zero. A tag that is not an Integer is caught and leaves
        // the count at 0.
        deleteButton = (Button) v.findViewById(R.id.deletebutton);
        deleteButton.setTag(0);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int delCount = 0;
                try {
                    delCount = (Integer) v.getTag();
                } catch (Exception e) {
                }
                if (delCount > 0) {
                    prepareDelItems();
                }
            }
        });
        history_nodata = (LinearLayout) v.findViewById(R.id.nodata);
        // initData runs on a plain thread and posts MSG_INIT_LIST only when it has finished, so
        // the adapter is built after the data and pkgList are ready.
        new Thread() {
            public void run() {
                initData();
                mHandler.sendEmptyMessage(MSG_INIT_LIST);
            };
        }.start();
        return v;
    }

    /**
     * 接收页面控制标题的现隐 1.当用户数量大于0时隐藏标题 2.历史接受/发送数量大于0时才显示标题
     */

    @Override
    public void onResume() {
        super.onResume();
        // Same title rule as updateList, with a null check on history_items.
        if (UserCenter.getInstance().userList.size() <= 0 && history_items != null && history_items.size() > 0) {
            history_title.setVisibility(View.VISIBLE);
        } else {
            history_title.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        Log.e(TAG, "onDestroyView remove callback");
        // Removes the callback that DataTransferCenter holds as the history callback, which
        // initList set to this fragment; the app-state listener stays registered until onDestroy.
        // Clearing isEndLoad stops updateListView from redrawing, and the view fields are then
        // dropped.
        DataTransferCenter.getInstance().removeSendOrRecvFileProgressCallback(
                DataTransferCenter.getInstance().getHistorySendOrRecvFileProgressCallback());
        isEndLoad = false;
        if (pkgList != null) {
            pkgList.clear();
        }
        downFileListView = null;
        downFileListAdapter = null;
        history_ll_bar_loading = null;
        clearHistory = null;
        deleteBar = null;
        deleteButton = null;
        cannelDeleteButton = null;
        history_title = null;
        history_nodata = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Drops pending messages so that a late MSG_INIT_LIST or MSG_REFRESH_LIST does not run
        // after destruction.
        mHandler.removeCallbacksAndMessages(null);

        // 移除应用的状态监听
        AppStateBroadcastReceive.removeManagerListener(iAppListener);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Redraws the whole list, but only between initList and onDestroyView.
     */
    public void updateListView() {
        if (isEndLoad) {
            downFileListAdapter.notifyDataSetChanged();
        }
    }

    public void onPrepareItemUpdate(String fileMd5) {
        // Finds the first file row whose md5 matches and shows it as waiting. The index i also
        // counts header rows, so it equals the adapter position that updatePrepareItem expects;
        // only dataType 1 rows are compared.
        int i = 0;
        for (History_Item item : history_items) {
            if (item.dataType == 1) {
                if (item.fileInfo.md5.equals(fileMd5)) {
                    downFileListAdapter.updatePrepareItem(i, item);
                    break;
                }
            }
            i++;
        }
    }

    @Override
    public void onDownFileAdded() {
        // Posts to the handler instead of refreshing here, so the reload runs on the handler's
        // thread.
        mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
    }

    /**
     * Nothing is done here; a row takes its finished look from updateItem when progress reaches
     * 100.
     */
    @Override
    public void onDownLoadOK(String ip, String fileName, String fileMd5) {
    }

    @Override
    public void onDownLoadProgress(String ip, String fileName, String fileMd5, long totalSize, long currentSize,
            long speed) {
        // Stores the speed on the item and repaints the row at currentSize*100/totalSize; 3 MB of
        // 4 MB gives 75. A totalSize of 0 skips the update, which avoids dividing by zero. Only
        // the first matching row is updated.
        int i = 0;
        for (History_Item item : history_items) {
            if (item.dataType == 1) {
                if (item.fileInfo.md5.equals(fileMd5)) {
                    if (totalSize > 0) {
                        item.fileInfo.speed = speed;
                        int progress = (int) (currentSize * 100 / totalSize);
                        downFileListAdapter.updateItem(i, currentSize, totalSize, progress, speed, item);
                    }
                    break;
                }
            }
            i++;
        }
    }

    @Override
    public void onSendProgress(String ip, String fileName, String fileMd5, long totalSize, long currentSize, long speed) {
        // Same steps as onDownLoadProgress, applied to sent files; updateItem chooses the labels
        // from fileInfo.type.
        int i = 0;
        for (History_Item item : history_items) {
            if (item.dataType == 1) {
                if (item.fileInfo.md5.equals(fileMd5)) {
                    if (totalSize > 0) {
                        int progress = (int) (currentSize * 100 / totalSize);
                        item.fileInfo.speed = speed;
                        downFileListAdapter.updateItem(i, currentSize, totalSize, progress, speed, item);
                    }
                    break;
                }
            }
            i++;
        }

    }

    /**
     * 更新个数
     */
    @Override
    public void onDownLoadOrSendCountProgress(String ip, String fileName, String parentFileMd5, int currentCount,
            String subFileMd5) {
        // updateCountItem takes the counts from the item's subDownCount and subTotalCount, not
        // from the arguments of this callback.
        int i = 0;
        for (History_Item item : history_items) {
            if (item.dataType == 1) {
                if (item.fileInfo.md5.equals(parentFileMd5)) {
                    downFileListAdapter.updateCountItem(i, item);
                    break;
                }
            }
            i++;
        }
    }

    /**
     * 下载成功的缩略图
     */
    @Override
    public void onDownLoadThumbOK(String ip, String fileName, String fileMd5) {
        // Stores the received path, passed in as fileName, in fileThumbUrl before repainting, so
        // later binds in getView find the thumbnail file.
        int i = 0;
        for (History_Item item : history_items) {
            if (item.dataType == 1) {
                if (item.fileInfo.md5.equals(fileMd5)) {
                    item.fileInfo.fileThumbUrl = fileName;
                    downFileListAdapter.updateFileThumbItem(i, item);
                    break;
                }
            }
            i++;
        }
    }

    /**
     * 下载失败状态
     */
    @Override
    public void onDownLoadFailed(String fileMd5) {
        // Repaints using the state already on the item and does not set it; doButtonAction sets
        // state 5 before calling this.
        int i = 0;
        for (History_Item item : history_items) {
            if (item.dataType == 1) {
                if (item.fileInfo.md5.equals(fileMd5)) {
                    downFileListAdapter.updateDownLoadFaileItem(i, item);
                    break;
                }
            }
            i++;
        }
    }

    @Override
    public void onReDownloadTaskAdded(List<String> fileMd5s) {
        // Shows each resumed file as waiting.
        for (String md5 : fileMd5s) {
            onPrepareItemUpdate(md5);
        }
    }

    /**
     * 列表点击按钮的处理
     */
    private void doButtonAction(int position, final String action, final History_FileInfo fileInfo) {
        // Sent files are checked at sendPath and received files at savePath, and isDel is
        // refreshed from whether that file exists.
        String filePath = "";
        if (fileInfo.type.equals("send")) {
            filePath = fileInfo.sendPath;
        } else if (fileInfo.type.equals("recv")) {
            filePath = fileInfo.savePath;
        }
        Log.d("doButtonAction", filePath);
        File file = new File(filePath);
        if (!file.exists()) {
            fileInfo.isDel = true;
        } else {
            fileInfo.isDel = false;
        }
        // Actions are chosen by comparing the button label with resource strings, so the labels
        // set in getView and these comparisons must match. Continue on a sent file either marks it
        // failed when the source is gone, or resets state to 0, shows it waiting and asks the peer
        // at ownerIp to reload it.
        if (action.equals(getString(R.string.gocontinue))) {
            if (fileInfo.type.equals("send")) {
                if (fileInfo.isDel) {
                    // Duration 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fileNotExist), 0).show();
                    fileInfo.state = 5;
                    onDownLoadFailed(fileInfo.md5);
                } else {
                    fileInfo.state = 0;
                    onPrepareItemUpdate(fileInfo.md5);
                    DataTransferCenter.getInstance().sendReLoadFileMsg(fileInfo.ownerIp, fileInfo.md5);
                }
            } else {
                // Continue on a received file rebuilds the resume progress that is sent to the
                // peer. Albums sum, for each child, the framed record length plus the child's
                // fileSize. Single files use the length of savePath + "_temp", which File.length
                // reports as 0 when that file does not exist.
                UserTotalProgress uprogress = new UserTotalProgress();
                if (fileInfo.fileType.equals("ALBUM") || fileInfo.fileType.equals("DIR_ALBUM")) {
                    uprogress.totalDownloadSize = fileInfo.fileSize;
                    List<History_FileInfo> fileInfos = DataCenter.getInstance().getDbOperator().getFileInfosByParentMd5(fileInfo.md5);
                    long length = 0;
                    int i = 0;
                    if (fileInfos != null && fileInfos.size() > 0) {
                        // Each child adds the two header bytes, the length bytes from
                        // Utils.int2bytes, the UTF-8 JSON and its fileSize. With two children of
                        // 1000 and 2000 bytes and records of r1 and r2 bytes, currentDownloadSize
                        // ends as r1 + 1000 + r2 + 2000. Every child returned by the database is
                        // counted.
                        for (History_FileInfo tfileInfo : fileInfos) {
                            i++;
                            File tfile = new File(tfileInfo.savePath);
                            byte[] headByte = {31, 31};
                            StringBuffer sb = new StringBuffer();
                            sb.append("{");
                            // isdir is read from the local savePath, while the filepath in the
                            // JSON is the sender's sendPath.
                            if (tfile.isDirectory()) {
                                sb.append("\"isdir\":\"true\",");
                            } else {
                                sb.append("\"isdir\":\"false\",");
                            }
                            sb.append("\"filename\":\"" + tfileInfo.fileName + "\",");
                            sb.append("\"filelength\":\"" + tfileInfo.fileSize + "\",");
                            sb.append("\"filepath\":\"" + tfileInfo.sendPath + "\",");
                            sb.append("\"fileMd5\":\"" + tfileInfo.md5 + "\"");
                            sb.append("}");
                            byte[] jsonByte = CharsetUtil.stringToData(sb.toString(), "UTF-8");
                            byte[] jsonlength = Utils.int2bytes(jsonByte.length);
                            // 数据格式：固定头 + json串长度 + json串
                            byte[] data = new byte[headByte.length + jsonlength.length + jsonByte.length];
                            System.arraycopy(headByte, 0, data, 0, headByte.length);
                            System.arraycopy(jsonlength, 0, data, headByte.length, jsonlength.length);
                            System.arraycopy(jsonByte, 0, data, headByte.length + jsonlength.length, jsonByte.length);
                            length += data.length;
                            length += tfileInfo.fileSize;
                            uprogress.currentDownloadSize = length; // the bytes of the album stream on disk so far
                        }
                        fileInfos.size();
                    }
                    // The item is queued again with state 0 before the size, state-list and
                    // progress messages go to ownerIp.
                    fileInfo.state = 0;
                    DataCenter.getInstance().addFileToRecvList(fileInfo);

                } else {
                    long offsetLength = new File(fileInfo.savePath + "_temp").length();
                    uprogress.currentDownloadSize = offsetLength;
                    uprogress.totalDownloadSize = fileInfo.fileSize;
                    fileInfo.state = 0;
                    DataCenter.getInstance().addFileToRecvList(fileInfo);
                }
                // Order: the resume size goes to the peer, then a state sync for this single md5,
                // then local progress is updated, the row shows waiting, and the download
                // restarts.
                DataTransferCenter.getInstance().sendReDownFileSizeMsg(fileInfo.ownerIp, uprogress);
                List<String> fileMd5s = new ArrayList<String>();
                fileMd5s.add(fileInfo.md5);
                DataTransferCenter.getInstance().sendSyncFileStateListMsg(fileInfo.ownerIp, fileMd5s);
                DataTransferCenter.getInstance().updateProgress(fileInfo.ownerIp, uprogress);

                // 更新界面，重试的任务状态置于等待中
                onPrepareItemUpdate(fileInfo.md5);
                DataTransferCenter.getInstance().reStartDownLoad();
            }

        } else {
            // Other labels open the file. Except for apps, a missing file only shows a toast; APP
            // rows check isDel only when installing, because Open launches the installed package.
            if (!TextUtils.equals(fileInfo.fileType, "APP") && fileInfo.isDel) {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fileNotExist), 0).show();
            } else {
                if (fileInfo.fileType.equals("APP")) {
                    try {
                        if (action.equals(getString(R.string.install))) {
                            if (fileInfo.isDel) {
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fileNotExist), 0).show();
                            } else {
                                String fileUrl = filePath;
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(new File(fileUrl)),
                                        "application/vnd.android.package-archive");
                                startActivity(intent);
                            }
                        } else if (action.equals(getString(R.string.open))) {
                            try {
                                new Intent();
                                PackageManager packageManager = getActivity().getPackageManager();
                                // getLaunchIntentForPackage returns null for a package with no
                                // launcher entry; the exception that follows is caught and shown
                                // as an error toast.
                                Intent intent = packageManager.getLaunchIntentForPackage(fileInfo.fileName);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                startActivity(intent);
                            } catch (Exception e) {
                                Log.e("ReceivedAppActivity", "app 打开失败" + e.getLocalizedMessage());
                                Toast.makeText(getActivity().getApplicationContext(), action + getString(R.string.hasError), 0)
                                        .show();
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity().getApplicationContext(), action + getString(R.string.hasError), 0)
                                .show();
                    }

                } else if (fileInfo.fileType.equals("IMAGE")) {
                    // The preview reads its files from DataCenter.fileInfos, which now holds only
                    // this file, so position 0 selects it.
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", 0);

                    // 通过DataCenter传递要预览的文件
                    DataCenter.getInstance().fileInfos.clear();
                    DataCenter.getInstance().fileInfos.add(fileInfo);
                    Intent intent= new Intent(getActivity(), BasePhotoPreviewActivity.class);
                    intent.putExtras(bundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);

                } else if (fileInfo.fileType.equals("VIDEO")) {
                    // Videos and music go to any app that handles ACTION_VIEW for the matching
                    // MIME family, in a new task.
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(android.net.Uri.fromFile(new File(filePath)), "video/*");
                    startActivity(intent);
                } else if (fileInfo.fileType.equals("MUSIC")) {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(android.net.Uri.fromFile(new File(filePath)), "audio/*");
                    startActivity(intent);
                } else if (fileInfo.fileType.equals("ALBUM")
                        || fileInfo.fileType.equals("DIR_ALBUM")) {
                    // Albums open the album screen with the album name and the md5 as extras.
                    Intent intent = new Intent(getActivity(), ReceivedAlbumImageActivity.class);
                    intent.putExtra("album", fileInfo.fileName);
                    intent.putExtra("md5", fileInfo.md5);
                    startActivity(intent);
                } else if (fileInfo.fileType.equals("OTHER")) {
                    // OTHER files are opened through ReceivedOtherActivity.openFile with the
                    // application context.
                    if (file.exists()) {
                        ReceivedOtherActivity.openFile(getActivity().getApplicationContext(), file);
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fileNotExist), 0).show();
                    }
                }
            }

        }
    }

    /**
     * Copies a header's selection to every file row whose groupMd5 equals the header's md5, then
     * recounts and redraws.
     */
    private void updateGroupSelected(History_Item gitem) {
        for (History_Item item : history_items) {
            if (item.dataType == 1) {
                if (item.fileInfo.groupMd5.equals(gitem.groupInfo.md5)) {
                    item.selected = gitem.selected;
                }
            }
        }
        checkSelected();
        downFileListAdapter.notifyDataSetChanged();
    }

    /**
     * Recomputes every header: a header is selected only when all its file rows are, so 2 of 3
     * ticked leaves it clear. A header with no file rows counts as selected. The work grows with
     * headers times file rows.
     */
    private void updateGroupSelectedByItem() {
        List<History_Item> groupItems = new ArrayList<History_Item>();
        List<History_Item> subItems = new ArrayList<History_Item>();
        for (History_Item item : history_items) {
            if (item.dataType == 0) {
                groupItems.add(item);
            } else {
                subItems.add(item);
            }
        }
        for (History_Item group : groupItems) {
            List<History_Item> childItems = new ArrayList<History_Item>();
            for (History_Item sub : subItems) {
                if (sub.fileInfo.groupMd5.equals(group.groupInfo.md5)) {
                    childItems.add(sub);
                }
            }
            boolean groupSelected = true;
            for (History_Item child : childItems) {
                if (!child.selected) {
                    groupSelected = false;
                    break;
                }
            }
            group.selected = groupSelected;
        }
        checkSelected();
        downFileListAdapter.notifyDataSetChanged();
    }

    /**
     * Does not redraw; the clear button's click handler calls notifyDataSetChanged after this.
     */
    private void setAllItemsSelected(boolean seleced) {
        for (History_Item item : history_items) {
            item.selected = seleced;
        }
        checkSelected();
    }

    /**
     * delCount counts only selected file rows, while the all-selected test also covers headers.
     * For example, 3 ticked files out of 5 give tag 3, a delete label ending in (3), and the
     * select-all label; ticking every row switches to deselect all.
     */
    private void checkSelected() {
        boolean isAllSelected = true;
        int delCount = 0;
        for (History_Item item : history_items) {
            if (item.selected && item.dataType == 1) {
                delCount++;
            }
        }
        for (History_Item item : history_items) {
            if (!item.selected) {
                isAllSelected = false;
                break;
            }
        }
        if (delCount > 0) {
            deleteButton.setTag(delCount);
            deleteButton.setText(getString(R.string.delete) + "(" + delCount + ")");
        } else {
            deleteButton.setTag(0);
            deleteButton.setText(getString(R.string.delete));
        }

        if (isAllSelected) {
            clearHistory.setText(getString(R.string.disSelectedAll));
        } else {
            clearHistory.setText(getString(R.string.selectedAll));
        }
    }



    /*
     * 执行删除动作
     */
    private void delItems() {
        // Builds md5-only records: selected files are marked state 4 in the database and selected
        // headers are deleted. A selected file whose header is not selected is still marked.
        // Afterwards edit mode ends and the list is reloaded from the database.
        List<History_GroupInfo> groupItems = new ArrayList<History_GroupInfo>();
        List<History_FileInfo> subItems = new ArrayList<History_FileInfo>();
        for (History_Item item : history_items) {
            if (item.selected) {
                if (item.dataType == 0) {
                    History_GroupInfo groupInfo = new History_GroupInfo();
                    groupInfo.md5 = item.groupInfo.md5;
                    groupItems.add(groupInfo);

                } else {
                    History_FileInfo fileInfo = new History_FileInfo();
                    fileInfo.md5 = item.fileInfo.md5;
                    fileInfo.state = 4;
                    subItems.add(fileInfo);
                }
            }
        }
        DataCenter.getInstance().getDbOperator().updateFilesInfoState(subItems);
        DataCenter.getInstance().getDbOperator().deleteGroups(groupItems);
        deleteBar.setVisibility(View.GONE);
        clearHistory.setText(getString(R.string.clean));
        editMode = false;
        DataCenter.getInstance().refreshAllHistoryItemFromDB();
        downFileListAdapter.updateList();
        downFileListAdapter.notifyDataSetChanged();
    }

    private void prepareDelItems() {
        // The dialog is skipped when the stored show flag is false. Ticking the dialog's box
        // before confirming stores false, so later deletions run at once. Only the confirm button
        // leads to delItems.
        SharedPreferences sp = getActivity().getSharedPreferences("show_del_dialog.xml", Context.MODE_PRIVATE);
        boolean showDia = sp.getBoolean("show", true);
        if (!showDia) {
            delItems();
        } else {
            QKAlertDialog.Builder builder = new QKAlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.prompt), 17);
            LayoutInflater layoutInflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.del_history_dialogview,null);
            final ImageView checkBox = (ImageView) view.findViewById(R.id.del_dialog_check);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the box's selected flag, which the confirm handler reads.
                    checkBox.setSelected(!v.isSelected());
                }
            });

            builder.setView(view);
            builder.setMessage(getString(R.string.deleteHistoryMessage));
            builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (checkBox.isSelected()) {
                        SharedPreferences sp = getActivity().getSharedPreferences("show_del_dialog.xml",
                                Context.MODE_PRIVATE);
                        // commit writes the preference synchronously, before the deletion runs.
                        sp.edit().putBoolean("show", false).commit();
                    }
                    delItems();
                }
            });
            builder.show();
        }
    }

}
