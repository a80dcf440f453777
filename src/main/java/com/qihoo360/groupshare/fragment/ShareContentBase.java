/*
 * Contract a share-content list page implements so its host can refresh it, select or clear every
 * item, and ask whether all are selected.
 */
package com.qihoo360.groupshare.fragment;

public interface ShareContentBase {
	
	/**
	 * 选择了全部文件或者取消选择全部文件之后，刷新UI状态
	 */
	public void refreshSelectUI(String tag);
	
	/**
	 * 当前采用ListView或者GridView来显示列表时全选方法
	 */
	public boolean onSelectAllItems();
	
	/**
	 * 当前采用ListView或者GridView来显示列表时取消全选方法
	 */
	public boolean onCancelSelecteAllItems();
	
	/**
	 * 判定当前是否全部选定
	 */
	public boolean isSelectAllItems();
}
