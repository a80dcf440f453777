/*
 * Holds the integer values describing one menu entry (an id, text, image and background), created
 * through chained getMenuItem factory overloads.
 */
package com.qihoo360.feichuan.fab;

/**
 * Define menu.
 */
public class FloatMenuItem {
	
	private int id;
	private int menuText;
	private int imageRes;
	private int ImageBg;
	
	public static FloatMenuItem getMenuItem(final int id){
        return getMenuItem(id, 0);
	}
	
	public static FloatMenuItem getMenuItem(final int id, final int menuText){
		return getMenuItem(id, menuText, 0);
	}
	
	public static FloatMenuItem getMenuItem(final int id, final int menuText, final int imageRes){
		return getMenuItem(id, menuText, imageRes, 0);
	}
	
	/**
	 * Each shorter overload passes 0 for the missing values, and only values above 0 are stored,
	 * so 0 or a negative argument leaves that field at 0. For example, getMenuItem(5, 0, 7) yields
	 * id 5, image 7, and text and background 0.
	 */
	public static FloatMenuItem getMenuItem(final int id, final int menuText, final int imageRes, final int ImageBg){
        FloatMenuItem fmi = new FloatMenuItem();
        if(id > 0){
            fmi.setId(id);
        }
        if(menuText > 0){
            fmi.setMenuText(menuText);
        }
        if(imageRes > 0){
            fmi.setImageRes(imageRes);
        }
        if(ImageBg > 0){
            fmi.setImageBg(ImageBg);
        }
        return fmi;
    }

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getMenuText() {
		return menuText;
	}

	public void setMenuText(int menuText) {
		this.menuText = menuText;
	}

	public int getImageRes() {
		return imageRes;
	}

	public void setImageRes(int imageRes) {
		this.imageRes = imageRes;
	}

	public int getImageBg() {
		return ImageBg;
	}

	public void setImageBg(int imageBg) {
		ImageBg = imageBg;
	}
}
