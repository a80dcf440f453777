/*
 * Hosts a two-page pager (received files, transfer history) under a tab indicator, with its own
 * status-bar styling because it extends FragmentActivity directly. TestAdapter builds or recovers
 * the two fragments and keeps references to them in fields, so onResume can refresh the history
 * page. The first page shown comes from an app-wide setting, and each resume clears the DataCenter
 * red-point flag.
 */
package com.qihoo360.feichuan.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.sdk.report.QHStatAgentProxy;
import com.qihoo360.feichuan.FastTransferApplication;
import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.activity.fragment.RecvedFileFragment;
import com.qihoo360.feichuan.activity.fragment.RecvedHistroyFragment;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.ui.engine.SystemBarTintManager;
import com.qihoo360.qiku.android.tab.tabanimation.ScrollTabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class ReceivedActivity extends FragmentActivity {
    private LayoutInflater inflate;
	/**
	 * Tab titles; their count also sets the adapter's page count, so adding a title adds a page.
	 */
	private List<String> mTabList = new ArrayList<>();
	private ScrollTabPageIndicator mScrollTabPageIndicator;
    private RelativeLayout backButton = null;
	
	/**
	 * Filled in by TestAdapter as the pager creates or restores pages; they stay null until then.
	 */
	RecvedHistroyFragment histroyFragment;
	RecvedFileFragment recvfragment;
	private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_received);

	    // The order matters: setStatusBarTransparent replaces the decor's flags wholesale on
	    // Lollipop and later, while setDarkStatusIcon adds to the current flags. Swapping the two
	    // calls would drop the light-status flag.
	    setStatusBarTransparent();
	    setDarkStatusIcon(true);

	    mTabList.add(getString(R.string.receivedFile));
	    mTabList.add(getString(R.string.transferHistory));
	    viewPager = (ViewPager) findViewById(R.id.recv_viewPager);
	    mScrollTabPageIndicator = (ScrollTabPageIndicator) findViewById(R.id.recv_indicator);

        backButton = (RelativeLayout)findViewById(R.id.menu_back);
	    TextView menu_title = (TextView)findViewById(R.id.menu_title);
	    menu_title.setText(getString(R.string.transferHistory));
        backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	
	    viewPager.setAdapter(new TestAdapter(getSupportFragmentManager()));
	    mScrollTabPageIndicator.setViewPager(viewPager);
	    mScrollTabPageIndicator.setTextSize(14);
	    // Keeps both pages alive beside the current one, so neither fragment is torn down while
	    // the user switches tabs.
	    viewPager.setOffscreenPageLimit(2);

	    // The starting page comes from an app-wide value: 0 opens received files, and any other
	    // value opens history.
	    viewPager.setCurrentItem(FastTransferApplication.getInstance().getShowWhichRecvPage(), true);
    }

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setDarkStatusIcon(boolean bDark) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // android6.0以后可以对状态栏文字颜色和图标进行修改
			View decorView = getWindow().getDecorView();
			if (decorView != null) {
				// Reads the current flags and toggles only the light-status bit, so other flags
				// set earlier are kept.
				int vis = decorView.getSystemUiVisibility();
				if (bDark) {
					vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
				} else {
					vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
				}
				decorView.setSystemUiVisibility(vis);
			}
		}
	}

	public void setStatusBarTransparent() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			// Lollipop and later: the translucent flag is cleared so the window can lay out under
			// the status bar and paint it with setStatusBarColor.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			getWindow().setStatusBarColor(getResources().getColor(R.color.common_nav_color));
		} else {
			// Older versions use translucent bars, and SystemBarTintManager paints a colored view
			// behind the status and navigation bars.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setTintResource(R.color.common_nav_color);
			tintManager.setNavigationBarTintEnabled(true);
			tintManager.setNavigationBarTintResource(R.color.common_nav_color);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Statistics reporting is paired with the onPause call below.
		QHStatAgentProxy.onResume(this);

		DataCenter.getInstance().showRedPoint = false;
		// Null until the pager has instantiated the history page.
		if (histroyFragment != null) {
			histroyFragment.updateListView();
		}
	}

	@Override
	protected void onPause() {
		QHStatAgentProxy.onPause(this);
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Drops view and fragment references so nothing held here outlives the destroyed activity.
		mScrollTabPageIndicator = null;
		backButton = null;
		viewPager = null;
		histroyFragment = null;
		recvfragment = null;
		mTabList.clear();
		super.onDestroy();
	}

	public class TestAdapter extends FragmentPagerAdapter {

		public TestAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * FragmentPagerAdapter calls this only when a page's fragment does not already exist;
		 * restored fragments are picked up in instantiateItem.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fm = null;
	        // Position 0 is the received-files page; any other position is the history page.
	        if(position == 0){
	        	recvfragment = new RecvedFileFragment();
	        	fm = recvfragment;
	        }else{
	        	histroyFragment = new RecvedHistroyFragment();
	        	fm = histroyFragment;
	        }
			return fm;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After the activity is recreated, super can return a fragment the manager restored
			// without calling getItem, so the fields are set from its result to keep them pointing
			// at the live fragments.
			Object item = super.instantiateItem(container, position);
			if (position == 0) {
				recvfragment = (RecvedFileFragment) item;
			} else {
				histroyFragment = (RecvedHistroyFragment) item;
			}
			return item;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles come from mTabList, which was filled in onCreate before the adapter was
			// attached.
			return mTabList.get(position);
		}

		@Override
		public int getCount() {
			return mTabList.size();
		}

	}
}
