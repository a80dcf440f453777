/*
 * Maps an avatar key string to one of the head drawable resources.
 */
package com.qihoo360.feichuan.util;

import com.qihoo360.feichuan.R;

public class ViewUtil {

	/**
	 * Keys d1 through d7 select heads 1 to 7, and any other string gives head 0; value must not be
	 * null, because equals is called on it.
	 */
	public static int getUserImageResId(String value){
		
        if(value.equals("d1")){
            return R.drawable.qihoo_fc_head_1;
        } else if(value.equals("d2")){
            return R.drawable.qihoo_fc_head_2;
        } else if(value.equals("d3")){
            return R.drawable.qihoo_fc_head_3;
        } else if(value.equals("d4")){
            return R.drawable.qihoo_fc_head_4;
        } else if(value.equals("d5")){
            return R.drawable.qihoo_fc_head_5;
        } else if(value.equals("d6")){
            return R.drawable.qihoo_fc_head_6;
        } else if(value.equals("d7")){
        	return R.drawable.qihoo_fc_head_7;
        } else {
            return R.drawable.qihoo_fc_head_0;
        }
	}
}
