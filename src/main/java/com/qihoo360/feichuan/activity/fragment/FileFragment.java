/*
 * Lets the user browse local storage and check files into the shared DataCenter selection. It
 * starts from a panel of storage tiles and app, document and archive counts, and moves into a
 * folder or category list with a breadcrumb bar. Each listing runs in MyAsyncTask: its background
 * step fills tempData from a folder or a type query, and its onPostExecute moves that into the
 * static data list behind BaseListViewAdapter and then refreshes the list. Checkbox changes go
 * through checkedChanged into DataCenter. The fragment registers as a DataCenter callback in
 * onCreate and redraws or clears its checks in onSelectedDataChanged. onCreateView must run first,
 * since it binds every view the other methods use.
 */
package com.qihoo360.feichuan.activity.fragment;

import com.qihoo360.groupshare.fragment.ShareContentItemClicked;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo360.feichuan.FastTransferApplication;
import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.business.media.model.FileBaseInfo;
import com.qihoo360.feichuan.business.media.model.OtherFileInfo;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.util.SDCardUtils;
import com.qihoo360.feichuan.util.Utils;
import com.qihoo360.filebrowser.netdisk.bean.CommonFileInfoBean;
import com.qihoo360.filebrowser.netdisk.controller.NetDiskCallback;
import com.qihoo360.filebrowser.netdisk.controller.ProxyListener;
import com.qihoo360.filebrowser.netdisk.utils.FileType;
import com.qihoo360.filebrowser.netdisk.utils.FileUtils;
import com.qihoo360.filebrowser.netdisk.utils.SortUtils;
import com.qihoo360.filebrowser.netdisk.utils.SystemUtils;
import com.qihoo360.filebrowser.netdisk.view.BaseListViewAdapter;
import com.qihoo360.qikulog.Log;
import com.qihoo360.xysdk.wifi.util.GlobalThread;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择文件浏览
 *
 */
public class FileFragment extends Fragment implements DataCenter.DataCenterChangedCallBack {

    private static final int MESSAGE_UPLOAD_BATCH_FILE_SUCCESS = 1003;
    /**
     * Static, so every instance of this fragment shares one list. init hands it to the adapter,
     * clickListItem and checkedChanged read beans from it by list position, and listing tasks
     * replace its contents in onPostExecute by clearing it and copying tempData in.
     */
    public static ArrayList<CommonFileInfoBean> data = new ArrayList<CommonFileInfoBean>();
    /**
     * Set to true by every finished task, whether listing or counting, and not reset anywhere in
     * this class.
     */
    public boolean pageLoadEnd = false;
    /**
     * Reset in onCreateView and set by onResume once the three category counts have been written.
     * setUserVisibleHint re-runs onResume on becoming visible only while this is still false.
     */
    private boolean hadSetTv = false;
    private LinearLayout loadingLayout;
    private RelativeLayout fb_main_view, fragment_fb_fileview;
    private ProgressBar progressBar;
    /**
     * Counts for the app, archive and document tiles. The count task writes all three from a
     * worker thread, and loadDataFromLocalByType overwrites the one matching its type with its
     * listing size; both then post the three values to their TextViews, while initSortCtgCount
     * only zeroes them.
     */
    private int appCount = 0, zipCount = 0, docCount = 0;
    private TextView tv_mem_inner_storage, tv_mem_sd1_storage, tv_mem_sd2_storage,
            tv_mem_sd3_storage, tv_mem_sd4_storage, tv_app_count, tv_zip_count, tv_doc_count;
    private RelativeLayout rl_inner_mem, rl_mem_sd1, rl_mem_sd2, rl_mem_sd3, rl_mem_sd4,
            rl_go_fb_app, rl_go_fb_zip, rl_go_fb_doc;
    private HorizontalScrollView qpathHscrollView;
    private LinearLayout qlLayout;
    private ListView baseListView;
    private BaseListViewAdapter mListAdapter;
    /**
     * currentPath holds a real folder path, the root marker "/NetdiskLocalRootPath" for the list
     * of storage volumes, or an empty string for a category listing. parentPath is what
     * backToParentPath loads next: it is the root marker at a storage root and empty at the root
     * marker itself.
     */
    private String parentPath = "", currentPath = "";// 当前路径
    /**
     * Hand-off buffer between threads: the background loaders clear and fill it, and onPostExecute
     * copies it into data and clears it again.
     */
    private ArrayList<CommonFileInfoBean> tempData = new ArrayList<CommonFileInfoBean>(); // 当前路径下的文件夹和文件
    /**
     * Beans checked in this fragment, kept in step with DataCenter.fileSelectedList by
     * checkedChanged; it uses contains and remove on the bean object rather than on its path.
     */
    private ArrayList<CommonFileInfoBean> selectedBeanList = new ArrayList<CommonFileInfoBean>();
    /**
     * init sets 7 for browsing by path, and initWithType sets 3601, 3602 or 3603 for the app,
     * document and archive categories. Loads started by navigation inside a folder pass 0 without
     * changing this field.
     */
    private int fileType = 0;
    /**
     * Number of entries the latest load produced: every visible entry for a category load, but
     * only files, not folders, for a folder load.
     */
    private int fileTotal = 0;

    /**
     * 重写异步请求回调类
     */
    private NetDiskCallback callback = new NetDiskCallback() {
    };
    /**
     * Slot for the current listing task only. Count tasks are started without being stored here,
     * so a new listing never cancels them.
     */
    private MyAsyncTask myAsyncTask; // 加载本地文件数据异步任务
    /**
     * Used to post the delayed breadcrumb scroll back to the thread that created the fragment.
     */
    private Handler mHandler = new Handler();

    private View v;
    /**
     * Storage paths other than the internal one; index 0 to 3 map onto the sd1 to sd4 tiles.
     * Filled in onCreate, and fetched again in onCreateView if that gave null or an empty list.
     */
    private List<String> sdCardList;
    /**
     * Set by goFolderWithPath, then read and reset by the next listing task's onPostExecute, which
     * checks every listed file whose path is in shareFileList.
     */
    private boolean isShareMode = false;

    /**
     * Paths to check once the shared folder is listed. goFolderWithPath stores the caller's list
     * object itself, so clearing it in onPostExecute also empties the caller's list.
     */
    private List<String> shareFileList = new ArrayList<String>();

    /**
     * DataCenter callback. While DataCenter holds at least one selected file, the list is only
     * redrawn from the shared checked map. When the selection is null or empty, every check is
     * wiped through clearAllSelect.
     */
    @Override
    public void onSelectedDataChanged() {
        if (DataCenter.getInstance().sFileInfoList != null && DataCenter.getInstance().sFileInfoList.size() > 0) {
            refresh();
        } else {
            clearAllSelect();
        }
    }

    /**
     * Pager visibility drives the lifecycle by hand. Becoming visible while resumed calls onResume
     * again, but only until the counts have been shown; becoming hidden always calls onPause.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (!hadSetTv && isVisibleToUser && isResumed()) {
            onResume();
        } else if (!isVisibleToUser) {
            onPause();
        }
    }

    /**
     * Writes the category counts only when the fragment is visible and at least one count is
     * non-zero. With all three at zero, the count views keep whatever text they already had.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            // Any exception here is swallowed and hadSetTv stays false, so the next visible hint
            // tries again.
            try {
                if ((appCount + zipCount + docCount) > 0) {
                    tv_app_count.setText("" + appCount);
                    tv_zip_count.setText("" + zipCount);
                    tv_doc_count.setText("" + docCount);
                    hadSetTv = true;
                }
            }catch (Exception e){

            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Binds the landing panel and the file view, fills in the storage tiles, then starts the root
     * listing and the category count. Rebuilding the view resets hadSetTv so that the counts are
     * written again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        hadSetTv = false;
        v = inflater.inflate(R.layout.fragment_filebrowser, container, false);
        progressBar = (ProgressBar) v.findViewById(R.id.fragment_fb_progressBar);
        // The progress bar stays hidden; loading is shown through loadingLayout, which
        // onPreExecute makes visible.
        progressBar.setVisibility(View.GONE);

        rl_inner_mem = (RelativeLayout) v.findViewById(R.id.rl_inner_mem);
        rl_mem_sd1 = (RelativeLayout) v.findViewById(R.id.rl_mem_sd1);
        rl_mem_sd2 = (RelativeLayout) v.findViewById(R.id.rl_mem_sd2);
        rl_mem_sd3 = (RelativeLayout) v.findViewById(R.id.rl_mem_sd3);
        rl_mem_sd4 = (RelativeLayout) v.findViewById(R.id.rl_mem_sd4);
        rl_go_fb_app = (RelativeLayout) v.findViewById(R.id.rl_go_fb_app);
        rl_go_fb_zip = (RelativeLayout) v.findViewById(R.id.rl_go_fb_zip);
        rl_go_fb_doc = (RelativeLayout) v.findViewById(R.id.rl_go_fb_doc);
        fragment_fb_fileview = (RelativeLayout) v.findViewById(R.id.fragment_fb_fileview);
        fb_main_view = (RelativeLayout) v.findViewById(R.id.fb_main_view);

        tv_mem_inner_storage = (TextView) v.findViewById(R.id.tv_mem_inner_storage);
        tv_mem_sd1_storage = (TextView) v.findViewById(R.id.tv_mem_sd1_storage);
        tv_mem_sd2_storage = (TextView) v.findViewById(R.id.tv_mem_sd2_storage);
        tv_mem_sd3_storage = (TextView) v.findViewById(R.id.tv_mem_sd3_storage);
        tv_mem_sd4_storage = (TextView) v.findViewById(R.id.tv_mem_sd4_storage);
        tv_app_count = (TextView) v.findViewById(R.id.tv_app_count);
        tv_zip_count = (TextView) v.findViewById(R.id.tv_zip_count);
        tv_doc_count = (TextView) v.findViewById(R.id.tv_doc_count);

        // Each tile gets its own FileBrowserListener. The listener keeps no state, so all eight
        // act as one switch on the clicked view id.
        rl_inner_mem.setOnClickListener(new FileBrowserListener());
        rl_go_fb_app.setOnClickListener(new FileBrowserListener());
        rl_go_fb_zip.setOnClickListener(new FileBrowserListener());
        rl_go_fb_doc.setOnClickListener(new FileBrowserListener());
        rl_mem_sd1.setOnClickListener(new FileBrowserListener());
        rl_mem_sd2.setOnClickListener(new FileBrowserListener());
        rl_mem_sd3.setOnClickListener(new FileBrowserListener());
        rl_mem_sd4.setOnClickListener(new FileBrowserListener());

        // onCreate already fetched this list; it is fetched again only if that gave null or
        // nothing.
        if (sdCardList == null || sdCardList.size() <= 0) {
            sdCardList = FileUtils.getAllSdPathWithouInner(FastTransferApplication.getInstance());
        }

        String innerPath = FileUtils.getInnerSDCardPath();
        SDCardUtils.DiskStat innerDisk = SDCardUtils.getDiskCapacity(innerPath);
        // The internal storage line is filled only when both the path and its capacity are known.
        // It shows the used size in one color, then a slash and the total size in another.
        if (innerDisk != null && !TextUtils.isEmpty(innerPath)) {
            tv_mem_inner_storage.setText(Html.fromHtml(String.format("<font color=\"#5da4ec\">%1$s</font><font color=\"#808080\"> / %2$s</font>", Utils.sizeToStringDu(innerDisk.used), Utils.sizeToStringDu(innerDisk.total, true))));
        }

        if (sdCardList != null && sdCardList.size() >= 1) {
            // The switch enters at the volume count and falls through downwards. With two extra
            // volumes it fills and shows sd2 from index 1, then falls into case 1 for sd1 at index
            // 0. A volume whose capacity is null still has its tile shown, with no size text. A
            // list of more than four matches no case, so no SD tile is shown.
            int sPosition = sdCardList.size();
            // 各存储卡依次显示，逐级向下贯穿
            switch (sPosition) {
                case 4:
                    SDCardUtils.DiskStat sdDisk4 = SDCardUtils.getDiskCapacity(sdCardList.get(3));
                    if (sdDisk4 != null) {
                        tv_mem_sd4_storage.setText(Html.fromHtml(String.format("<font color=\"#5da4ec\">%1$s</font><font color=\"#808080\"> / %2$s</font>", Utils.sizeToStringDu(sdDisk4.used), Utils.sizeToStringDu(sdDisk4.total, true))));
                    }

                    rl_mem_sd4.setVisibility(View.VISIBLE);
                case 3:
                    SDCardUtils.DiskStat sdDisk3 = SDCardUtils.getDiskCapacity(sdCardList.get(2));
                    if (sdDisk3 != null) {
                        tv_mem_sd3_storage.setText(Html.fromHtml(String.format("<font color=\"#5da4ec\">%1$s</font><font color=\"#808080\"> / %2$s</font>", Utils.sizeToStringDu(sdDisk3.used), Utils.sizeToStringDu(sdDisk3.total, true))));
                    }

                    rl_mem_sd3.setVisibility(View.VISIBLE);
                case 2:
                    SDCardUtils.DiskStat sdDisk2 = SDCardUtils.getDiskCapacity(sdCardList.get(1));
                    if (sdDisk2 != null) {
                        tv_mem_sd2_storage.setText(Html.fromHtml(String.format("<font color=\"#5da4ec\">%1$s</font><font color=\"#808080\"> / %2$s</font>", Utils.sizeToStringDu(sdDisk2.used), Utils.sizeToStringDu(sdDisk2.total, true))));
                    }

                    rl_mem_sd2.setVisibility(View.VISIBLE);
                case 1:
                    SDCardUtils.DiskStat sdDisk1 = SDCardUtils.getDiskCapacity(sdCardList.get(0));
                    if (sdDisk1 != null) {
                        tv_mem_sd1_storage.setText(Html.fromHtml(String.format("<font color=\"#5da4ec\">%1$s</font><font color=\"#808080\"> / %2$s</font>", Utils.sizeToStringDu(sdDisk1.used), Utils.sizeToStringDu(sdDisk1.total, true))));
                    }

                    rl_mem_sd1.setVisibility(View.VISIBLE);
            }

        }

        // init starts the listing load; the count task runs on its own and leaves the listing
        // running.
        initFileBrowser();
        initSortCtgCount();

        return v;
    }

    /**
     * Registers for DataCenter selection changes for the whole fragment lifetime; onDestroy
     * removes the same registration, so the two must stay paired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DataCenter.getInstance().addDataCenterChangedCallBack(this);
        sdCardList = FileUtils.getAllSdPathWithouInner(FastTransferApplication.getInstance());
    }

    /**
     * Unregisters before the superclass teardown so DataCenter stops calling back into a destroyed
     * fragment.
     */
    @Override
    public void onDestroy() {
        DataCenter.getInstance().removeDataCenterChangedCallBack(this);
        super.onDestroy();
    }

    /**
     * Zeroes the three counts before the count task runs, so onResume writes nothing until the
     * task has stored new values. The task is started from a GlobalThread worker, not the UI
     * thread.
     */
    private void initSortCtgCount(){
        appCount = 0;
        zipCount = 0;
        docCount = 0;

        GlobalThread.threadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                onlyLoadDataCount(FastTransferApplication.getInstance());
            }
        });
    }

    /**
     * Passes the empty NetDiskCallback field to the ProxyListener singleton and opens the root
     * listing. This runs on every onCreateView, so the same callback object is passed to
     * addCallback each time the view is rebuilt.
     */
    private void initFileBrowser() {
        /**
         * 给ProxyListener类单例对象添加回调对象
         */
        ProxyListener.getInstance(FastTransferApplication.getInstance()).addCallback(callback);
        init();
    }

    /**
     * 清空所有选中的文件
     */
    public void clearAllSelect() {
        // Clears the shared selected-path list and the checked map, leaving
        // DataCenter.sFileInfoList as it is. The list is redrawn only when the checked map exists.
        if(DataCenter.getInstance().fileSelectedList != null) {
            DataCenter.getInstance().fileSelectedList.clear();
        }
        if(DataCenter.getInstance().fileCheckedItems != null) {
            DataCenter.getInstance().fileCheckedItems.clear();
            refresh();
        }
    }

    /**
     * Opens a category listing: an empty curPath makes MyAsyncTask route to
     * loadDataFromLocalByType. It relies on qlLayout, which init has already bound during
     * onCreateView.
     */
    private void initWithType(final int fileType, String curPath) {
        if (TextUtils.isEmpty(curPath)) {
            curPath = "";
        }
        this.fileType = fileType;
        this.currentPath = curPath;
        // "/".split("/") yields an empty array, so the breadcrumb is rebuilt with only the back
        // item and no path segments.
        setPath("/");
        // The load starts from a GlobalThread worker. loadLocalDataTask is synchronized because
        // both worker threads and UI click handlers reach it.
        GlobalThread.threadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                loadLocalDataTask(getActivity(), currentPath, FileFragment.this.fileType);
            }
        });
    }

    /**
     * Opens the list of storage volumes through the root marker path.
     */
    private void init() {
        init(7, "/NetdiskLocalRootPath");
    }

    /**
     * Opens a folder path in path-browsing mode 7.
     */
    private void init(String filePath) {
        init(7, filePath);
    }

    /**
     * fileType用于加载本地文件时过滤类型，currentPath为当前文件夹路径
     */
    private void init(int fileType, String currentPath) {
        // Each call rebinds the list views, builds a new adapter over the static data list and
        // starts a new listing. Calling it on every tile click therefore replaces the previous
        // adapter and listing task.
        this.fileType = fileType;
        this.currentPath = currentPath;
        baseListView = (ListView) v.findViewById(R.id.netdisk_upload_select_layout_listview);
        qlLayout = (LinearLayout) v.findViewById(R.id.qpath_box_layout);
        qpathHscrollView = (HorizontalScrollView) v.findViewById(R.id.qpath_hscroll_view);
        qpathHscrollView.setVisibility(View.VISIBLE);
        loadingLayout = (LinearLayout) v.findViewById(R.id.netdisk_upload_select_layout_loading);
        // The breadcrumb row is made visible for any path other than the root marker. Nothing in
        // this class hides it again, so it stays visible after the first folder.
        if (!"/NetdiskLocalRootPath".equalsIgnoreCase(this.currentPath)) {
            qlLayout.setVisibility(View.VISIBLE);
        }

        // In mode 7 the breadcrumb is built from the display form of currentPath that
        // FileUtils.getDisplayPath returns.
        if (this.fileType == 7) {
            // 上传选择界面，根目录显示本地文件根目录（手机文件夹、SD卡）
            qpathHscrollView.setVisibility(View.VISIBLE);
            setPath(getFullPath());
        }
        baseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clickListItem(position);
            }
        });
        mListAdapter = new BaseListViewAdapter(getActivity(), data);
        mListAdapter.setListView(baseListView);
        mListAdapter.setItemLayoutType(1);
        mListAdapter.setListType(3);
        mListAdapter.setOnItemImgButtonClickListener(new BaseListViewAdapter.OnItemImgButtonClickListener() {
            @Override
            public void onClick(View v, int position) {
            }
        });
        mListAdapter.setOnItemCheckedChangeListener(new BaseListViewAdapter.OnItemCheckedChangeListener() {
            @Override
            public void onCheckedChanged(int position, View v, boolean isChecked) {
                checkedChanged(position, isChecked);
            }
        });
        // The hosting activity must implement ShareContentItemClicked, or this cast throws
        // ClassCastException.
        mListAdapter.setShareContentItemClickedListener((ShareContentItemClicked) getActivity());
        // Seeds the shared checked map with each bean's own isChecked flag, keyed by local path,
        // before the adapter reads it. An existing entry for the same path is overwritten.
        int len = data.size();
        CommonFileInfoBean infoBean = null;
        for (int i = 0; i < len; i++) {
            infoBean = data.get(i);
            if (null != infoBean)
                DataCenter.getInstance().fileCheckedItems.put(infoBean.getLocalPath(), infoBean.isChecked());
        }
        mListAdapter.setCheckedItems(DataCenter.getInstance().fileCheckedItems);
        baseListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        baseListView.setAdapter(mListAdapter);
        baseListView.setVisibility(View.VISIBLE);
        baseListView.requestFocus();
        // Turns on the adapter's long-click mode; checkedChanged does the same again on every
        // toggle.
        enterMultiChoiceMode();
        baseListView.setLongClickable(false);

        // The first listing starts off the UI thread through GlobalThread, and MyAsyncTask posts
        // its own view changes back to the UI thread.
        GlobalThread.threadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                loadLocalDataTask(getActivity(), FileFragment.this.currentPath, FileFragment.this.fileType);
            }
        });
    }

    /**
     * 设置文件路径
     */
    public void setPath(String path) {
        // Rebuilds the breadcrumb from a display path. Segment i targets currentPath with size-1-i
        // trailing segments cut off, segment 0 targets the root marker, and the last targets
        // currentPath itself. The trailing segments of the display path must therefore line up
        // with those of currentPath.
        if (!TextUtils.isEmpty(path)) {
            qlLayout.removeAllViews();
            String[] paths = path.split("/");
            ArrayList<String> tempList = new ArrayList<String>();
            int size = paths.length;
            int temp = 0;
            String tempPath = "";
            tempPath = currentPath;
            // For path "/a/b", split gives ["", "a", "b"] and size 3. Index 0 maps to the root
            // marker, index 1 to currentPath with one segment cut, and index 2 to currentPath.
            // addChildPath then skips the empty first segment, so only "a" and "b" follow the back
            // item.
            for (int i = 0; i < size; i++) {
                if (i == (size - 1)) {
                    tempList.add(currentPath);
                } else if (i == 0) {
                    tempList.add("/NetdiskLocalRootPath");
                } else {
                    tempPath = currentPath;
                    temp = size - 1 - i;
                    for (int k = 0; k < temp; k++) {
                        int lastFirst = tempPath.lastIndexOf('/');
                        // Once currentPath has no separator left, further cuts are skipped and the
                        // shorter prefix is reused.
                        if (-1 != lastFirst) {
                            tempPath = tempPath.substring(0, lastFirst);
                        }
                    }
                    tempList.add(tempPath);
                }
            }
            // The back item always comes first, even when the path has no segments.
            addBackPath();
            int len = paths.length;
            for (int idx = 0; idx < len; idx++) {
                addChildPath(paths[idx], idx, tempList.get(idx));
            }
            scrollToRight();
        }
    }

    /**
     * setPath and the breadcrumb clicks split this display form on slashes.
     */
    private String getFullPath() {
        String path = FileUtils.getDisplayPath(FastTransferApplication.getInstance(), currentPath);
        return path;
    }

    // 路径返回处理
    private void addBackPath() {
        // First breadcrumb item, labelled with R.string.file, with id -1 and tag "Home". Its click
        // only swaps the file view back to the landing panel and does not load anything.
        TextView text = (TextView) LayoutInflater.from(FastTransferApplication.getInstance()).inflate(R.layout.coolcloud_netdisk_qpath_item, null).findViewById(R.id.qpath_item);
        text.setMaxWidth(400);
        text.setText(getString(R.string.file));
        text.setId(-1);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fb_main_view.setVisibility(View.VISIBLE);
                fragment_fb_fileview.setVisibility(View.GONE);
            }
        });
        text.setTag("Home");
        qlLayout.addView(text);
    }

    /**
     * Adds one breadcrumb item whose view id is its segment index and whose tag is the real path
     * it opens. Empty segments and negative positions add nothing.
     */
    private void addChildPath(String childNode, int position, String tempPath) {
        if (!TextUtils.isEmpty(childNode)) {
            if (position >= 0) {
                TextView text = (TextView) LayoutInflater.from(FastTransferApplication.getInstance()).inflate(R.layout.coolcloud_netdisk_qpath_item, null).findViewById(R.id.qpath_item);
                text.setMaxWidth(400);
                text.setText(childNode);
                text.setId(position);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {// 点击路径处理
                        // The tag is the real target path. The display path of that target is
                        // split again so that the rebuilt breadcrumb covers only the segments up
                        // to the clicked one.
                        currentPath = v.getTag().toString();
                        String mPath = getFullPath();
                        int position = v.getId();
                        String[] paths = mPath.split("/");
                        // Clicking index 1 whose target displays as "/a" splits to ["", "a"], and
                        // the loop appends "/" and "a/", giving "/a/" for onJump. An index past
                        // the end of that split leaves the click with no effect.
                        if (position >= 0 && position < paths.length) {
                            StringBuffer path = new StringBuffer();
                            int i = 0;
                            for (i = 0; i <= position; i++) {
                                path.append(paths[i] + File.separator);
                            }
                            // Known storage roots get the root marker as parent. Other folders
                            // take FileUtils.getParentFilePath with its last character dropped, so
                            // that result must not be empty.
                            if (SystemUtils.SDCARD_PATH.equalsIgnoreCase(currentPath) || "/udisk".equalsIgnoreCase(currentPath) || "/storage/sdcard1".equalsIgnoreCase(currentPath) || "/mnt/sdcard2".equalsIgnoreCase(currentPath)) {// 当前层为SD卡根目录
                                parentPath = "/NetdiskLocalRootPath";
                            } else {
                                parentPath = FileUtils.getParentFilePath(currentPath);
                                parentPath = parentPath.substring(0, parentPath.length() - 1);
                            }

                            // The load starts before the breadcrumb is rebuilt; both steps run
                            // here on the UI thread.
                            loadLocalDataTask(getActivity(), currentPath, 0);
                            onJump(path.toString());
                        }
                    }
                });
                text.setTag(tempPath);
                qlLayout.addView(text);
            }
        }
    }

    /**
     * Rebuilds the breadcrumb for a display path only; it neither loads nor changes currentPath.
     */
    public void onJump(String path) {
        setPath(path);
    }

    // 使HorizontalScrollView滑动到最右边
    private void scrollToRight() {
        // The 30 ms delay gives the items just added a layout pass, so qlLayout.getRight reflects
        // the new width when the scroll view jumps to its end.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                qpathHscrollView.scrollTo(qlLayout.getRight(), 0);
            }
        }, 30);
    }

    /**
     * 列表条目点击处理，文件夹则进入并加载其文件列表
     */
    private void clickListItem(int position) {
        // Only folders with file type 0 are opened: the current and parent paths are taken from
        // the bean, the breadcrumb is rebuilt and a type-0 load starts. Tapping a file only
        // changes the adapter's refresh type, because checking is handled by the checkbox
        // listener.
        int len = data.size();
        if (len > 0 && position < len) {
            CommonFileInfoBean infoBean = data.get(position);
            if (null != infoBean) {
                if (1 == infoBean.isDir()) {
                    if (null != mListAdapter) {
                        mListAdapter.setRefreshType(0);
                    }
                    if (infoBean.getFileType() == 0) {
                        currentPath = data.get(position).getLocalPath();
                        parentPath = data.get(position).getParentPath();
                        qlLayout.setVisibility(View.VISIBLE);
                        setPath(getFullPath());
                        loadLocalDataTask(getActivity(), currentPath, 0);
                    }
                } else {
                    if (null != mListAdapter) {
                        mListAdapter.setRefreshType(2);
                    }
                }
            }
        }
    }

    /**
     * checkbox状态改变后的控制 这里处理两种逻辑：<br>
     * 1.添加或者移除fileselectedlist所选文件<br>
     * 2.fileCheckedItems中对应文件的checkbox状态置为true或者false<br>
     */
    private void checkedChanged(int position, boolean check) {
        // Out-of-range positions are ignored, and only beans of item type 0 change the selection.
        if (position < data.size()) {
            enterMultiChoiceMode();
            CommonFileInfoBean infoBean = data.get(position);
            if (infoBean != null) {
                if (infoBean.getItemType() == 0) {
                    // A file deleted since the listing is rejected with a toast and a redraw, so
                    // neither the checked map nor any selection list changes.
                    if (!FileUtils.isFileExist(infoBean.getLocalPath())) {// 检查文件是否存在
                        Toast.makeText(FastTransferApplication.getInstance(), R.string.coolcloud_netdisk_toast_upload_file_error_unexist, Toast.LENGTH_SHORT).show();
                        refresh();
                        return;
                    }
                    DataCenter.getInstance().fileCheckedItems.put(infoBean.getLocalPath(), check);
                    // Adding is guarded by the path list, so sFileInfoList gains an entry only
                    // when the path is new. Checking the same file twice leaves one entry in each
                    // list.
                    if (check) {
                        if (!DataCenter.getInstance().fileSelectedList.contains(infoBean.getLocalPath())) {
                            DataCenter.getInstance().fileSelectedList.add(infoBean.getLocalPath());
                            addFileToDataCenter(infoBean);
                        }
                        if (!selectedBeanList.contains(infoBean)) {
                            selectedBeanList.add(infoBean);
                        }
                    } else {
                        // Removal mirrors the add: sFileInfoList loses its entry only if the path
                        // was in fileSelectedList.
                        if (DataCenter.getInstance().fileSelectedList.contains(infoBean.getLocalPath())) {
                            DataCenter.getInstance().fileSelectedList.remove(infoBean.getLocalPath());
                            removeFileFromDataCenter(infoBean);
                        }
                        if (selectedBeanList.contains(infoBean)) {
                            selectedBeanList.remove(infoBean);
                        }
                    }
                    // Called after every accepted toggle, including ones that changed no list.
                    DataCenter.getInstance().changeSelectedFile();
                }
            }
        }
    }

    /**
     * Appends an OtherFileInfo built from the bean's path, size, name and file type code, unless
     * an entry with the same filePath is already there. A null list is created first.
     */
    private void addFileToDataCenter(CommonFileInfoBean infoBean){
        if (DataCenter.getInstance().sFileInfoList == null){
            DataCenter.getInstance().sFileInfoList = new ArrayList<OtherFileInfo>();
        }

        boolean hadAdd = false;
        if (DataCenter.getInstance().sFileInfoList.size() > 0){
            for (FileBaseInfo fileBaseInfo : DataCenter.getInstance().sFileInfoList) {
                if (TextUtils.equals(fileBaseInfo.filePath, infoBean.getLocalPath())){
                    hadAdd = true;
                    break;
                }
            }
        }
        if (!hadAdd){
            OtherFileInfo baseInfo = new OtherFileInfo();
            baseInfo.filePath = infoBean.getLocalPath();
            baseInfo.fileSize = infoBean.getFileSize();
            baseInfo.fileName = infoBean.getFileName();
            baseInfo.otherType = infoBean.getFileType();
            DataCenter.getInstance().sFileInfoList.add(baseInfo);
        }
    }

    /**
     * Finds the first entry whose filePath matches and removes it after the loop; with no match
     * nothing changes. A null list is replaced by an empty one first.
     */
    private void removeFileFromDataCenter(CommonFileInfoBean infoBean){
        if (DataCenter.getInstance().sFileInfoList == null){
            DataCenter.getInstance().sFileInfoList = new ArrayList<OtherFileInfo>();
        }

        OtherFileInfo needRemove = null;
        if (DataCenter.getInstance().sFileInfoList.size() > 0){
            for (OtherFileInfo fileBaseInfo : DataCenter.getInstance().sFileInfoList) {
                if (TextUtils.equals(fileBaseInfo.filePath, infoBean.getLocalPath())){
                    needRemove = fileBaseInfo;
                    break;
                }
            }
        }
        if (needRemove != null){
            DataCenter.getInstance().sFileInfoList.remove(needRemove);
        }
    }

    /**
     * 返回父路径
     */
    private void backToParentPath() {
        // Loads parentPath, makes it current, then works out the new parent. A known storage root
        // gets the root marker, the root marker gets an empty parent, and any other folder gets
        // FileUtils.getParentFilePath without its last character. An empty parentPath does
        // nothing.
        if (null != mListAdapter) {
            mListAdapter.setRefreshType(0);
        }
        if (!TextUtils.isEmpty(parentPath)) {
            loadLocalDataTask(getActivity(), parentPath, 0);
            currentPath = parentPath;
            // For currentPath "/storage/sdcard1/Music" with parent "/storage/sdcard1", the load
            // opens "/storage/sdcard1". That matches a storage root, so the next parent becomes
            // the root marker, and going back once more shows the volume list.
            if (SystemUtils.SDCARD_PATH.equalsIgnoreCase(currentPath) || "/udisk".equalsIgnoreCase(currentPath) || "/storage/sdcard1".equalsIgnoreCase(currentPath) || "/mnt/sdcard2".equalsIgnoreCase(currentPath)) {// 当前层为SD卡根目录
                parentPath = "/NetdiskLocalRootPath";
                qlLayout.setVisibility(View.VISIBLE);
                setPath(getFullPath());
            } else if ("/NetdiskLocalRootPath".equalsIgnoreCase(currentPath)) {
                parentPath = "";
                setPath(getFullPath());
            } else {
                parentPath = FileUtils.getParentFilePath(currentPath);
                parentPath = parentPath.substring(0, parentPath.length() - 1);
                setPath(getFullPath());
            }
            setListChoiceMode();
        }
    }

    /**
     * Goes up one level, except at the volume list with no parent, at "/", or at the fixed apps
     * path literal, where it does nothing.
     */
    private void backToLast() {
        if (!("".equals(parentPath) && "/NetdiskLocalRootPath".equalsIgnoreCase(currentPath)) && !"/".equalsIgnoreCase(currentPath) && !"/apps/\u9177\u4e91/".equalsIgnoreCase(currentPath)) {
            backToParentPath();
        }
    }

    /**
     * Gives the server root marker choice mode -1 and every other path multiple choice.
     */
    private void setListChoiceMode() {
        if ("/NetdiskServerRoot".equalsIgnoreCase(currentPath)) {
            baseListView.setChoiceMode(-1);
        } else {
            baseListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
    }

    /**
     * Does nothing while the adapter is null.
     */
    private void enterMultiChoiceMode() {
        if (null != baseListView) {
        }
        if (null != mListAdapter) {
            mListAdapter.setLongClickMode(true);
        }
    }

    /**
     * Redraws the list from data and undoes the loading state set by onPreExecute: the list is
     * shown again and the loading layout is hidden.
     */
    private void refresh() {
        if (null != mListAdapter) {
            mListAdapter.notifyDataSetChanged();
        }
        if (null != baseListView) {
            if (View.GONE == baseListView.getVisibility()) {
                baseListView.setVisibility(View.VISIBLE);
            }
        }
        if (null != loadingLayout) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    // 释放内存
    private void releaseMemory() {
        // Empties the adapter's data and the static list and drops both references. Afterwards,
        // onPostExecute skips copying into data because of its null check.
        if (mListAdapter != null) {
            mListAdapter.clearData();
            mListAdapter = null;
        }
        if (data != null) {
            data.clear();
            data = null;
        }
    }

    // 开启异步加载本地文件数据
    private void loadLocalDataTask(Context context, String path, int fileType) {
        // Starts a listing for a path or, when the path is empty, for the given category type.
        loadLocalDataTask(context, path, fileType, false);
    }

    /**
     * Starts a counting task. The empty path and the current fileType are passed along, but the
     * count task counts all three categories regardless.
     */
    private void onlyLoadDataCount(Context context){
        loadLocalDataTask(context, "", fileType, true);
    }

    // 开启异步加载本地文件数据
    private synchronized void loadLocalDataTask(Context context, String path, int fileType, boolean onlyCount) {
        // Any exception or NoClassDefFoundError thrown while creating or starting a task is
        // swallowed here.
        try {
            // Listing loads share this one slot, so starting one cancels the previous listing if
            // it is still running; counting runs in its own task. A cancelled AsyncTask never
            // reaches onPostExecute, so a superseded load cannot overwrite data.
            if (myAsyncTask != null && !onlyCount) {
                myAsyncTask.cancel(true);
                myAsyncTask = null;
            }
            if (onlyCount){
                new MyAsyncTask(context, fileType).execute();
            }else {
                myAsyncTask = new MyAsyncTask(context, path, fileType);
                myAsyncTask.execute();
            }
        } catch (NoClassDefFoundError e) {
        } catch (Exception e) {
        }
    }

    // 数据重新封装
    private ArrayList<CommonFileInfoBean> updateListdata(ArrayList<CommonFileInfoBean> fileInfoBeans) {
        // Puts an icon name into extend2 according to the file type code: 1 picture, 2 music, 3
        // video, 4 word, 5 apk, 10 rar, 11 ppt, 12 pdf, 6 other, and -1 for folders; any other
        // code gets an empty string. listType is always 0, so both branches agree. The values are
        // drawable names held as strings, not resource ids.
        int listType = 0;
        // ArrayList.clone is shallow: the returned list is new but holds the same beans, so
        // setExtend2 also changes the beans in the argument list.
        ArrayList<CommonFileInfoBean> contactsInfoBeansTemp = (ArrayList<CommonFileInfoBean>) fileInfoBeans.clone();
        for (CommonFileInfoBean commonFileInfoBean : contactsInfoBeansTemp) {
            String resource = "";
            if (1 == commonFileInfoBean.isDir()) {
                if (commonFileInfoBean.getFileType() == -1) {
                    if (listType == 1) {
                        resource = "R.drawable.coolcloud_netdisk_yl_coolcloud_yunfile_icon_list_cloudfile";
                    } else {
                        resource = "R.drawable.coolcloud_netdisk_yl_coolcloud_yunfile_icon_list_cloudfile";
                    }
                }
            } else if (commonFileInfoBean.isDir() == 0) {
                if (commonFileInfoBean.getFileType() == 1) {
                    if (listType == 1) {
                        resource = "R.drawable.coolcloud_file_type_picture";
                    } else {
                        resource = "R.drawable.coolcloud_file_type_picture";
                    }
                } else if (commonFileInfoBean.getFileType() == 2) {
                    if (listType == 1) {
                        resource = "R.drawable.coolcloud_file_type_music";
                    } else {
                        resource = "R.drawable.coolcloud_file_type_music";
                    }
                } else if (commonFileInfoBean.getFileType() == 3) {
                    if (listType == 1) {
                        resource = "R.drawable.coolcloud_file_type_vedio";
                    } else {
                        resource = "R.drawable.coolcloud_file_type_vedio";
                    }
                } else if (commonFileInfoBean.getFileType() == 4) {
                    if (listType == 1) {
                        resource = "R.drawable.coolcloud_file_type_word";
                    } else {
                        resource = "R.drawable.coolcloud_file_type_word";
                    }
                } else if (commonFileInfoBean.getFileType() == 5) {
                    if (listType == 1) {
                        resource = "R.drawable.coolcloud_file_type_apk";
                    } else {
                        resource = "R.drawable.coolcloud_file_type_apk";
                    }
                } else if (commonFileInfoBean.getFileType() == 10) {
                    if (listType == 1) {
                        resource = "R.drawable.coolcloud_file_type_rar";
                    } else {
                        resource = "R.drawable.coolcloud_file_type_rar";
                    }
                } else if (commonFileInfoBean.getFileType() == 11) {
                    if (listType == 1) {
                        resource = "R.drawable.coolcloud_file_type_ppt";
                    } else {
                        resource = "R.drawable.coolcloud_file_type_ppt";
                    }
                } else if (commonFileInfoBean.getFileType() == 12) {
                    if (listType == 1) {
                        resource = "R.drawable.coolcloud_file_type_pdf";
                    } else {
                        resource = "R.drawable.coolcloud_file_type_pdf";
                    }
                } else if (commonFileInfoBean.getFileType() == 6) {
                    if (listType == 1) {
                        resource = "R.drawable.coolcloud_file_type_other";
                    } else {
                        resource = "R.drawable.coolcloud_file_type_other";
                    }
                }
            }

            commonFileInfoBean.setExtend2(resource);
        }
        return contactsInfoBeansTemp;
    }

    // 加载本地文件数据类型
    private void loadDataFromLocalByType(Context context, int fileType) {
        // Category listing, run on the task's worker thread. Files from FileUtils.getWantedFilesEx
        // that still exist and whose names do not start with a dot become beans in tempData. The
        // size of that list becomes the count for 3601 apps, 3602 documents or 3603 archives.
        // Unlike a folder listing, the result is neither sorted nor given icon names.
        try {
            if (tempData != null) {
                tempData.clear();
            }
            ArrayList<File> files = (ArrayList<File>) FileUtils.getWantedFilesEx(context, fileType);
            // An empty result zeroes the matching count, shows a toast and updates the count
            // texts. A null result skips both branches and leaves tempData empty.
            if (files != null && files.size() == 0) { // 未找到文件
                switch (fileType){
                    case 3601:
                        appCount = 0;
                        break;
                    case 3602:
                        docCount = 0;
                        break;
                    case 3603:
                        zipCount = 0;
                        break;
                    default:
                        break;
                }
                try {
                    // getActivity returns null once the fragment is detached; the exception that
                    // follows is caught and logged, and the toast and count update are skipped.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FastTransferApplication.getInstance(), getString(R.string.cannotFindThisFile), Toast.LENGTH_SHORT).show();
                            tv_app_count.setText("" + appCount);
                            tv_doc_count.setText("" + docCount);
                            tv_zip_count.setText("" + zipCount);
                        }
                    });
                } catch (Exception e) {
                    Log.e("FileFragment" ,e.getLocalizedMessage());
                }
            } else {
                if (files != null) {
                    CommonFileInfoBean infoBean = null;
                    for (File file : files) {
                        if (file.exists()) {
                            infoBean = new CommonFileInfoBean();
                            infoBean.setFileName(file.getName());
                            infoBean.setLocalPath(file.getAbsolutePath());// 获取文件绝对路径
                            infoBean.setParentPath(file.getParent());// 获取文件所有父路径
                            boolean isDir = file.isDirectory();
                            infoBean.setIsDir(isDir ? 1 : 0);
                            if (isDir) {// 判断文件类型
                                infoBean.setFileType(0);
                            } else {
                                infoBean.setFileSize(file.length());// 获取文件大小
                                infoBean.setFileType(FileType.getInstance().getMIMETypeInt(file.getPath()));
                            }
                            // Dot-prefixed names are dropped after the bean is built, so they are
                            // left out of both the list and the count.
                            if (!infoBean.getFileName().startsWith(".")) {
                                tempData.add(infoBean);
                            }
                        }
                    }

                    fileTotal = tempData.size();
                    switch (fileType){
                        case 3601:
                            appCount = fileTotal;
                            break;
                        case 3602:
                            docCount = fileTotal;
                            break;
                        case 3603:
                            zipCount = fileTotal;
                            break;
                        default:
                            break;
                    }

                    // A non-empty file list can still yield zero entries when every file is hidden
                    // or gone, and that case gets the same toast.
                    if (fileTotal <= 0) {
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(FastTransferApplication.getInstance(), getString(R.string.cannotFindThisFile), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_app_count.setText("" + appCount);
                                tv_doc_count.setText("" + docCount);
                                tv_zip_count.setText("" + zipCount);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 本地文件数据加载
    private void loadDataFromLocalByPath(Context context, String path) {
        // Folder listing, run on the task's worker thread; an empty path does nothing.
        if (!TextUtils.isEmpty(path)) {
            if (tempData != null) {
                tempData.clear();
            }
            // The root marker lists one folder bean per storage path, each with the root marker as
            // parent. The internal path is labelled with the udisk string and every other path
            // with the SD card string. With no paths, a toast reports that there is no SD card.
            if (path.equalsIgnoreCase("/NetdiskLocalRootPath")) {
                ArrayList<String> sdArrayList = FileUtils.getAllSdPath(FastTransferApplication.getInstance().getApplicationContext());
                for (String sdPath : sdArrayList) {
                    CommonFileInfoBean infoBean1 = new CommonFileInfoBean();
                    if (sdPath.equals(FileUtils.getInnerSDCardPath())) {
                        infoBean1.setFileName(getResources().getString(R.string.coolcloud_netdisk_textview_udisk));
                    } else {
                        infoBean1.setFileName(getResources().getString(R.string.coolcloud_netdisk_textview_sd_card));
                    }
                    infoBean1.setLocalPath(sdPath);
                    infoBean1.setParentPath("/NetdiskLocalRootPath");
                    infoBean1.setIsDir(1);
                    infoBean1.setFileType(0);
                    tempData.add(infoBean1);
                }
                if (tempData != null && tempData.isEmpty()) {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(FastTransferApplication.getInstance().getApplicationContext(), R.string.coolcloud_netdisk_toast_msg_no_sdcard, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                ArrayList<File> files = new ArrayList<File>();
                ArrayList<CommonFileInfoBean> dirDataList = new ArrayList<CommonFileInfoBean>();// 当前路径下的文件夹(本地)
                ArrayList<CommonFileInfoBean> fileDataList = new ArrayList<CommonFileInfoBean>();// 当前路径下的文件(本地)
                // FileUtils.getCurrentFiles supplies the folder's entries. Each becomes a bean
                // with name, absolute path, parent path and folder flag, and files also get a size
                // and a MIME-derived type code.
                files.addAll(FileUtils.getCurrentFiles(context, path));
                for (File file : files) {
                    CommonFileInfoBean infoBean = new CommonFileInfoBean();
                    infoBean.setFileName(file.getName());
                    infoBean.setLocalPath(file.getAbsolutePath());// 获取文件绝对路径
                    infoBean.setParentPath(file.getParent());// 获取文件所有父路径
                    infoBean.setIsDir(file.isDirectory() ? 1 : 0);// 获取文件是否为文件夹
                    if (file.isDirectory()) {// 判断文件类型
                        infoBean.setFileType(0);
                    } else {
                        infoBean.setFileSize(file.length());// 获取文件大小
                        infoBean.setFileType(FileType.getInstance().getMIMETypeInt(file.getPath()));
                    }

                    // Hidden entries are dropped, and so are files with no dot anywhere in the
                    // name: a file named "README" never appears, while a folder of that name does.
                    if (!infoBean.getFileName().startsWith(".")) {
                        if (1 == infoBean.isDir()) {// 是否是文件夹
                            dirDataList.add(infoBean);
                        } else if (infoBean.isDir() == 0 && infoBean.getFileName().contains(".")) {
                            fileDataList.add(infoBean);
                        }
                    }
                }

                // 文件与文件夹进行排序
                SortUtils.getInstance().sort(dirDataList);
                SortUtils.getInstance().sort(fileDataList);
                // The two groups were sorted separately by SortUtils; folders are appended first,
                // and only files go through updateListdata for icon names.
                tempData.addAll(dirDataList);// 先放入文件夹
                tempData.addAll(updateListdata(fileDataList));// 再放入文件
                // Counts files only; folders are not included.
                fileTotal = fileDataList.size();
            }
        }
    }

    /**
     * Opens a folder and, once its listing finishes, checks the given files. The current selection
     * is dropped from DataCenter and the file view replaces the landing panel. Share mode is set
     * before the final load starts so that load's onPostExecute applies it.
     * DataCenter.sFileInfoList must be non-null here.
     */
    public void goFolderWithPath(String sharePath, List<String> shareList){
        Log.e("BCDE", sharePath);

        // init starts a load of the shared folder; the load started below replaces it through the
        // shared task slot.
        init(sharePath);

        // sFileInfoList is cleared and changeSelectedFile is called before clearAllSelect wipes
        // the path list and the checked map, so the shared selection starts empty.
        DataCenter.getInstance().sFileInfoList.clear();
        DataCenter.getInstance().changeSelectedFile();
        fb_main_view.setVisibility(View.GONE);
        fragment_fb_fileview.setVisibility(View.VISIBLE);

        clearAllSelect();

        // Both fields are read by a listing task's onPostExecute; the task started at the end of
        // this method lists sharePath, and its entries are matched against shareList.
        isShareMode = true;
        shareFileList = shareList;

        // Sets the shared folder as the path the breadcrumb and the load below use.
        currentPath = sharePath;
        setPath(FileUtils.getDisplayPath(FastTransferApplication.getInstance(), currentPath));
        GlobalThread.threadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                loadLocalDataTask(getActivity(), currentPath, fileType);
            }
        });
    }

    /**
     * 加载本地数据的异步任务，path为空时按文件类型加载
     */
    private class MyAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Listing tasks carry a folder path or an empty string for a category; count tasks always
         * have an empty path and onlyCount set.
         */
        String path = "";
        int fileType = 0;
        boolean onlyCount = false;
        Context context;

        /**
         * Counting constructor: fileType is stored, but doInBackground counts all three
         * categories.
         */
        public MyAsyncTask(Context context, int fileType) {
            this.path = "";
            this.onlyCount = true;
            this.fileType = fileType;
            this.context = context;
        }

        /**
         * Listing constructor: an empty path means a category listing of fileType.
         */
        public MyAsyncTask(Context context, String path, int fileType) {
            this.path = path;
            this.fileType = fileType;
            this.context = context;
        }

        /**
         * Runs on the AsyncTask worker thread. A count task queries 3601, 3602 and 3603 in turn,
         * stores the results in the fragment's fields and posts the texts to the UI thread. A
         * listing task fills tempData through one of the two loaders.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            if (onlyCount){
                FileFragment.this.appCount = FileUtils.getWantedFilesCountEx(context, 3601);
                FileFragment.this.docCount = FileUtils.getWantedFilesCountEx(context, 3602);
                FileFragment.this.zipCount = FileUtils.getWantedFilesCountEx(context, 3603);

                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_app_count.setText("" + appCount);
                            tv_doc_count.setText("" + docCount);
                            tv_zip_count.setText("" + zipCount);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                if (TextUtils.isEmpty(path)) {
                    loadDataFromLocalByType(context, fileType);
                } else {
                    loadDataFromLocalByPath(context, path);
                }
            }

            return null;
        }

        /**
         * Runs on the thread that called execute, which here can be a GlobalThread worker, so the
         * view changes are posted through runOnUiThread. Count tasks leave the views alone.
         */
        @Override
        protected void onPreExecute() {
            if (!onlyCount){
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            baseListView.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.VISIBLE);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * A listing is published by moving tempData into data, applying the share-mode checks and
         * calling refresh, which hides the loading layout shown by onPreExecute. Count tasks only
         * set pageLoadEnd.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            pageLoadEnd = true;

            if (!onlyCount){
                if (null != data) {
                    data.clear();
                    data.addAll(tempData);
                }
                if (null != tempData) {
                    tempData.clear();
                }

                if (isShareMode){
                    try {
                        int i = 0;
                        // The index i follows the order of data, which is what checkedChanged
                        // reads by position. Every listed file whose path is in shareFileList is
                        // checked as though tapped, including the existence check and the
                        // DataCenter update.
                        for (CommonFileInfoBean info : data) {
                            for (String infoStr : shareFileList) {
                                if (TextUtils.equals(info.getLocalPath(), infoStr)){
                                    checkedChanged(i, true);
                                }
                            }
                            i++;
                        }
                        // The list is cleared whether the matching succeeds or throws, and share
                        // mode is turned off right after, so it applies to one listing only.
                        shareFileList.clear();
                    }catch (Exception e){
                        shareFileList.clear();
                    }

                    isShareMode = false;
                    DataCenter.getInstance().clearFromShareFiles();
                }

                refresh();
            }
        }
    }

    /**
     * Handles the eight landing-panel tiles by view id. Storage tiles open a folder listing with
     * init, and category tiles open a type listing with initWithType; each then swaps the landing
     * panel for the file view.
     */
    public class FileBrowserListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_inner_mem:
                    //Init Inner flash
                    init(FileUtils.getInnerSDCardPath());
                    fb_main_view.setVisibility(View.GONE);
                    fragment_fb_fileview.setVisibility(View.VISIBLE);
                    break;
                // SD tile N uses index N-1 of sdCardList. A missing entry does nothing; an empty
                // path shows the storage-path error toast and the landing panel stays.
                case R.id.rl_mem_sd1:
                    //Init SDcard;
                    if (sdCardList != null && sdCardList.size() > 0){
                        String sdPath = sdCardList.get(0);
                        if (!TextUtils.isEmpty(sdPath)) {
                            init(sdPath);
                            fb_main_view.setVisibility(View.GONE);
                            fragment_fb_fileview.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(FastTransferApplication.getInstance(), getString(R.string.storagepatherr), Toast.LENGTH_SHORT).show();
                        }
                    }

                    break;
                case R.id.rl_mem_sd2:
                    //Init SDcard;
                    if (sdCardList != null && sdCardList.size() > 1){
                        String sdPath = sdCardList.get(1);
                        if (!TextUtils.isEmpty(sdPath)) {
                            init(sdPath);
                            fb_main_view.setVisibility(View.GONE);
                            fragment_fb_fileview.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(FastTransferApplication.getInstance(), getString(R.string.storagepatherr), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case R.id.rl_mem_sd3:
                    //Init SDcard;
                    if (sdCardList != null && sdCardList.size() > 2){
                        String sdPath = sdCardList.get(2);
                        if (!TextUtils.isEmpty(sdPath)) {
                            init(sdPath);
                            fb_main_view.setVisibility(View.GONE);
                            fragment_fb_fileview.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(FastTransferApplication.getInstance(), getString(R.string.storagepatherr), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case R.id.rl_mem_sd4:
                    //Init SDcard;
                    if (sdCardList != null && sdCardList.size() > 3){
                        String sdPath = sdCardList.get(3);
                        if (!TextUtils.isEmpty(sdPath)) {
                            init(sdPath);
                            fb_main_view.setVisibility(View.GONE);
                            fragment_fb_fileview.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(FastTransferApplication.getInstance(), getString(R.string.storagepatherr), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;


                // 3602 is the document category, 3601 the app category and 3603 the archive
                // category; the count task and loadDataFromLocalByType use the same codes.
                case R.id.rl_go_fb_doc:
                    initWithType(3602, "");
                    fb_main_view.setVisibility(View.GONE);
                    fragment_fb_fileview.setVisibility(View.VISIBLE);
                    break;
                case R.id.rl_go_fb_app:
                    initWithType(3601, "");
                    fb_main_view.setVisibility(View.GONE);
                    fragment_fb_fileview.setVisibility(View.VISIBLE);
                    break;
                case R.id.rl_go_fb_zip:
                    initWithType(3603, "");
                    fb_main_view.setVisibility(View.GONE);
                    fragment_fb_fileview.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }
}
