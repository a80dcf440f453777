/*
 * Binds a list of transfer history items to list rows, and lets a tapped row expand an inline bar
 * with open or install, forward and delete actions. getView reuses recycled row views through
 * ViewHolder and gives each row a new MyClickListener that holds the item, its position and the
 * edit mode as they were at bind time. Two static fields, mLastClickObj and mSelecedItemView,
 * record the expanded item and its row view across all instances. getView compares each bound item
 * with mLastClickObj to put the bar back on, or take it off, recycled rows. In edit mode the arrow
 * is hidden and check images toggle each item's mShouldDelete, which getDeleteHistoryInfoList then
 * collects. Forwarding passes a one-item send list to ShareCircleManager and starts
 * SendingActivity.
 */
package com.qihoo360.groupshare.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.cache.HistoryImageFetcher;
import com.qihoo360.groupshare.core.ShareCircleManager;
import com.qihoo360.groupshare.fragment.SendItem;
import com.qihoo360.groupshare.history.HistoryInfo;
import com.qihoo360.groupshare.history.HistoryListItemBottomView;
import com.qihoo360.groupshare.main.ApCreateRestrictTipDlg;
import com.qihoo360.groupshare.main.SendingActivity;
import com.qihoo360.groupshare.utils.AppUtils;
import com.qihoo360.groupshare.utils.FileUtils;
import com.qihoo360.groupshare.utils.MimeTypeUtils;
import com.qihoo360.groupshare.utils.OpenFiles;
import com.qihoo360.groupshare.utils.ToastUtils;
import com.qihoo360.groupshare.utils.UIUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class HistoryAdapter extends BaseAdapter {

    /**
     * Backing list. refreshData stores the caller's list reference as given and puts an empty list
     * in place of null.
     */
    private List<HistoryInfo> mHistoryInfos = new ArrayList<HistoryInfo>();

    /**
     * Static, so the expanded row is shared by every adapter instance until
     * resetListItemBottomState clears it.
     */
    private static ViewGroup mSelecedItemView = null;
    private static HistoryInfo mLastClickObj = null;

    private final Context mContext;
    private final LayoutInflater mInInflater;
    /**
     * Minute-precision, default-locale format handed to HistoryInfo.getFormatTime for each row's
     * time text.
     */
    private final SimpleDateFormat mDFs;
    private final HistoryImageFetcher mImageFetcher;
    private final ListView mListView;
    private final HistoryAdapterListener mListener;
    /**
     * Read when rows are bound, so a change only reaches rows through notifyDataSetChanged.
     */
    private boolean mIsEditMode = false;

    public HistoryAdapter(final Context context, HistoryImageFetcher fetcher, ListView listView,
            HistoryAdapterListener listener) {
        mContext = context;
        mImageFetcher = fetcher;
        mListView = listView;
        mListener = listener;
        mInInflater = LayoutInflater.from(mContext);
        mDFs = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    }

    /**
     * The list is stored, not copied, so later changes the caller makes to it show up on the next
     * redraw.
     */
    public void refreshData(List<HistoryInfo> findHistoryList) {
        mHistoryInfos = findHistoryList;
        if (mHistoryInfos == null) {
            mHistoryInfos = new ArrayList<HistoryInfo>();
        }
        notifyDataSetChanged();
    }

    /**
     * Returns a new Vector of the items whose mShouldDelete is set, in list order; it is empty
     * when none are flagged.
     */
    public Vector<HistoryInfo> getDeleteHistoryInfoList() {
        Vector<HistoryInfo> temp = new Vector<HistoryInfo>();
        for (HistoryInfo info : mHistoryInfos) {
            if (info.mShouldDelete) {
                temp.add(info);
            }
        }
        return temp;
    }

    /**
     * The redraw rebuilds every MyClickListener, because each one captures the edit mode at bind
     * time.
     */
    public void setEditMode(boolean isEdit) {
        mIsEditMode = isEdit;
        if (!mIsEditMode) {
            for (HistoryInfo info : mHistoryInfos) {
                info.mShouldDelete = true;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mHistoryInfos == null ? 0 : mHistoryInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return mHistoryInfos == null ? null : mHistoryInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = mInInflater.inflate(R.layout.qihoo_fc_history_normal_item, null);
            holder = new ViewHolder(mContext, mListener);
            holder.rootView = (ViewGroup) convertView.findViewById(R.id.qihoo_fc_container);
            holder.icon = (ImageView) convertView.findViewById(R.id.qihoo_fc_history_icon);
            holder.name = (TextView) convertView.findViewById(R.id.qihoo_fc_history_name);
            holder.size = (TextView) convertView.findViewById(R.id.qihoo_fc__history_size_time);
            holder.action = (ImageView) convertView.findViewById(R.id.qihoo_fc_history_action);
            holder.checkImage = (ImageView) convertView.findViewById(R.id.qihoo_fc_history_check);
            // 多播的图片加分隔条
            holder.iconBorderView = (FrameLayout) convertView.findViewById(R.id.qihoo_fc_icon_border);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Everything below rebinds all row state, because convertView may still carry another
        // item's text, bar or listeners.
        HistoryInfo info = mHistoryInfos.get(position);
        holder.icon.setTag(info.mPath);
        holder.historyInfo = info;
        // A new listener per bind holds this row's item, position and edit mode.
        MyClickListener listener = new MyClickListener(info, mListView, this, position, mIsEditMode);
        holder.rootView.setOnClickListener(listener);
        // 构建基本信息
        // 获取文件名称，包括扩展名
        final String fullFileName = info.getName();
        holder.name.setText(fullFileName);
        // Clears the recycled icon, so the previous item's image does not stay when there is no
        // fetcher, or until the fetcher sets one.
        holder.icon.setImageDrawable(null);
        if (null != mImageFetcher) {
            mImageFetcher.loadImage(info, holder.icon,
                    MimeTypeUtils.getIcon(FileUtils.getExtensionName(info.mPath)));
        }

        // 多播列表边框设置
        if (302 == info.mFileType || 304 == info.mFileType) {
            // File types 302 and 304 get the framed icon background, and every other type is made
            // transparent.
            holder.iconBorderView.setBackgroundResource(R.drawable.qihoo_fc_share_icon_bg);
        } else {
            holder.iconBorderView.setBackgroundResource(R.drawable.qihoo_fc_transparent);
        }
        holder.size.setText(new StringBuilder(String.valueOf(FileUtils.formatFileSize(info.mSize)))
                .append("   ").append(info.getFormatTime(mDFs)).toString());
        // While any item is expanded, each bound row first gets the bar, then loses it unless it
        // shows that item. The matching row becomes mSelecedItemView because recycling can move
        // the item into a different view.
        if (mLastClickObj != null) {
            holder.addBottomView();
            // 避免列表的回收机制
            if (mLastClickObj.equals(getItem(position))) {
                mSelecedItemView = (ViewGroup) convertView;
            } else {
                holder.removeBottomView();
            }
        }

        // Edit mode swaps the expand arrow for the check image.
        holder.action.setVisibility(mIsEditMode ? View.GONE : View.VISIBLE);
        holder.checkImage.setVisibility(mIsEditMode ? View.VISIBLE : View.GONE);

        if (info.mShouldDelete) {
            holder.checkImage.setImageResource(R.drawable.qihoo_fc_list_item_select);
        } else {
            holder.checkImage.setImageResource(R.drawable.qihoo_fc_list_item_unselect);
        }
        // The check image carries its holder, so the one shared mCheckImageListener can find the
        // bound item.
        holder.checkImage.setTag(holder);
        holder.checkImage.setOnClickListener(mCheckImageListener);

        // The icon alpha depends on whether this row shows the expanded item.
        updateImageAlpha(info.mFileType, holder.icon, mLastClickObj != null && mLastClickObj.equals(info));

        return convertView;
    }

    /**
     * Clears the shared expanded-row state. Because the fields are static, it otherwise outlives
     * any one adapter.
     */
    public static void resetListItemBottomState() {
        mSelecedItemView = null;
        mLastClickObj = null;
    }

    /**
     * Toggles only the tapped item's flag and icon in place, with no full redraw.
     */
    private final View.OnClickListener mCheckImageListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            HistoryInfo info = holder.historyInfo;

            boolean newStatus = !info.mShouldDelete;
            info.mShouldDelete = newStatus;
            holder.checkImage.setImageResource(newStatus
                    ? R.drawable.qihoo_fc_list_item_select
                    : R.drawable.qihoo_fc_list_item_unselect);
        }
    };

    /**
     * 按文件类型设置图标透明度
     * 
     * @param fileType
     * @param icon
     * @param hasBottombar
     */
    private static void updateImageAlpha(int fileType, ImageView icon, boolean hasBottombar) {
        // Types 303, 306 and 307 get big alpha when expanded and small alpha otherwise. Other
        // types are set to full alpha only when collapsed and are left as they are when expanded.
        if (303 == fileType || 306 == fileType || 307 == fileType) {
            if (hasBottombar) {
                UIUtils.setImageBigAlpha(icon);
            } else {
                UIUtils.setImageSmallAlpha(icon);
            }
        } else {
            if (!hasBottombar) {
                UIUtils.setImageFullAlpha(icon);
            }
        }
    }

    /**
     * Stays with its convertView, so the bar and divider it creates lazily are reused each time
     * the row is rebound.
     */
    private static class ViewHolder implements View.OnClickListener {

        public ViewGroup rootView;
        public TextView name;
        public ImageView icon;
        public ImageView action;
        public ImageView checkImage;
        public TextView size;
        public HistoryInfo historyInfo;
        // 多播列表中需要文件图片加边框
        public FrameLayout iconBorderView;

        private final Context mContext;
        private final Resources mRes;
        private HistoryListItemBottomView mBottomView = null;
        private ImageView mBottomDivider = null;
        private final HistoryAdapterListener mListener;

        public ViewHolder(Context context, HistoryAdapterListener listener) {
            mContext = context;
            mListener = listener;
            mRes = mContext.getResources();
        }

        /**
         * Creates the bar and divider once per holder. The divider is full width, with its height
         * taken from the divider dimension.
         */
        public void addBottomView() {
            if (null == mBottomView) {
                mBottomView = new HistoryListItemBottomView(mContext);
            }
            if (null == mBottomDivider) {
                mBottomDivider = new ImageView(mContext);
                ViewGroup.LayoutParams rawLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        mRes.getDimensionPixelSize(R.dimen.qihoo_fc_list_divider_height));
                mBottomDivider.setLayoutParams(rawLp);
                mBottomDivider.setBackgroundResource(R.drawable.qihoo_fc_list_divider);
            }
            // The bar is added only when no view with this id is found in the row, so repeated
            // calls do not stack copies.
            View bottomView = rootView.findViewById(R.id.qihoo_fc_group_list_bottom_view);
            if (null == bottomView) {
                // The divider goes in first, then the bar, both after the row's existing children.
                // The bar's buttons are then wired to this holder.
                rootView.addView(mBottomDivider);
                rootView.addView(mBottomView);
                addBottomViewListener();
                if (null != action) {
                    action.setImageResource(R.drawable.qihoo_fc_arrow_up);
                }
                // An expanded row uses white text, and removeBottomView brings back the 80% white.
                refreshTextColor(mRes.getColor(R.color.qihoo_fc_white));
                updateImageAlpha(historyInfo.mFileType, icon, true);
                refreshOpenIcon(historyInfo);
            }
        }

        private void refreshTextColor(int color) {
            name.setTextColor(color);
            size.setTextColor(color);
        }

        /**
         * An APK whose package, read from the file, is not installed shows an install label and
         * icon and returns early. Every other file, including installed APKs, shows open.
         */
        public void refreshOpenIcon(HistoryInfo info) {
            final TextView openView = (TextView) mBottomView.findViewById(
                    R.id.qihoo_fc_share_by_open);
            File file = new File(info.mPath);
            Uri uri = Uri.fromFile(file);
            if (isApk(uri)) {
                final String packageName =
                        FileUtils.getPackageNameFromFile(mContext, uri.getPath());
                // 未安装的安装包显示安装按钮
                if (!isApkInstall(mContext, packageName)) {
                    openView.setCompoundDrawablesWithIntrinsicBounds(null,
                            mRes.getDrawable(R.drawable.qihoo_fc_history_install), null, null);
                    openView.setText(R.string.qihoo_fc_install);
                    return;
                }
            }
            openView.setCompoundDrawablesWithIntrinsicBounds(null,
                    mRes.getDrawable(R.drawable.qihoo_fc_history_open), null, null);
            openView.setText(R.string.qihoo_fc_open);
        }

        /**
         * Each step runs only if its view or field exists, so calling this on a row that never
         * expanded just resets the arrow, text colour and alpha.
         */
        public void removeBottomView() {
            if (null != mBottomView) {
                rootView.removeView(mBottomView);
            }
            if (mBottomDivider != null) {
                rootView.removeView(mBottomDivider);
            }
            if (null != action) {
                action.setImageResource(R.drawable.qihoo_fc_arrow_down);
            }
            refreshTextColor(mRes.getColor(R.color.qihoo_fc_white_80));
            updateImageAlpha(historyInfo.mFileType, icon, false);
        }

        private void addBottomViewListener() {
            mBottomView.findViewById(R.id.qihoo_fc_share_by_open).setOnClickListener(this);
            mBottomView.findViewById(R.id.qihoo_fc_share_by_forward).setOnClickListener(this);
            mBottomView.findViewById(R.id.qihoo_fc_share_by_delete).setOnClickListener(this);
        }

        /**
         * Whichever action is tapped, the bar then collapses and the shared state is cleared, so
         * the next row tap starts from nothing expanded.
         */
        @Override
        public void onClick(View v) {
            File file = new File(historyInfo.mPath);
            final int id = v.getId();
            if (id == R.id.qihoo_fc_share_by_forward) {
                zhuanfaFile(historyInfo, mContext);

            } else if (id == R.id.qihoo_fc_share_by_delete) {
                // Deleting is left to the listener. The adapter does not remove the item from its
                // own list.
                if (mListener != null) {
                    mListener.deleteItem(historyInfo);
                }

            } else if (id == R.id.qihoo_fc_share_by_open) {
                OpenFiles.openPointFile(mContext, file);
            }
            removeBottomView();
            resetListItemBottomState();
        }
    }

    /**
     * Handles a tap on a row's container, toggling the delete flag in edit mode and otherwise
     * expanding or collapsing the bar.
     */
    private static class MyClickListener implements View.OnClickListener {
        private final HistoryInfo mHistoryInfo;
        private final ListView mListView;
        private final HistoryAdapter mAdapter;
        private int mPisition;
        private final boolean mIsEditMode;

        public MyClickListener(HistoryInfo info, ListView listView, HistoryAdapter adapter,
                int pisition, boolean isEditMode) {
            mHistoryInfo = info;
            mListView = listView;
            mAdapter = adapter;
            mPisition = pisition;
            mIsEditMode = isEditMode;
        }

        @Override
        public void onClick(View v) {
            if (mListView != null) {
                mPisition -= mListView.getHeaderViewsCount();
            }

            // Expects the container's parent to be the row view tagged with the ViewHolder. Any
            // other parent makes the tap do nothing.
            ViewGroup parent = (ViewGroup) v.getParent();
            Object tag = parent.getTag();
            if (!(tag != null && tag instanceof ViewHolder))
                return;
            ViewHolder holder = (ViewHolder) tag;
            if (mIsEditMode) {
                boolean newStatus = !mHistoryInfo.mShouldDelete;
                mHistoryInfo.mShouldDelete = newStatus;
                holder.checkImage.setImageResource(newStatus
                        ? R.drawable.qihoo_fc_list_item_select
                        : R.drawable.qihoo_fc_list_item_unselect);
                return;
            }

            // There are three cases. With nothing expanded, this row opens and is scrolled into
            // view. Tapping the expanded item again closes it. Tapping another item closes the old
            // row through mSelecedItemView and opens this one. For example, with item A open,
            // tapping B removes A's bar, adds B's and records B.
            if (mLastClickObj == null) {
                holder.addBottomView();
                checkViewBottom((View) v.getParent(), mListView, mPisition);
                mLastClickObj = (HistoryInfo) mAdapter.getItem(mPisition);
                mSelecedItemView = (ViewGroup) v.getParent();

            } else if (mLastClickObj.equals(mAdapter.getItem(mPisition))) {
                holder.removeBottomView();
                mLastClickObj = null;

            } else {
                // If the old row's tag is not a ViewHolder, nothing changes and the old item stays
                // recorded as expanded.
                Object lastTag = mSelecedItemView.getTag();
                if (lastTag instanceof ViewHolder) {
                    ViewHolder lastHolderTag = (ViewHolder) lastTag;
                    lastHolderTag.removeBottomView();
                    holder.addBottomView();
                    checkViewBottom((View) v.getParent(), mListView, mPisition);
                    mLastClickObj = (HistoryInfo) mAdapter.getItem(mPisition);
                    mSelecedItemView = (ViewGroup) v.getParent();
                }
            }
        }
    }

    /**
     * Scroll the list so that the expanded item is fully visible.
     * 
     * @param view
     * @param listView
     * @param position
     */
    private static void checkViewBottom(View view, ListView listView, int position) {
        // The row's own height stands in for the expanded height: with bottom 900, height 120 and
        // list height 960, 900 + 120 > 960, so the list scrolls by 60 px over 400 ms.
        if (view.getBottom() + view.getHeight() > listView.getHeight()) {
            // Smooth scrolling is tried on API 8 and up when rows remain below the last visible
            // one. Otherwise the list jumps so that the row's position is selected.
            if (Build.VERSION.SDK_INT >= 8
                    && listView.getLastVisiblePosition() < listView.getAdapter().getCount() - 1) {
                LoadSmoothScrollBy(listView, "smoothScrollBy", view.getBottom() + view
                        .getHeight() - listView.getHeight(), 400);
            } else {
                listView.setSelection(position);
            }
        }
    }

    /**
     * 通过反射调用ListView的平滑滚动方法
     * 
     * @param listView
     * @param methodName
     * @param distance
     * @param duration
     */
    private static void LoadSmoothScrollBy(ListView listView, String methodName, int distance,
            int duration) {
        // getMethod looks up a public smoothScrollBy(int, int) by name. Any failure is printed and
        // swallowed, so the list just does not scroll.
        try {

            @SuppressWarnings("rawtypes")
            Class<? extends ListView> listClass = listView.getClass();

            @SuppressWarnings("unchecked")
            Method method = listClass.getMethod(methodName, int.class, int.class);
            method.invoke(listView, distance, duration);

        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param uri
     * @return
     */
    private static boolean isApk(Uri uri) {
        // An APK is recognised by the MIME category of the file at the URI's path.
        final MimeTypeUtils.MimeType.Category category = MimeTypeUtils.getCategory(new File(uri.getPath()));
        return MimeTypeUtils.MimeType.Category.APK == category;
    }

    private static boolean isApkInstall(Context ctx, String packageName) {
        return AppUtils.isApkInstalled(ctx, packageName);
    }

    /**
     * 转发文件
     */
    private static void zhuanfaFile(HistoryInfo info, Context ctx) {

        // Forwarding stops at once when ApCreateRestrictTipDlg.isCreateApValid reports that the
        // result is not valid.
        ApCreateRestrictTipDlg result = ApCreateRestrictTipDlg.isCreateApValid(ctx);
        if (!result.isCreateApValid()) {
            return;
        }

        File file = new File(info.mPath);
        // A history entry whose file has since gone shows a toast and sends nothing.
        if (!file.exists()) {
            ToastUtils.showToast(ctx, R.string.qihoo_fc_your_file_2_share_not_exist);
            return;
        }

        ShareCircleManager manager = ShareCircleManager.getInstance(ctx);
        SendItem item = new SendItem(file.getName(), file.getAbsolutePath(), info.mFileType);
        item.setSize(info.mSize);
        List<SendItem> items = new ArrayList<SendItem>();

        // A thumbnail is attached only when its path is non-empty and the file exists on disk.
        String thumbPath = info.getProrityThumbPath();
        if (!TextUtils.isEmpty(thumbPath)) {
            File thumbFile = new File(thumbPath);
            if (thumbFile.exists()) {
                item.setThumbPath(thumbPath);
            }
        }

        items.add(item);
        // The one-item list is handed to the manager before SendingActivity starts.
        manager.setSendItemList(items);

        Intent intent = new Intent(ctx, SendingActivity.class);
        ctx.startActivity(intent);
    }

    /**
     * Gets the item from the bar's delete button. The implementer is expected to update the data
     * and call refreshData.
     */
    public interface HistoryAdapterListener {
        void deleteItem(HistoryInfo info);
    }
}
