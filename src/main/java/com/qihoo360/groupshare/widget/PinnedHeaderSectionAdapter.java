/*
 * Section adapter that adds pinned headers for a PinnedHeaderListView. With the feature enabled,
 * each section of the map becomes one header. On each configurePinnedHeaders call, the headers of
 * empty sections are hidden, and the section holding the first visible item is pinned at the top
 * once its first row starts to scroll off. When the feature is disabled, the header count is zero
 * and configuration returns at once. Subclasses supply the header views.
 */
package com.qihoo360.groupshare.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * @see SectionAdapter
 * 支持PinnedHeader功能的分组列表适配器
 * PinnedHeader 与Section用起来没有区别，只是多了Header悬停功能
 *
 * @param <E>
 */

public abstract  class PinnedHeaderSectionAdapter<E> extends SectionAdapter<E>
implements PinnedHeaderListView.PinnedHeaderAdapter{
	public static final int PARTITION_HEADER_TYPE = 0;
    // 启用/禁用标识，用于控制PinnedHeader的显示
    private boolean mPinnedPartitionHeadersEnabled = false;
    
    /**
     * 构造函数，传入分组比较器
     */
    public PinnedHeaderSectionAdapter(Context context, Comparator<String> comparator) {
        super(context, comparator);
    }
    /**
     * 构造函数，传入已排序好的Map数据
     */
    public PinnedHeaderSectionAdapter(Context context, Map<String, List<E>> data) {
        super(context, data);
    }
    
    /**
     * 查询是否启用Header悬停功能
     */
    public boolean getPinnedPartitionHeadersEnabled() {
        return mPinnedPartitionHeadersEnabled;
    }
    /**
     * 设置是否启用Header悬停功能
     */
    public void setPinnedPartitionHeadersEnabled(boolean enabled) {
        mPinnedPartitionHeadersEnabled = enabled;
    }
    
    @Override
    public int getPinnedHeaderCount() {
        return getPartitionCount();
    }
    /**
     * 查询Header View可见性
     */
    protected boolean isPinnedPartitionHeaderVisible(int partition) {
        // A header is shown only when the feature is on and its section holds at least one item.
        return mPinnedPartitionHeadersEnabled && !isPartitionEmpty(partition);
    }
    /**
     * 判断分组数据是否为空，如果为空，则无需创建和显示此分组的Header View
     */
    private boolean isPartitionEmpty(int partition) {
        // 根据Map的结构，依次遍历找到对应index的数据，进行数据判断
        for (List<E> items : mMapData.values()) {
            // Walks the map's values in iteration order while counting partition down: for
            // partition 2 the first two lists are skipped and the third list's emptiness is
            // returned. An index past the last section yields false.
            if(partition == 0){
                return items.isEmpty();
            }
            partition--;
        }
        return false;
    }
    /**
     * 先根据数据结构判断是否需要创建并显示，然后利用Header View所在ListView中的位移变化，来实现悬停效果
     */
    @Override
    public void configurePinnedHeaders(PinnedHeaderListView listview) {
        if (!mPinnedPartitionHeadersEnabled) {
            return;
        }
        
        final int partitionCount = getPartitionCount();
        // 根据数据结构先将无数据的Header隐藏，既减少每次响应滚动时使用过多的Header进行位移判断
        for (int i = 0; i < partitionCount; i++) {
            boolean isVisiable = isPinnedPartitionHeaderVisible(i);
            if (! isVisiable) {
                listview.setHeaderInvisible(i, true);
            }
        }
        
        // 加上ListView中Header View的数量，否则获到的可见位置序号会相差Header View数量这么多
        int headerViewNums = listview.getHeaderViewsCount();
        
        // 获取分组列表的第一个可见元素位置，并还原为Section中的位置
        int firstVisiblePosition = listview.getFirstVisiblePosition() - headerViewNums;
        
        // The list's own header views have already been subtracted: with 2 header views and first
        // visible position 5, section position 3 is looked up here.
        int currentPartition = getPartitionForPosition(firstVisiblePosition);
        View firstVisiableView = listview.getChildAt(0);
        int topItemTop = (firstVisiableView == null) ? 0 : firstVisiableView.getTop();
        
        for (int j = 0; j < partitionCount; j++) {
            // 根据场景，动态设置Header悬停位置或显示隐藏
            if ((j  == currentPartition) && (firstVisiblePosition != -1) && (topItemTop < 0)){
                listview.setHeaderPinnedAtTop(j, 0, true);
            }else{
                listview.setHeaderInvisible(j, isPartitionEmpty(j));
            }
        }
    }
    
    /**
     * 根据数据位置获取所在分组
     * 
     * @param position 数据的位置（不含其他View）
     */
    protected int getPartitionForPosition(int position) {
        return getSectionForPosition(position);
    }
    /**
     * 根据分组获取第一个数据的位置
     * 
     * @param partition 分组序号
     */
    protected int getPositionForPartition(int partition) {
        return getPositionForSection(partition);
    }
    
    /**
     * Zero when the feature is disabled, so getPinnedHeaderCount reports no headers and the loops
     * above do nothing.
     */
    private int getPartitionCount() {
        return mPinnedPartitionHeadersEnabled ? getSectionCount() : 0;
    }
    
    @Override
    public int getScrollPositionForHeader(int viewIndex) {
        // The header index maps to the first item of that section, without adding the list's
        // header view count.
        return getPositionForPartition(viewIndex);
    }
    
    /**
     * 创建Header View
     * 
     * @param position Header View所在的位置（不含其他View）
     * @param convertView 通常为空
     */
    @Override
    public abstract View getPinnedHeaderView(int position, View convertView, ViewGroup parent);
    
   
}
