package com.qihoo360.feichuan.fab;

import android.view.View;

public abstract class MenuAdapter implements Adapter{

	/**
	 * Default id is the item's index plus one, because an id of 0 cannot serve as an anchor;
	 * FloatMenu uses it as the view id and as the anchor for stacking the next item.
	 */
	public int getItemId(int index){
		return index + 1;
	}
	
	/**
	 * Null means the click only hides the menu.
	 */
	public View.OnClickListener onMenuItemClick(int id){
		return null;
	}
}
