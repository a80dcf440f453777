/*
 * Lets the user pick files and pictures to share from a set of tabbed content pages, then hands
 * the selection to ShareCircleManager and opens SendingActivity. Each tab page is a fragment built
 * on demand by the nested pager adapter. The activity registers with SharedContentUtils as an
 * Observer and keeps a running selection count, which drives the share-list badge and the gallery
 * label. A second pager overlays the picture tab as a full-screen gallery. Clicked items report
 * back through ShareContentItemClicked, which plays a thumbnail animation toward the share-list
 * box. onCreate must read the intent and build the image fetcher before initView picks the
 * starting tab and before the fragments ask for the fetcher.
 */
package com.qihoo360.groupshare.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.groupshare.GroupShareManager;
import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.app.BaseFragmentActivity;
import com.qihoo360.groupshare.cache.ImageCache;
import com.qihoo360.groupshare.cache.PictureThumbnailFetcher;
import com.qihoo360.feichuan.business.media.model.cache.ThumbnailInfo;
import com.qihoo360.groupshare.core.ShareCircleManager;
import com.qihoo360.groupshare.core.ShareCircleNotificationManager;
import com.qihoo360.groupshare.fragment.SendItem;
import com.qihoo360.groupshare.fragment.ShareContentBase;
import com.qihoo360.groupshare.fragment.ShareContentItemClicked;
import com.qihoo360.groupshare.fragment.file.FileFragment;
import com.qihoo360.groupshare.fragment.picture.GalleryItemAdapter;
import com.qihoo360.groupshare.fragment.picture.PictureFragment;
import com.qihoo360.groupshare.pagerindicator.IconPagerAdapter;
import com.qihoo360.groupshare.pagerindicator.TabPageIndicator;
import com.qihoo360.groupshare.utils.MyLog;
import com.qihoo360.groupshare.utils.SharedContentUtils;
import com.qihoo360.groupshare.utils.ToastUtils;
import com.qihoo360.groupshare.widget.ShareListDialog;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves as the selection observer, the item-click receiver for the fragments, and the owner of
 * the gallery overlay, the select-all control and the share-list dialog.
 */
public class ChooseToShareActivity extends BaseFragmentActivity implements Observer, ShareContentItemClicked {

    /**
     * Intent extra key. SharedContentUtils.StringToType turns its string value into the index of
     * the tab shown first.
     */
    public static final String CHECK_SENDFILE_TYPE = "checktype";
    /**
     * Cache directory name for the large-picture ImageCache. IMAGE_CACHE_DIR below names the
     * thumbnail cache.
     */
    public static final String IMAGE_BIG_DIR = "picture";

    public static final String IMAGE_CACHE_DIR = "thumbs";
    /**
     * Longer than IMAGE_DURATION. With a 500 ms animation, the container is cleared 700 ms after
     * the animation starts, so about 200 ms after it ends.
     */
    private static final int IMAGE_CLEAR_DURATION = 700;
    private static final int IMAGE_DURATION = 500;

    /**
     * Static flag, so it can be read without an instance. onCreate sets it to false and onDestroy
     * sets it to true.
     */
    public static AtomicBoolean mIsDestoryed = new AtomicBoolean();

    private ShareContentPagerAdapter mAdapter;
    private String mCancelSelectAlllStr;
    private String mCheckType;
    private ViewGroup mContainer;
    /**
     * Index of the selected tab page. Only PageChageListener changes it. It is 0 until a page
     * change fires, and it is used to look up the fragment for the gallery, select-all and back
     * handling.
     */
    private int mCurrentPageIndex;
    private View mGalleryCheckedBtn;
    private GalleryItemAdapter mGalleryItemAdapter;
    private TextView mGalleryPictureNumberView;
    private View mGalleryTitlebar;
    private ViewPager mGalleryViewPager;
    private PictureThumbnailFetcher mImageFetcher;
    private TextView mSelectAllBtn;
    private View mSelectAllBtnLayout;
    private ImageView mSelectAllCb;
    private String mSelectAllStr;

    /**
     * Running count of selected items. update() adds or subtracts one per notification, a dialog
     * delete subtracts one, and clearSelectUI resets it to zero. It drives the badge in
     * updateSelectUI.
     */
    private int mSelectCount;
    private TabPageIndicator mTabTitle;
    private String mSelectePictureNumberStr;
    private ShareListDialog mShareListDialog;
    private View mShareListBtn;

    private ImageView mShareListBox;

    private TextView mShareListSize;

    private View mStartShare;

    private ViewPager mViewPager;

    /**
     * Created during construction, so it posts to the thread that builds the activity.
     */
    private Handler mHander = new Handler();
    /**
     * Removes the temporary animated thumbnails that onItemClicked adds to mContainer. Each click
     * reschedules it, so a quick burst of clicks clears the container once, 700 ms after the last
     * animation starts.
     */
    private Runnable mClearImageRunnable = new Runnable() {

        @Override
        public void run() {
            mContainer.removeAllViews();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state means the support fragment manager restores no
        // fragments from an earlier instance. The adapter creates the pages itself.
        super.onCreate(null);
        mIsDestoryed.set(false);
        // Must run before initView, which turns mCheckType into the starting tab index.
        handlerIntent(getIntent());
        mSelectCount = 0;
        setContentView(R.layout.qihoo_fc_choose_to_share);
        GroupShareManager.start(this);
        mSelectAllStr = getString(R.string.qihoo_fc_select_all);
        mCancelSelectAlllStr = getString(R.string.qihoo_fc_cancel_select_all);
        mSelectePictureNumberStr = getString(R.string.qihoo_fc_label_selected_picture_number);
        // Built before the adapter and fragments exist, so getImageFetcher normally finds it
        // ready.
        initImageFetcher();
        mContainer = (ViewGroup) findViewById(R.id.qihoo_fc_share_container);
        mTabTitle = (TabPageIndicator) findViewById(R.id.qihoo_fc_tab_indicator);
        mViewPager = (ViewPager) findViewById(R.id.qihoo_fc_share_pager);
        mAdapter = new ShareContentPagerAdapter(this);
        mViewPager.setAdapter(mAdapter);
        mTabTitle.setViewPager(mViewPager);
        mTabTitle.setOnPageChangeListener(new PageChageListener());
        initView();
        // From here on, update() is called for every selection change. onDestroy removes the
        // registration with clearObserver.
        SharedContentUtils.addSelectObserver(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only mCheckType is refreshed here. The visible tab stays as it is, because the tab is
        // chosen only in initView.
        handlerIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new one.
        setIntent(intent);
    }

    private void handlerIntent(Intent intent) {
        // A null intent leaves mCheckType unchanged.
        if (null != intent) {
            boolean isFromNotification = intent.getBooleanExtra("from_notification", false);
            mCheckType = intent.getStringExtra(CHECK_SENDFILE_TYPE);
            // When opened from a notification, all share-circle notifications are cleared and the
            // manager's flag records that the user cleared them.
            if (isFromNotification) {
                ShareCircleNotificationManager.mHasClearNotificationByUser = true;
                ShareCircleNotificationManager.clearAllNotification(null, false);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Raised here and lowered in onStop, so the counter tracks how many of these screens are
        // started.
        ShareCircleManager.mShakePhoneSwitch++;
    }

    /**
     * Creates the fetcher lazily if onCreate has not made one yet.
     */
    public PictureThumbnailFetcher getImageFetcher() {
        if(null == mImageFetcher) {
            initImageFetcher();
        }
        return mImageFetcher;
    }

    /**
     * Builds two caches, thumbnails under IMAGE_CACHE_DIR and large pictures under IMAGE_BIG_DIR.
     * Each takes a quarter of app memory for its memory cache and stores PNG on disk. Fade-in is
     * turned off.
     */
    private synchronized void initImageFetcher() {
        // Set memory cache to 25% of app memory
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f); // memCache size percent

        cacheParams.compressFormat = Bitmap.CompressFormat.PNG;

        ImageCache.ImageCacheParams bigCacheParams = new ImageCache.ImageCacheParams(this, IMAGE_BIG_DIR);
        bigCacheParams.setMemCacheSizePercent(0.25f); // memCache size percent
        bigCacheParams.compressFormat = Bitmap.CompressFormat.PNG;
        mImageFetcher = new PictureThumbnailFetcher(this);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        mImageFetcher.addBigImageCache(getSupportFragmentManager(), bigCacheParams);
        mImageFetcher.setImageFadeIn(false);
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.qihoo_fc_actionbar_title);
        title.setText(R.string.qihoo_fc_free_share_file_to_friends);
        ImageView returnBtn = (ImageView) findViewById(R.id.qihoo_fc_actionbar_return_btn);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mStartShare = findViewById(R.id.qihoo_fc_start_share);
        mStartShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Nothing happens on this click unless creating an access point is reported as
                // valid.
                ApCreateRestrictTipDlg validAp = ApCreateRestrictTipDlg.isCreateApValid(ChooseToShareActivity.this);
                if (validAp.isCreateApValid()) {
                    mImageFetcher.clearQueryThumbnailInfo();
                    // The item list is fetched before the shared maps are cleared. It is then
                    // given to ShareCircleManager, and the screen moves to SendingActivity.
                    List<SendItem> items = SharedContentUtils.getSharedItems();
                    if (items.size() > 0) {
                        SharedContentUtils.clearSharedMaps();
                        ShareCircleManager shareCircleManager = ShareCircleManager.getInstance(ChooseToShareActivity.this);
                        shareCircleManager.setSendItemList(items);
                        Intent intent = new Intent(ChooseToShareActivity.this, SendingActivity.class);
                        startActivity(intent);
                        ChooseToShareActivity.this
                                .overridePendingTransition(R.anim.qihoo_fc_activity_enter_alpha,
                                        R.anim.qihoo_fc_activity_exit_alpha_trans_up);
                        // Finishing here runs onDestroy, which clears the fetcher cache and the
                        // shared selection maps.
                        finish();
                    } else {
                        // An empty selection only shows a toast and leaves the screen open.
                        ToastUtils.showToast(ChooseToShareActivity.this, R.string.qihoo_fc_send_empty);
                    }
                }
            }
        });

        mGalleryViewPager = (ViewPager) findViewById(R.id.qihoo_fc_gallery_pager);
        mGalleryViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int position) {

                Fragment fragment = mAdapter.getItem(mCurrentPageIndex);
                if (fragment instanceof PictureFragment) {
                    PictureFragment pictureFragment = (PictureFragment) fragment;
                    // The gallery shows the thumbnail list without its first entry, so gallery
                    // page n maps to grid position n + 1. For example, page 0 is grid item 1.
                    pictureFragment.setImageGradViewSelection(position + 1);
                    ThumbnailInfo current = mGalleryItemAdapter.getItem(position);
                    // The check button mirrors the checked state of the thumbnail now on screen.
                    if (current != null)
                        mGalleryCheckedBtn.setSelected(current.isChecked());
                }

            }

        });
        mGalleryCheckedBtn = findViewById(R.id.qihoo_fc_gallery_checked);
        mGalleryCheckedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = mAdapter.getItem(mCurrentPageIndex);
                if (fragment instanceof PictureFragment) {
                    PictureFragment pictureFragment = (PictureFragment) fragment;
                    int currentItem = mGalleryViewPager.getCurrentItem();
                    // Toggles the grid item matching the current gallery page (the same +1 shift),
                    // then reads back its new checked state for the button.
                    pictureFragment.addItemAndRefreshAdapter(currentItem + 1);
                    ThumbnailInfo current = mGalleryItemAdapter.getItem(mGalleryViewPager.getCurrentItem());
                    mGalleryCheckedBtn.setSelected(current.isChecked());
                }

            }

        });

        mGalleryPictureNumberView = (TextView) findViewById(R.id.qihoo_fc_gallery_text);
        // The label starts at zero. update() rewrites it from the size of shared map 0.
        mGalleryPictureNumberView.setText(String.format(mSelectePictureNumberStr, 0));

        View galleryBackBtn = findViewById(R.id.qihoo_fc_gallery_back);
        galleryBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        mGalleryTitlebar = findViewById(R.id.qihoo_fc_gallery_title_bar);
        mGalleryItemAdapter = new GalleryItemAdapter(getSupportFragmentManager(), this);
        mGalleryViewPager.setAdapter(mGalleryItemAdapter);
        mSelectAllCb = (ImageView) findViewById(R.id.qihoo_fc_select_all_cb);
        mSelectAllBtn = (TextView) findViewById(R.id.qihoo_fc_share_finish);
        mSelectAllBtn.setText(mSelectAllStr);
        mSelectAllBtnLayout = findViewById(R.id.qihoo_fc_select_all_layout);
        mSelectAllBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment currentFragment = mAdapter.getItem(mCurrentPageIndex);
                if (currentFragment instanceof ShareContentBase) {
                    ShareContentBase shareContent = ((ShareContentBase) currentFragment);
                    // The state is read before it is toggled. The UI then shows the reverse of the
                    // old state: if everything was selected, it shows level 0 and the select-all
                    // text, otherwise level 2 and the cancel text. The UI changes only when the
                    // fragment reports success.
                    boolean isSelectAllItems = shareContent.isSelectAllItems();
                    boolean changeSuccess;
                    if (isSelectAllItems) {
                        changeSuccess = shareContent.onCancelSelecteAllItems();
                    } else {
                        changeSuccess = shareContent.onSelectAllItems();
                    }
                    if (changeSuccess) {
                        mSelectAllCb.setImageLevel(isSelectAllItems ? 0 : 2);
                        mSelectAllBtn.setText(isSelectAllItems ? mSelectAllStr : mCancelSelectAlllStr);
                    }
                }

            }
        });

        mShareListBtn = findViewById(R.id.qihoo_fc_share_list_layout);
        mShareListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built once and reused. Deleting one entry lowers the count by one
                // and refreshes only the tab at index `type` for that key. Clearing resets the
                // count to zero and refreshes every created tab.
                if (mSelectCount > 0) {
                    if (null == mShareListDialog) {
                        mShareListDialog = new ShareListDialog(ChooseToShareActivity.this, new ShareListDialog.ShareListDialogDeleteListener() {
                            @Override
                            public void onDeleteShareItem(int type, String strKey) {
                                mSelectCount--;
                                updateSelectUI();
                                mAdapter.refreshChildAt(type, strKey);
                                refreshFragmentSelectStatus();
                            }

                            @Override
                            public void onClearShareList() {
                                clearSelectUI();
                                mAdapter.refreshAllChild();
                                refreshFragmentSelectStatus();
                            }
                        });
                    }
                    mShareListDialog.show();
                } else {
                    ToastUtils.showToast(ChooseToShareActivity.this, R.string.qihoo_fc_send_empty);
                }
            }
        });
        mShareListBox = (ImageView) findViewById(R.id.qihoo_fc_share_list_box);
        mShareListSize = (TextView) findViewById(R.id.qihoo_fc_share_list_btn);
        // With the count at 0, this hides the badge at start.
        updateSelectUI();

        // The same index is applied to both the indicator and the pager so they stay in step.
        int checkItem = SharedContentUtils.StringToType(mCheckType);
        mTabTitle.setCurrentItem(checkItem);
        mViewPager.setCurrentItem(checkItem);

    }

    /**
     * Acts only on the picture tab and only for View.VISIBLE; any other value does nothing. offset
     * is a position in the full thumbnail list, while the gallery data drops entry 0. For offset
     * 3, the gallery opens on page 2, and the button state comes from items[3], which is the same
     * thumbnail.
     */
    public void setGalleryViewVisible(int currentihnder, int offset) {
        Fragment fragment = mAdapter.getItem(mCurrentPageIndex);
        if (fragment instanceof PictureFragment) {
            PictureFragment pictureFragment = (PictureFragment) fragment;
            if (currentihnder == View.VISIBLE) {
                mGalleryViewPager.setVisibility(View.VISIBLE);
                mGalleryTitlebar.setVisibility(View.VISIBLE);
                List<ThumbnailInfo> items = pictureFragment.getThumbnaliList();
                List<ThumbnailInfo> removeTop = items.subList(1, items.size());
                mGalleryItemAdapter.setData(removeTop);
                mGalleryViewPager.setCurrentItem(offset - 1, false);
                mGalleryCheckedBtn.setSelected(items.get(offset).isChecked());
            }
        }
    }

    /**
     * Rebinds the gallery to the picture tab's current thumbnails (without entry 0), leaving
     * visibility and position unchanged.
     */
    public void refreshGalleryView() {
        Fragment fragment = mAdapter.getItem(mCurrentPageIndex);
        if (fragment instanceof PictureFragment) {
            PictureFragment pictureFragment = (PictureFragment) fragment;
            List<ThumbnailInfo> items = pictureFragment.getThumbnaliList();
            List<ThumbnailInfo> removeTop = items.subList(1, items.size());
            mGalleryItemAdapter.setData(removeTop);
        }
    }

    public boolean isShowGalleryView() {
        return mGalleryViewPager.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first dismisses an open share-list dialog and reports the key as handled. Every
        // other case falls through to the default handling.
        boolean handler = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (null != mShareListDialog && mShareListDialog.isShowing()) {
                mShareListDialog.dismiss();
            } else {
                handler = super.onKeyDown(keyCode, event);
            }
        } else {
            handler = super.onKeyDown(keyCode, event);
        }
        return handler;
    }

    @Override
    public void onBackPressed() {
        // Back is consumed in order: first it hides an open gallery, then the picture fragment may
        // handle it, and only then does the default behaviour run.
        Fragment fragment = mAdapter.getItem(mCurrentPageIndex);
        if (fragment instanceof PictureFragment) {
            if(mGalleryViewPager.getVisibility() == View. VISIBLE){
                mGalleryViewPager.setVisibility(View.GONE);
                mGalleryTitlebar.setVisibility(View.GONE);
                return;
            }
            PictureFragment pictureFragment = (PictureFragment) fragment;
            if(pictureFragment.onBackPressed()){
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ShareCircleManager.mShakePhoneSwitch--;
        // Drops any pending container clear while the screen is stopped.
        mHander.removeCallbacks(mClearImageRunnable);
    }

    @Override
    protected void onDestroy() {
        // Teardown unregisters the observer, empties the fetcher cache and the shared selection,
        // and destroys the dialog before the flag marks the activity destroyed.
        SharedContentUtils.clearObserver();
        mImageFetcher.clearCache();
        SharedContentUtils.clearSharedMaps();
        if (null != mShareListDialog) {
            mShareListDialog.destoryDialog();
        }
        mIsDestoryed.set(true);
        super.onDestroy();
    }

    @Override
    public void onItemClicked(int x, int y, int width, int height, Drawable d) {
        int[] xy = new int[2];
        mContainer.getLocationInWindow(xy);
        final ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        // Converts window coordinates into margins inside the container. An item at (120, 400) in
        // a container at (0, 150) gets leftMargin 120 and topMargin 250.
        params.topMargin = y - xy[1];
        params.leftMargin = x - xy[0];
        img.setLayoutParams(params);
        img.setImageDrawable(d);
        mContainer.addView(img);
        int[] txy = new int[2];
        mShareListBox.getLocationInWindow(txy);
        final int tx = txy[0];
        final int ty = txy[1];
        final int twidth = mShareListBox.getWidth();
        final int tHeight = mShareListBox.getHeight();
        // The set shares its interpolator with its children, and setDuration on a set applies the
        // duration to every child animation.
        AnimationSet aSet = new AnimationSet(true);
        aSet.setDuration(IMAGE_DURATION);
        aSet.setInterpolator(new AccelerateInterpolator());
        // Scale factors are box size over item size. A 200x200 item flying to a 50x40 box ends at
        // 0.25 by 0.2.
        Animation scale = new ScaleAnimation(1.0f, twidth * 1.0f / width, 1.0f, tHeight * 1.0f / height, 0.5f, 0.5f);
        scale.setDuration(IMAGE_DURATION);
        // Moves by the gap between the item's window origin and the box's window origin. An item
        // at (120, 400) and a box at (600, 80) give dx 480 and dy -320.
        Animation trans = new TranslateAnimation(0.0f, tx - x, 0.0f, ty - y);
        scale.setDuration(IMAGE_DURATION);
        // Fades to half opacity over the flight.
        Animation alaph = new AlphaAnimation(1.0f, 0.5f);
        scale.setDuration(IMAGE_DURATION);
        aSet.addAnimation(scale);
        aSet.addAnimation(trans);
        aSet.addAnimation(alaph);
        aSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Removing the callback before posting keeps only one clear pending, timed from
                // the newest animation.
                mHander.removeCallbacks(mClearImageRunnable);
                mHander.postDelayed(mClearImageRunnable, IMAGE_CLEAR_DURATION);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only hidden here. The view is removed from the container later by
                // mClearImageRunnable.
                img.setVisibility(View.GONE);
            }
        });
        img.startAnimation(aSet);
        // The fetcher may clean its cache only while the selection count is zero or below at the
        // time of the click.
        if (mSelectCount <= 0) {
            mImageFetcher.setCanCleanCache(true);
        } else {
            mImageFetcher.setCanCleanCache(false);
        }
    }

    /**
     * Syncs the select-all icon and text with the current tab. Level 2 with the cancel text means
     * everything is selected; level 0 with the select-all text means it is not.
     */
    public void refreshFragmentSelectStatus() {
        Fragment currentFragment = mAdapter.getItem(mCurrentPageIndex);
        if (currentFragment instanceof ShareContentBase) {
            boolean isSelectAll = ((ShareContentBase) currentFragment).isSelectAllItems();
            mSelectAllCb.setImageLevel(isSelectAll ? 2 : 0);
            mSelectAllBtn.setText(isSelectAll ? mCancelSelectAlllStr : mSelectAllStr);

        }

    }

    @Override
    public void update(Observable observable, Object data) {
        // The notification data must be a Boolean. true counts one more selected item and false
        // counts one fewer.
        boolean add = ((Boolean) data).booleanValue();
        if (add) {
            mSelectCount++;
        } else {
            mSelectCount--;
        }
        updateSelectUI();

        Map<String, SendItem> mapItems = SharedContentUtils.getSharedMap(0);
        // The gallery label uses the size of shared map 0, not mSelectCount. A map with 3 entries
        // shows the label formatted with 3.
        mGalleryPictureNumberView.setText(String.format(mSelectePictureNumberStr, mapItems.size()));
    }

    private void updateSelectUI() {
        // A count of zero or below hides the badge instead of showing a number.
        if (mSelectCount > 0) {
            mShareListSize.setVisibility(View.VISIBLE);
            mShareListSize.setText(String.valueOf(mSelectCount));
        } else {
            mShareListSize.setVisibility(View.GONE);
        }
    }

    private void clearSelectUI() {
        mSelectCount = 0;
        updateSelectUI();
    }

    private class PageChageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int index) {
            // The select-all controls are refreshed from the new page's own state before
            // mCurrentPageIndex moves to it.
            Fragment currentFragment = mAdapter.getItem(index);
            if (currentFragment instanceof ShareContentBase) {
                boolean isSelectAll = ((ShareContentBase) currentFragment).isSelectAllItems();
                mSelectAllCb.setImageLevel(isSelectAll ? 2 : 0);
                mSelectAllBtn.setText(isSelectAll ? mCancelSelectAlllStr : mSelectAllStr);
            }
            mCurrentPageIndex = index;
            MyLog.d("page-change", "choose page, index:" + index);

        }
    }

    /**
     * Keeps one fragment per content type in an array sized by SharedContentUtils.getContentCount.
     * Entries are created lazily by class name and reused on later calls.
     */
    private static class ShareContentPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

        private final Context sContext;
        private final Fragment[] sFragArray;

        public ShareContentPagerAdapter(FragmentActivity activity) {
            super(activity.getSupportFragmentManager());
            sContext = activity;
            sFragArray = new Fragment[SharedContentUtils.getContentCount()];
        }
        @Override
        public Fragment getItem(int i) {
            Fragment frag = sFragArray[i];
            if (frag == null) {
                String pageClassName = SharedContentUtils.getContentFragmentName(i);
                frag = Fragment.instantiate(sContext, pageClassName);
                sFragArray[i] = frag;
            }
            // The fragment at index 4 is always created up front
            Fragment appFragment = sFragArray[4];
            // Requires a content count of at least five. The fragment at index 4 is created on the
            // first getItem for any page, and if it is a FileFragment its file loader starts at
            // that moment.
            if (appFragment == null) {
                final String pageClassName = SharedContentUtils.getContentFragmentName(4);
                appFragment = Fragment.instantiate(sContext, pageClassName);
                if(appFragment instanceof FileFragment ){
                    ((FileFragment)appFragment).initFileLoader();
                }
                sFragArray[4] = appFragment;
            }
            return frag;
        }
        /**
         * Passes a null key to every created ShareContentBase page. Pages not yet created are
         * skipped.
         */
        public void refreshAllChild() {
            for (int i = 0; i < sFragArray.length; i++) {
                Fragment f = sFragArray[i];
                MyLog.d("@@@@", "upfresh all child, fragment " + i + ":" + f);
                if (null != f) {
                    if (f instanceof ShareContentBase) {
                        ((ShareContentBase) f).refreshSelectUI(null);
                    }
                }
            }
        }
        public void refreshChildAt(int i, String strKey) {
            // An index outside the array is ignored. The dialog's item type is used directly as
            // the page index.
            if (i >= 0 && i < sFragArray.length) {
                Fragment f = sFragArray[i];
                MyLog.d("@@@@", "upfresh child at , fragment " + i + ":" + f);
                if (null != f) {
                    if (f instanceof ShareContentBase) {
                        ((ShareContentBase) f).refreshSelectUI(strKey);
                    }
                }
            }
        }
        @Override
        public int getCount() {
            // The page count is fixed when the adapter is built.
            return sFragArray.length;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles and icons both come from SharedContentUtils, looked up by page position.
            return SharedContentUtils.getContentFragmentTitle(sContext, position);
        }
        @Override
        public int getIconResId(int index) {
            return SharedContentUtils.getContentFragmentIcon(index);
        }
    }
}
