/*
 * Drives the app-selection grid: each cell shows an app's icon, label and APK size, and a check
 * icon when the app's package name is a key in the selection map obtained from SharedContentUtils.
 * Selecting an app builds a SendItem for its APK file, puts it in that map and saves the app icon
 * on a background thread, while deselecting removes the entry and deletes the saved icon. Each
 * change is reported through SharedContentUtils.fragmentItemSelect. updateCheckedStatue toggles
 * the state and also updates the tapped cell and reports the icon's position to the click
 * listener. addSendItem and removeSendItem change only the map, and only when the state differs.
 */
package com.qihoo360.groupshare.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo360.groupshare.R;
import com.qihoo360.feichuan.business.media.model.cache.ThumbnailUtils;
import com.qihoo360.groupshare.fragment.AppFragment;
import com.qihoo360.groupshare.fragment.SendItem;
import com.qihoo360.groupshare.fragment.ShareContentItemClicked;
import com.qihoo360.groupshare.utils.FileUtils;
import com.qihoo360.groupshare.utils.SharedContentUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 应用选择页适配器
 */
public class AppGridAdapter extends BaseAdapter {

    private final List<AppFragment.AppEntry> mApps = new ArrayList<AppFragment.AppEntry>();
    /**
     * Selection map obtained once at construction and keyed by package name; it is held by
     * SharedContentUtils rather than created here, so entries put here are visible through that
     * utility.
     */
    private final Map<String, SendItem> mCheckdMap = SharedContentUtils.getSharedMap(3);
    private final LayoutInflater mInflater;
    private ShareContentItemClicked mShareContentItemClickedListener = null;
    private final Context mContext;
    private final int mTopMargin;
    private final int mShareStartHeight;

    public AppGridAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        // Holds the application context rather than the given one, so the adapter and its
        // icon-saving threads do not keep a reference to the caller's context.
        mContext = context.getApplicationContext();
        Resources res = mContext.getResources();
        // Padding sizes are read once here instead of on every getView.
        mTopMargin = res.getDimensionPixelOffset(R.dimen.qihoo_fc_shared_list_margin_top);
        mShareStartHeight = res.getDimensionPixelOffset(R.dimen.qihoo_fc_share_start_height);
    }

    @Override
    public int getCount() {
        return mApps.size();
    }

    @Override
    public AppFragment.AppEntry getItem(int position) {
        return mApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setShareContentItemClickedListener(ShareContentItemClicked listener){
        this.mShareContentItemClickedListener = listener;
    }

    public void removeListener(){
        this.mShareContentItemClickedListener = null;
    }

    /**
     * Copies the entries into the adapter's own list; a null list empties the grid.
     */
    public void updateData(List<AppFragment.AppEntry> list) {
        mApps.clear();
        if (list != null) {
            mApps.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * The icon argument is the cell view, searched for the check icon and app icon by id. The tap
     * toggles selection: a checked app is removed, and an unchecked one is added and announced to
     * the listener.
     */
    public void updateCheckedStatue(View icon, int position) {
        AppFragment.AppEntry item = getItem(position);
        final String key = item.packageName;
        boolean ischecked = mCheckdMap.containsKey(key);
        final AppFragment.AppEntry app = mApps.get(position);
        if (ischecked) {
            mCheckdMap.remove(key);
            icon.findViewById(R.id.qihoo_fc_app_checked_icon).setVisibility(View.INVISIBLE);
            SharedContentUtils.fragmentItemSelect(false);
            ThumbnailUtils.deletePackageIcon(mContext, app.packageName);
        } else {
            File file = item.apkFile;
            final SendItem sendItem = new SendItem(item.label, file.getAbsolutePath(), 301);
            sendItem.setSize(file.length());
            sendItem.setKey(key);
            // The SendItem goes into the map without waiting for this thread, so its thumb path is
            // unset until the icon is saved. An icon that is not a BitmapDrawable throws inside
            // the try, and the path is then never set.
            new Thread() {
                @Override
                public void run() {
                    try {
                        String path = ThumbnailUtils.syncSavePackageIcon(mContext, app.packageName, ((BitmapDrawable) app.icon).getBitmap());
                        sendItem.setThumbPath(path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            mCheckdMap.put(key, sendItem);
            icon.findViewById(R.id.qihoo_fc_app_checked_icon).setVisibility(View.VISIBLE);
            SharedContentUtils.fragmentItemSelect(true);
            ImageView appIcon = (ImageView) icon.findViewById(R.id.qihoo_fc_app_item_icon);
            // getLocationInWindow fills pos with the icon's x and y in the window, which the
            // listener receives together with its size and drawable.
            int pos[] = new int[2];
            appIcon.getLocationInWindow(pos);
            // The listener is optional and is cleared by removeListener, so the selection still
            // happens without it.
            if(mShareContentItemClickedListener != null)
                mShareContentItemClickedListener.onItemClicked(pos[0], pos[1],
                        appIcon.getWidth(), appIcon.getHeight(), app.icon);
        }
    }

    /**
     * Adds the app only when it is not already selected and leaves the cell views untouched; the
     * check icon updates on the next getView.
     */
    public void addSendItem(int position) {
        AppFragment.AppEntry item = getItem(position);
        final String key = item.packageName;
        boolean ischecked = mCheckdMap.containsKey(key);
        final AppFragment.AppEntry app = mApps.get(position);
        if (!ischecked) {
            File file = item.apkFile;
            final SendItem sendItem = new SendItem(item.label, file.getAbsolutePath(), 301);
            sendItem.setSize(file.length());
            sendItem.setKey(key);
            new Thread() {
                @Override
                public void run() {
                    try {
                        String path = ThumbnailUtils.syncSavePackageIcon(mContext, app.packageName, ((BitmapDrawable) app.icon).getBitmap());
                        sendItem.setThumbPath(path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            mCheckdMap.put(key, sendItem);
            SharedContentUtils.fragmentItemSelect(true);
        }
    }

    /**
     * Mirrors addSendItem: it removes the entry, notifies and deletes the saved icon only if the
     * app was selected.
     */
    public void removeSendItem(int position) {
        AppFragment.AppEntry item = getItem(position);
        final String key = item.packageName;
        boolean ischecked = mCheckdMap.containsKey(key);
        final AppFragment.AppEntry app = mApps.get(position);
        if (ischecked) {
            mCheckdMap.remove(key);
            SharedContentUtils.fragmentItemSelect(false);
            ThumbnailUtils.deletePackageIcon(mContext, app.packageName);
        }
    }

    public int getCheckedMapSize() {
        return mCheckdMap.size();
    }

    private static class ViewHolder {
        ImageView itemIconImageView;
        TextView itemNameTextView;
        TextView itemSizeTextView;
        View checkedIconView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.qihoo_fc_app_grid_item, parent, false);
            holder = new ViewHolder();
            holder.itemIconImageView = (ImageView) convertView.findViewById(R.id.qihoo_fc_app_item_icon);
            holder.itemNameTextView = (TextView) convertView.findViewById(R.id.qihoo_fc_app_item_name);
            holder.itemSizeTextView = (TextView) convertView.findViewById(R.id.qihoo_fc_app_item_size);
            holder.checkedIconView = convertView.findViewById(R.id.qihoo_fc_app_checked_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AppFragment.AppEntry item = getItem(position);
        holder.itemIconImageView.setImageDrawable(item.icon);
        holder.itemNameTextView.setText(item.label);
        // The APK size is read from the file on every bind.
        String representation = FileUtils.formatFileSize(item.apkFile.length());
        holder.itemSizeTextView.setText(representation);
        boolean isChecked = mCheckdMap.containsKey(item.packageName);
        holder.checkedIconView.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
        // Always selected; only its visibility shows whether the app is checked.
        holder.checkedIconView.setSelected(true);
        // four items per grid row: pad the first and last rows
        int line = position / 4;
        // Worked example: with 10 apps, sizeLine is 9 / 4 = 2, so positions 8 and 9 get bottom
        // padding; with 4 or fewer apps, sizeLine is 0 and the first-row branch wins, giving top
        // padding only.
        int sizeLine = (getCount() - 1) / 4;
        if (line == 0) {
            convertView.setPadding(0, mTopMargin, 0, 0);
        } else if (line == sizeLine) {
            convertView.setPadding(0, 0, 0, mShareStartHeight);
        } else {
            convertView.setPadding(0, 0, 0, 0);
        }
        return convertView;
    }
}
