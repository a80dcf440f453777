/*
 * Base for floating overlay views. It routes touches to a FloatViewHelper, which drags the window
 * and reports down, up, click and long click back through this class to the FloatViewListener.
 * Subclasses build their content in initView and say through hasCloseBtn whether a close button is
 * overlaid. That button appears on a long click, hides on a click, and its own tap asks the
 * listener to show the close dialog. The back key asks ShareService to remove all float views.
 */
package com.qihoo360.groupshare.floatview;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.service.ShareService;

public abstract class FloatBaseView extends RelativeLayout
                implements FloatViewHelper.FloatViewHelperListener {

    private final FloatViewListener mListener;
    private final FloatViewHelper mHelper;
    private final Context mContext;
    private final ImageView mCloseBtn;

    private final OnClickListener mOnClickCloseBtn = new OnClickListener() {

        @Override
        public void onClick(View v) {
            mListener.onClickCloseTipDlgShowBtn();
        }
    };

    public static void removeAllFloatView(Context context) {
        // Removal is handed to ShareService through a start intent flagged with the
        // remove_all_float_view extra.
        Intent service = new Intent(context, ShareService.class);
        service.putExtra("remove_all_float_view", true);
        context.startService(service);
    }

    public FloatBaseView(Context context, FloatViewListener listener, boolean isFailTips) {
        super(context);
        mListener = listener;
        mHelper = new FloatViewHelper(this, this, context);
        mContext = context;
        Resources res = getResources();
        // initView runs inside this super constructor, before subclass field initializers, so
        // fields it assigns must not have initializers of their own or they would be overwritten
        // afterwards.
        initView(context, res, isFailTips);
        if (hasCloseBtn()) {
            // The button is added after initView's content, so it is drawn on top, and it stays
            // invisible until a long click.
            mCloseBtn = new ImageView(context);
            mCloseBtn.setImageResource(R.drawable.qihoo_fc_first_tips_close);
            mCloseBtn.setOnClickListener(mOnClickCloseBtn);
            LayoutParams params = new LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = res.getDimensionPixelSize(
                            R.dimen.qihoo_fc_float_delete_btn_left_margin);
            addView(mCloseBtn, params);
            mCloseBtn.setVisibility(View.INVISIBLE);
        } else {
            mCloseBtn = null;
        }
    }

    protected abstract void initView(Context context, Resources res, boolean isFailTips);

    protected abstract boolean hasCloseBtn();

    public void hideCloseBtn() {
        if (mCloseBtn != null) {
            mCloseBtn.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The helper returns true only after a long press has begun, so ordinary taps still reach
        // the RelativeLayout handling.
        return mHelper.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void onTouchDown() {
        if (mListener != null) {
            mListener.onTouchDown(this);
        }
    }

    @Override
    public void onTouchUp() {
        if (mListener != null) {
            mListener.onTouchUp(this);
        }
    }

    @Override
    public void onClick(float x, float y) {
        if (mCloseBtn != null) {
            mCloseBtn.setVisibility(View.INVISIBLE);
        }
        if (mListener != null) {
            mListener.onTouchClick(this);
        }
    }

    @Override
    public void onLongClick() {
        if (mCloseBtn != null) {
            mCloseBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            removeAllFloatView(mContext);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
