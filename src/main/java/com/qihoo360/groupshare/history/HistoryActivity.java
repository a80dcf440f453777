/*
 * Shows the share history screen: the title follows the receive or send index passed in the
 * intent, a tab strip sits over a pager of six history fragments, and the bottom area shows either
 * a delete toolbar or a tips line. The tips line gives the total received size and the save
 * location. The activity tracks which fragment is current. Page changes, the action-bar delete
 * icon and the back key all end in refreshBottomLayout, which reads that fragment's edit mode.
 * Deletions go into one timestamped map that each newly selected fragment is asked to check. One
 * thumbnail fetcher with its cache is shared by the fragments; it is paused on pause and closed on
 * destroy. Static helpers launch or install an APK file.
 */
package com.qihoo360.groupshare.history;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.adapter.HistoryAdapter;
import com.qihoo360.groupshare.app.BaseFragmentActivity;
import com.qihoo360.groupshare.cache.HistoryImageFetcher;
import com.qihoo360.groupshare.cache.ImageCache;
import com.qihoo360.groupshare.pagerindicator.IconPagerAdapter;
import com.qihoo360.groupshare.pagerindicator.TabPageIndicator;
import com.qihoo360.groupshare.utils.FileUtils;
import com.qihoo360.groupshare.utils.SDCardUtils;
import com.qihoo360.groupshare.utils.SharedContentUtils;
import com.qihoo360.groupshare.utils.ToastUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class HistoryActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Subdirectory name given to ImageCacheParams for the thumbnail cache.
     */
    private static final String IMAGE_CACHE_DIR = "history_thumbs";
    /**
     * Deleted entries mapped to the time of deletion in milliseconds; the whole map is handed to
     * each fragment when its page is selected, so deletions made on one tab reach the others.
     */
    private final Map<HistoryInfo, Long> mDeleteData = new HashMap<HistoryInfo, Long>();
    private String mSavePathStr;
    private String mReceiveSaveTipsStr;
    private ViewPager mViewPager;
    private TabPageIndicator mTabTitle;
    private ShareHistoryPagerAdapter mPagerAdapter;
    /**
     * Fragment whose edit mode and total size drive the bottom area; set to position 0 in initView
     * and replaced on every page selection.
     */
    private HistoryFragment mCurrentFragment;
    private View mdeleteConfirmContainer = null;
    private int mTypeTab = 0; // 0:receive , 1:send
    private HistoryImageFetcher mImageFetcher;
    private View mTipsWrapper;
    private TextView mTipsView;
    public static final int TYPE_RECEIVE_TAB = 0;
    public static final int TYPE_SEND_TAB = 1;
    /**
     * Intent extra key for the starting tab type; when absent the receive tab is used.
     */
    public static final String INIT_INDEX = "history_init_index";

    /**
     * Fragments reach the shared fetcher and its cache through this getter.
     */
    public HistoryImageFetcher getImageFetcher() {
        return mImageFetcher;
    }

    /**
     * Stamps the entry with the current time; adding an equal entry again replaces the earlier
     * time.
     */
    public void addDeleteData(HistoryInfo fileInfo) {
        mDeleteData.put(fileInfo, System.currentTimeMillis());
    }

    /**
     * Only the fragment now shown may change the tips, because the pager keeps every page alive
     * and offscreen fragments may also report their sizes.
     */
    public void setReceiveTips(HistoryFragment fragment, long allSize) {
        if (mCurrentFragment == null)
            mCurrentFragment = (HistoryFragment)mPagerAdapter.getItem(mViewPager
                    .getCurrentItem());
        if (fragment == mCurrentFragment) {
            if (allSize > 0) {
                String result = FileUtils.formatFileSize(allSize);
                // The format takes the formatted size first and the storage label second, and the
                // result is rendered as HTML.
                String tipsStr = String.format(mReceiveSaveTipsStr, result, mSavePathStr);
                mTipsView.setText(Html.fromHtml(tipsStr));
                mTipsWrapper.setVisibility(View.VISIBLE);
            } else {
                // A size of zero or less hides the tips entirely.
                mTipsWrapper.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Edit mode shows the delete toolbar and hides the tips; leaving it recomputes the tips, which
     * hides them again when the fragment's size is zero.
     */
    public void refreshBottomLayout() {
        boolean isEditMode = mCurrentFragment.isEditMode();
        mdeleteConfirmContainer.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        mTipsWrapper.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
        if (isEditMode == false)
            setReceiveTips(mCurrentFragment, mCurrentFragment.getAllSize());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init image cache
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this,
                IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.1f); // Set memory cache to 10% of mem class
        // The ImageFetcher takes care of loading images into our ImageView children asynchronously
        cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
        // Fade-in is turned off, so thumbnails appear at once.
        mImageFetcher = new HistoryImageFetcher(this);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        mImageFetcher.setImageFadeIn(false);
        // Removable external storage picks the SD card label for the tips; otherwise the internal
        // storage label is used.
        if (SDCardUtils.isExternalStorageRemovable())
            mSavePathStr = getString(com.qihoo360.groupshare.R.string.qihoo_fc_history_tips_labe_sdcard_path);
        else
            mSavePathStr = getString(com.qihoo360.groupshare.R.string.qihoo_fc_history_tips_labe_internal_path);
        mReceiveSaveTipsStr = getString(com.qihoo360.groupshare.R.string.qihoo_fc_receive_save_tips);
        // Runs last so the fetcher and tips strings already exist when the pager builds its
        // fragments.
        initView();
    }

    private void initView() {
        setContentView(com.qihoo360.groupshare.R.layout.qihoo_fc_share_history);
        Intent intent = getIntent();
        if (intent != null) {
            mTypeTab = intent.getIntExtra(INIT_INDEX, TYPE_RECEIVE_TAB);
        }
        TextView title = (TextView)findViewById(com.qihoo360.groupshare.R.id.qihoo_fc_actionbar_title);
        // The receive title is the default and is replaced only for the send tab.
        title.setText(com.qihoo360.groupshare.R.string.qihoo_fc_send_recieve_recorder);
        if (mTypeTab == TYPE_SEND_TAB)
            title.setText(com.qihoo360.groupshare.R.string.qihoo_fc_send_send_recorder);
        ImageView returnBtn = (ImageView)findViewById(com.qihoo360.groupshare.R.id.qihoo_fc_actionbar_return_btn);
        returnBtn.setOnClickListener(this);
        ImageView deletBtn = (ImageView)findViewById(com.qihoo360.groupshare.R.id.qihoo_fc_actionbar_right_image);
        deletBtn.setImageResource(com.qihoo360.groupshare.R.drawable.qihoo_fc_history_clean);
        deletBtn.setVisibility(View.VISIBLE);
        deletBtn.setOnClickListener(this);
        mdeleteConfirmContainer = findViewById(com.qihoo360.groupshare.R.id.qihoo_fc_history_bottom_toolbar);
        // A tap anywhere on the bottom toolbar is forwarded to the current fragment's delete
        // action.
        mdeleteConfirmContainer.setOnClickListener(this);
        mTabTitle = (TabPageIndicator)findViewById(com.qihoo360.groupshare.R.id.qihoo_fc_history_tab_indicator);
        mViewPager = (ViewPager)findViewById(com.qihoo360.groupshare.R.id.qihoo_fc_history_viewpager);
        // The tab type is passed on so all six fragments get the same bundle_tab_type.
        mPagerAdapter = new ShareHistoryPagerAdapter(this, mTypeTab);
        mViewPager.setAdapter(mPagerAdapter);
        // A limit of count minus one, here 5, keeps all six pages attached while swiping.
        mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount() - 1);
        int initPos = 0;
        mViewPager.setCurrentItem(initPos + 1);
        mTabTitle.setViewPager(mViewPager, initPos);
        mTabTitle.setOnPageChangeListener(new PageChageListener());
        // getItem caches its instances, so this is the same object the pager shows at position 0.
        mCurrentFragment = (HistoryFragment)mPagerAdapter.getItem(initPos);
        mTipsWrapper = findViewById(com.qihoo360.groupshare.R.id.qihoo_fc_tips_wrapper);
        mTipsView = (TextView)findViewById(com.qihoo360.groupshare.R.id.qihoo_fc_tips_txt);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets background thumbnail loading continue after a pause.
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    protected void onPause() {
        // Pending loads are told to stop early, then the cache is flushed before the activity
        // leaves the foreground.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the shared database manager and the image cache, and resets the adapter's
        // static list state so the next visit starts fresh.
        HistoryDBManager.destory();
        mImageFetcher.clearCache();
        mImageFetcher.closeCustomCache();
        HistoryAdapter.resetListItemBottomState();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == com.qihoo360.groupshare.R.id.qihoo_fc_actionbar_return_btn) {
            finish();
        } else if (viewId == com.qihoo360.groupshare.R.id.qihoo_fc_actionbar_right_image) {
            // The delete icon toggles edit mode, and the bottom area is then redrawn to match.
            mCurrentFragment.changeEditMode();
            refreshBottomLayout();
        } else if (viewId == com.qihoo360.groupshare.R.id.qihoo_fc_history_bottom_toolbar) {
            mCurrentFragment.clickDeleteBtn();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back first leaves edit mode and consumes the key; only a back outside edit mode reaches
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mCurrentFragment.isEditMode()) {
            mCurrentFragment.changeEditMode();
            refreshBottomLayout();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private class PageChageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int positon, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int index) {
            // getItem returns the cached instance, so this is the fragment now on screen.
            mCurrentFragment = (HistoryFragment)mPagerAdapter.getItem(index);
            refreshBottomLayout();
            // Done after the layout refresh, so the newly shown fragment learns of deletions made
            // on other tabs.
            mCurrentFragment.checkIfHasDirtyData(mDeleteData);
        }
    }

    private static class ShareHistoryPagerAdapter extends FragmentPagerAdapter implements
            IconPagerAdapter {
        /**
         * Six pages: an "all" page at position 0 plus five typed pages whose titles and icons come
         * from SharedContentUtils.
         */
        public static final int FRAGMENT_COUNT = 6;

        /**
         * Rows are chosen by tab type and columns by page position; every entry here names the
         * same fragment class.
         */
        public static final String[][] FRAGMENT_NAMES = {
                {
                        HistoryFragment.class.getName(),
                        HistoryFragment.class.getName(),
                        HistoryFragment.class.getName(),
                        HistoryFragment.class.getName(),
                        HistoryFragment.class.getName(),
                        HistoryFragment.class.getName()
                },
                {
                        HistoryFragment.class.getName(),
                        HistoryFragment.class.getName(),
                        HistoryFragment.class.getName(),
                        HistoryFragment.class.getName(),
                        HistoryFragment.class.getName(),
                        HistoryFragment.class.getName()
                },
        };

        /**
         * One slot per position, filled on first request.
         */
        private final Fragment[] sFragArray;
        private Context sContext;
        private int mTypeTab = 0;

        /**
         * Value stored as bundle_file_type for each position; position 0, the "all" page, gets -1.
         */
        private static final int[] FRAGMENT_FILE_TYPE = {
                -1,
                302,
                303,
                304,
                301,
                307,
        };

        public ShareHistoryPagerAdapter(FragmentActivity fragmentActivity, int typeTab) {
            super(fragmentActivity.getSupportFragmentManager());
            sContext = fragmentActivity;
            sFragArray = new Fragment[FRAGMENT_COUNT];
            mTypeTab = typeTab;
        }

        @Override
        public Fragment getItem(int position) {
            // Builds the fragment and its arguments on first request only, and later calls return
            // the same instance.
            Fragment frag = sFragArray[position];
            if (frag == null) {
                frag = Fragment.instantiate(sContext, FRAGMENT_NAMES[mTypeTab][position]);
                final Bundle args = new Bundle();
                args.putInt("bundle_file_type", FRAGMENT_FILE_TYPE[position]);
                args.putInt("bundle_tab_type", mTypeTab);
                frag.setArguments(args);
                sFragArray[position] = frag;
            }
            return frag;
        }

        @Override
        public int getCount() {
            return FRAGMENT_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 uses the "all" string, and the others shift down by one, so position 3
            // asks for content title 2.
            return position == 0 ? sContext.getString(com.qihoo360.groupshare.R.string.qihoo_fc_all)
                    : SharedContentUtils.getContentFragmentTitle(sContext, position - 1);
        }

        @Override
        public int getIconResId(int index) {
            // Icons use the same offset as titles.
            return index == 0 ? com.qihoo360.groupshare.R.drawable.qihoo_fc_tab_all
                    : SharedContentUtils.getContentFragmentIcon(index - 1);
        }
    }
    /**
     * Reads the package name from the archive and launches that app; if it can't be launched,
     * falls back to opening the archive in the installer, and a missing file shows a toast.
     */
    public static void openApk(Context context,String fullFileName){
        File file = new File(fullFileName);
        if(file.exists()){
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(fullFileName, PackageManager.GET_ACTIVITIES);
            if(packageInfo != null){
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                String packageName = appInfo.packageName;
                try {
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                    if(intent==null){
                        // Thrown so that a missing launch intent takes the same installer fallback
                        // as a failed start.
                        throw new ActivityNotFoundException();
                    }
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try{
                        Intent intent = new Intent();
                        // NEW_TASK lets the start work even when the context is not an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_VIEW);
                        // ACTION_VIEW on a file Uri with the APK MIME type is handled by the
                        // package installer.
                        intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
                        context.startActivity(intent);
                    }catch (Exception e2){
                        ToastUtils.showToast(context, R.string.qihoo_fc_open_failed);
                    }
                }
            }
        }else{
        	 ToastUtils.showToast(context, R.string.qihoo_fc_file_not_exist);
        }
    }
    
    /**
     * Same installer request as the fallback in openApk, without first trying to launch the app.
     */
    public static void installApk(Context context,String fullFileName) {
        File file = new File(fullFileName);
        if(file.exists()) {
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                context.startActivity(intent);
            } catch (Exception e2) {
            	ToastUtils.showToast(context, R.string.qihoo_fc_open_failed);
            }
        } else {
            ToastUtils.showToast(context, R.string.qihoo_fc_file_not_exist);
        }
    }
}
