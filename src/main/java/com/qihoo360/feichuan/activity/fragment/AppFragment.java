/*
 * Shows the app entries held in DataCenter's sAppInfoList as a selectable grid, with a select-all
 * toggle and a total count. The fragment registers with DataCenter for selection-change and
 * load-finished callbacks in onCreateView and unregisters in onDestroyView. Selection state lives
 * in each AppInfo's selected flag, so the grid, the select-all control and DataCenter all read the
 * same objects. The toggle paths flip those flags and then reach DataCenter.changeSelectedFile.
 * Items that become selected report their image's window position, size and drawable to the
 * hosting activity through ShareContentItemClicked.
 */
package com.qihoo360.feichuan.activity.fragment;

import com.qihoo360.groupshare.fragment.ShareContentItemClicked;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.business.media.model.AppInfo;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.util.Utils;
import com.qihoo360.qikulog.Log;

import java.util.List;

public class AppFragment extends Fragment implements DataCenter.DataCenterChangedCallBack,
        DataCenter.DataLoadTaskEndCallBack {

    private LinearLayout ll_bar_loading;
    private GridView appGridView;
    private AppGridViewAdapter appGridViewAdapter;


    private ImageView selecedallImageView;
    private TextView selectAllText;
    private TextView selectedCountText;
    private LinearLayout selectAllView;

    private LinearLayout nodata;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.app_listview, container, false);


        ll_bar_loading = (LinearLayout) v.findViewById(R.id.app_ll_bar_loading);
        nodata = (LinearLayout) v.findViewById(R.id.nodata);


        selectAllView = (LinearLayout) v.findViewById(R.id.app_selectall);
        selectAllText = (TextView) v.findViewById(R.id.app_selectall_txt);
        selectedCountText = (TextView) v.findViewById(R.id.app_selectcount);
        selecedallImageView = (ImageView) v.findViewById(R.id.app_selectedall);
        selectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The select-all icon's own selected state decides the direction. When it is not
                // selected, every AppInfo is marked selected; otherwise every one is cleared. The
                // label then switches to offer the opposite action.
                if (!selecedallImageView.isSelected()) {
                    for (AppInfo appInfo : DataCenter.getInstance().sAppInfoList) {
                        appInfo.selected = true;
                    }
                    selecedallImageView.setSelected(true);
                    selectAllText.setText(getString(R.string.disSelectedAll));
                } else {
                    for (AppInfo appInfo : DataCenter.getInstance().sAppInfoList) {
                        appInfo.selected = false;
                    }
                    selectAllText.setText(getString(R.string.selectedAll));
                    selecedallImageView.setSelected(false);
                }
                // updateList rebinds the adapter to sAppInfoList and redraws. changeSelectedFile
                // is called afterwards so DataCenter sees the new flags.
                appGridViewAdapter.updateList();
                DataCenter.getInstance().changeSelectedFile();
            }
        });


        appGridView = (GridView) v.findViewById(R.id.app_gridlist);
        // Created with a null list, so the grid starts empty (getCount returns 0) until updateList
        // attaches sAppInfoList.
        appGridViewAdapter = new AppGridViewAdapter(getActivity(), null);
        appGridView.setAdapter(appGridViewAdapter);
        appGridView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (appGridViewAdapter != null) {
                            AppInfo appInfo = (AppInfo) appGridViewAdapter.getItem(position);
                            // Flips only the tapped item's flag and repaints just its cell through
                            // updateItem, not the whole grid. listenSelectItem then syncs the
                            // select-all state and notifies DataCenter.
                            appInfo.selected = !appInfo.selected;
                            appGridViewAdapter.updateItem(position, appInfo);
                            listenSelectItem();
                        }
                    }
                });

        // The cast requires the hosting activity to implement ShareContentItemClicked; if it does
        // not, a ClassCastException is thrown here.
        appGridViewAdapter.setShareContentItemClickedListener((ShareContentItemClicked) getActivity());

        // Registered here and removed in onDestroyView, so DataCenter calls back only while this
        // view hierarchy exists.
        DataCenter.getInstance().addDataCenterChangedCallBack(this);
        DataCenter.getInstance().addDataLoadTaskEndCallBack(this);


        // If DataCenter already holds apps, the grid is filled at once. Otherwise, if hasAppLoaded
        // is set, onDataLoadAppEnd is run directly to show the result. If neither holds, the
        // loading bar stays until DataCenter calls onDataLoadAppEnd.
        if (DataCenter.getInstance().sAppInfoList.size() > 0) {
            ll_bar_loading.setVisibility(View.GONE);
            appGridView.setVisibility(View.VISIBLE);
            nodata.setVisibility(View.GONE);
            if (DataCenter.getInstance().sAppInfoList.size() <= 0) {
                nodata.setVisibility(View.VISIBLE);
            }
            appGridViewAdapter.updateList();
            // The count is the full list size, not the number selected. For example, 12 apps give
            // the "all" label followed by （12）.
            selectedCountText.setText(getString(R.string.all) + "（" + DataCenter.getInstance().sAppInfoList.size() + "）");
        } else {
            if (DataCenter.getInstance().hasAppLoaded) {
                onDataLoadAppEnd();
            }
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        DataCenter.getInstance().removeDataCenterChangedCallBack(this);
        DataCenter.getInstance().removeDataLoadTaskEndCallBack(this);
        super.onDestroyView();
    }

    /**
     * Returns true only when the list is non-null, non-empty and every AppInfo is selected. For
     * example, 3 apps with 2 selected give false. A null or empty list also gives false, so
     * select-all never shows as active when there is nothing to select. changeSelectedFile runs
     * first, so every caller also notifies DataCenter.
     */
    private boolean checkAllIsSelected() {
        DataCenter.getInstance().changeSelectedFile();
        if (DataCenter.getInstance().sAppInfoList != null && DataCenter.getInstance().sAppInfoList.size() > 0) {
            for (AppInfo appInfo : DataCenter.getInstance().sAppInfoList) {
                if (!appInfo.selected) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Exceptions are swallowed; getString, for example, throws IllegalStateException when the
     * fragment is not attached.
     */
    private void listenSelectItem() {
        try {
            if (checkAllIsSelected()) {
                selectAllText.setText(getString(R.string.disSelectedAll));
                selecedallImageView.setSelected(true);
            } else {
                selectAllText.setText(getString(R.string.selectedAll));
                selecedallImageView.setSelected(false);
            }
        } catch (Exception e) {

        }
    }


    /**
     * DataCenter calls this when selection changes. It re-syncs the select-all control and redraws
     * all cells from the shared flags.
     */
    @Override
    public void onSelectedDataChanged() {
        listenSelectItem();
        appGridViewAdapter.updateList();
    }

    @Override
    public void onDataLoadAppEnd() {
        try {
            // reSelectedApp is called before anything is redrawn, so the grid reflects whatever
            // flags it sets.
            DataCenter.getInstance().reSelectedApp();
            ll_bar_loading.setVisibility(View.GONE);
            appGridView.setVisibility(View.VISIBLE);
            nodata.setVisibility(View.GONE);
            // The grid is made visible either way. The no-data view is shown on top only when the
            // loaded list has no entries.
            if (DataCenter.getInstance().sAppInfoList.size() <= 0) {
                nodata.setVisibility(View.VISIBLE);
            }
            appGridViewAdapter.updateList();
            selectedCountText.setText(getString(R.string.all) + "（" + DataCenter.getInstance().sAppInfoList.size() + "）");
            Log.i("Load", "App loadEnd size= " + DataCenter.getInstance().sAppInfoList.size());
        } catch (Exception e) {
            Log.e("AppFragment", e.getLocalizedMessage());
        }

    }

    /**
     * Image, video and music load events do not concern this fragment.
     */
    @Override
    public void onDataLoadImageEnd() {

    }

    @Override
    public void onDataLoadVideoEnd() {

    }

    @Override
    public void onDataLoadMusicEnd() {

    }

    /**
     * Rows come from appList, which updateList replaces with sAppInfoList. Cells therefore share
     * AppInfo objects with DataCenter, and a flag change made here is seen everywhere.
     */
    public class AppGridViewAdapter extends BaseAdapter {

        private List<AppInfo> appList;
        private Context mContext;
        private ShareContentItemClicked mShareContentItemClickedListener = null;


        public AppGridViewAdapter(Context context, List<AppInfo> list) {
            mContext = context;
            this.appList = list;
        }

        public void setShareContentItemClickedListener(ShareContentItemClicked listener) {
            this.mShareContentItemClickedListener = listener;
        }

        public void removeListener() {
            mShareContentItemClickedListener = null;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return appList == null ? 0 : appList.size();
        }

        @Override
        public Object getItem(int position) {
            return appList == null ? null : appList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Although private, this is reachable from the enclosing fragment, because the adapter is
         * an inner class.
         */
        private void updateList() {
            this.appList = DataCenter.getInstance().sAppInfoList;
            this.notifyDataSetChanged();
        }


        /**
         * Updates one cell without rebinding the grid. The adapter position becomes a child index
         * by subtracting the first visible position: position 14 with first visible 12 gives child
         * 2. The image's location, size and drawable are reported only when the item has just
         * become selected.
         */
        public void updateItem(int position, AppInfo appInfo) {
            int visiblePosition = appGridView.getFirstVisiblePosition();
            if (position - visiblePosition >= 0) {
                View view = appGridView.getChildAt(position - visiblePosition);
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.selectIcon.setSelected(appInfo.selected);
                if (appInfo.selected) {
                    // xy receives the image's left and top in window coordinates.
                    int[] xy = new int[2];
                    holder.image.getLocationInWindow(xy);
                    if (mShareContentItemClickedListener != null) {
                        mShareContentItemClickedListener.onItemClicked(xy[0], xy[1], holder.image.getWidth(), holder.image.getHeight(),holder.image.getDrawable());
                    }
                }
            }
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are looked up once per inflated cell and cached in its tag. Recycled cells
            // fetch the holder back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext)
                        .inflate(R.layout.app_gridview_item, null);
                holder.image = (ImageView) convertView.findViewById(R.id.grid_app_image);
                holder.selectIcon = (ImageView) convertView.findViewById(R.id.grid_app_check);
                holder.appName = (TextView) convertView.findViewById(R.id.grid_app_name);
                holder.appSize = (TextView) convertView.findViewById(R.id.grid_app_size);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (null != appList && appList.size() > 0) {
                final AppInfo appInfo = appList.get(position);
                holder.selectIcon.setSelected(appInfo.selected);
                final ViewHolder finalHolder = holder;
                // A new listener is attached on every bind. It captures the AppInfo for this
                // position, not the one a recycled cell showed before.
                holder.selectIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is taken from the icon's state before the icon is toggled, so
                        // both end up equal. The animation callback below fires only on the
                        // transition to selected.
                        appInfo.selected = !v.isSelected();
                        v.setSelected(!v.isSelected());
                        listenSelectItem();
                        //回调动画
                        if (v.isSelected()) {
                            int[] xy = new int[2];
                            finalHolder.image.getLocationInWindow(xy);
                            if (mShareContentItemClickedListener != null) {
                                mShareContentItemClickedListener.onItemClicked(xy[0], xy[1], finalHolder.image.getWidth(), finalHolder.image.getHeight(),finalHolder.image.getDrawable());
                            }
                        }
                    }
                });
                holder.appName.setText(appInfo.fileDisplayName);
                holder.appSize.setText(Utils.sizeToString(appInfo.fileSize));
                if (holder.image != null) {
                    ImageLoader.getInstance().displayImage("file://" + appInfo.thumbnail_path, holder.image);
                }
            }
            return convertView;
        }


        private class ViewHolder {
            ImageView selectIcon;
            ImageView image;
            TextView appName;
            TextView appSize;
        }
    }

}
