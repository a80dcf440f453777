package com.qihoo360.groupshare.pagerindicator;

/**
 * Adapters implementing this give an indicator an icon resource for each page index.
 */
public interface IconPagerAdapter {
    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    int getIconResId(int index);
}
