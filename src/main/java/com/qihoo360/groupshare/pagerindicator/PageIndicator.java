/*
 * Contract for a ViewPager indicator: it listens to page changes itself, binds to a pager with an
 * optional start position and refreshes when data changes.
 */
package com.qihoo360.groupshare.pagerindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void notifyDataSetChanged();
}
