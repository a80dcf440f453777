/*
 * Floating panel holding one FloatListView at the fixed list width, with the base close button
 * enabled. A tap is first hit-tested against the list's rows and then handled by the base class.
 */
package com.qihoo360.groupshare.floatview;

import android.content.Context;
import android.content.res.Resources;

import com.qihoo360.groupshare.R;

public class FloatListViewLayout extends FloatBaseView {

    private FloatListView mFloatListView;

    public FloatListViewLayout(Context context, FloatViewListener listener) {
        super(context, listener, false);
    }

    public FloatListView getFloatListView() {
        return mFloatListView;
    }

    @Override
    public void onClick(float x, float y) {
        // The list sees the tap first; then the base hides the close button and reports the click
        // to the listener.
        mFloatListView.onClick(x, y);
        super.onClick(x, y);
    }

    @Override
    protected boolean hasCloseBtn() {
        return true;
    }

    @Override
    protected void initView(Context context, Resources res, boolean isFailTips) {
        int maxWidth = res.getDimensionPixelSize(
                R.dimen.qihoo_fc_float_list_view_width);
        // Assigned here, from within the super constructor, which is why the field has no
        // initializer.
        mFloatListView = new FloatListView(context);
        mFloatListView.setBackgroundResource(R.drawable.qihoo_fc_float_bg);
        LayoutParams params = new LayoutParams(maxWidth, LayoutParams.WRAP_CONTENT);
        params.bottomMargin = res.getDimensionPixelSize(
                R.dimen.qihoo_fc_float_list_view_bottom_padding);
        params.topMargin = res.getDimensionPixelSize(
                R.dimen.qihoo_fc_float_list_view_top_padding);
        addView(mFloatListView, params);
    }
}
