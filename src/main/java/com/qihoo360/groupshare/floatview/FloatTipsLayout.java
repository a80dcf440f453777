/*
 * Floating tip bar showing an icon beside a status line. In fail mode the icon is a static fail
 * image. Otherwise two overlapping search icons each pulse with a repeating grow-and-fade
 * animation, and the second starts 500 ms after the first through mHandler so the pulses
 * alternate. The text stays empty until setSearchStatus, setFailStatus or setOpenWifiStatus picks
 * one of the strings loaded in initView. Touch, drag and the close button come from FloatBaseView.
 */
package com.qihoo360.groupshare.floatview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.app.WeakHandler;

public class FloatTipsLayout extends FloatBaseView implements WeakHandler.IHandler {

    /**
     * Must remain a constant expression: it is read in initView, which runs from the super
     * constructor before ordinary field initializers, and it is used as a switch case label.
     */
    private final int MSG_PLAY_NEXT_SEARCH_ANIM = 101;

    private WeakHandler mHandler;

    private TextView mTipsText;

    private ImageView mFailImageView;
    private String mFailStr;
    private Drawable mFailDrawable;

    private ImageView mSearchImageView;
    private ImageView mSearchNextImageView;
    private AnimationSet mSearchAnimSet;
    private AnimationSet mSearchNextAnimSet;
    private Drawable mSearchingDrawable;
    private String mSearchingStr;

    private String mOpenWifiStr;

    public FloatTipsLayout(Context context, FloatViewListener listener, boolean isFailTips) {
        super(context, listener, isFailTips);
    }

    @Override
    protected boolean hasCloseBtn() {
        return true;
    }

    @Override
    protected void initView(Context context, Resources res, boolean isFailTips) {
        mOpenWifiStr = res.getString(R.string.qihoo_fc_float_tips_wifi_close);
        mSearchingStr = res.getString(R.string.qihoo_fc_float_tips_searching);
        mFailStr = res.getString(R.string.qihoo_fc_float_tips_fail);
        mSearchingDrawable = res.getDrawable(R.drawable.qihoo_fc_float_icon_searching);
        mFailDrawable = res.getDrawable(R.drawable.qihoo_fc_float_icon_fail);
        mSearchAnimSet = getSearchAnimationSet();
        // Two separate sets are built so each search icon keeps its own animation timing.
        mSearchNextAnimSet = getSearchAnimationSet();
        mHandler = new WeakHandler(this);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        // The mode is fixed at construction; the later status calls change only the text, never
        // which icons are shown.
        if (isFailTips) {
            mFailImageView = new ImageView(context);
            mFailImageView.setImageDrawable(mFailDrawable);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            layout.addView(mFailImageView, params);
        } else {
            // Both search icons go into one RelativeLayout, vertically centered, so they overlap
            // in the same spot.
            RelativeLayout relativeLayout = new RelativeLayout(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            layout.addView(relativeLayout, params);

            mSearchImageView = new ImageView(context);
            addSearchImageView(mSearchImageView, relativeLayout);
            mSearchNextImageView = new ImageView(context);
            addSearchImageView(mSearchNextImageView, relativeLayout);

            mSearchImageView.startAnimation(mSearchAnimSet);
            // Starting the second icon 500 ms into the first one's 1000 ms cycle keeps the two
            // pulses half a cycle apart. The message is sent only in search mode, the only mode in
            // which mSearchNextImageView exists.
            mHandler.sendEmptyMessageDelayed(MSG_PLAY_NEXT_SEARCH_ANIM, 500);
        }

        mTipsText = new TextView(context);
        mTipsText.setTextSize(15);
        mTipsText.setTextColor(res.getColor(R.color.qihoo_fc_float_tips_text_color));
        LinearLayout.LayoutParams textlp = new LinearLayout.LayoutParams
                (res.getDimensionPixelSize(R.dimen.qihoo_fc_float_bg_width), LayoutParams.WRAP_CONTENT);
        textlp.gravity = Gravity.CENTER_VERTICAL;
        // Weight 1 lets the text take whatever width the icon leaves inside the bar.
        textlp.weight = 1;
        layout.addView(mTipsText, textlp);

        layout.setBackgroundResource(R.drawable.qihoo_fc_float_bg);
        int maxWidth = res.getDimensionPixelSize(
                R.dimen.qihoo_fc_float_list_view_width);
        // The bar uses the same fixed width and top margin as the list panel.
        LayoutParams tipsParams = new LayoutParams(maxWidth, LayoutParams.WRAP_CONTENT);
        tipsParams.topMargin = res.getDimensionPixelSize(
                R.dimen.qihoo_fc_float_list_view_top_padding);
        addView(layout, tipsParams);
    }

    private void addSearchImageView(ImageView img, RelativeLayout layout) {
        img.setImageDrawable(mSearchingDrawable);
        RelativeLayout.LayoutParams params
                = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        layout.addView(img, params);
    }

    private AnimationSet getSearchAnimationSet() {
        // Passing true makes the scale and the fade share one interpolator.
        AnimationSet animationSet = new AnimationSet(true);
        // Scales from nothing to full size around the icon's center while alpha falls from 1 to 0,
        // both repeating forever every 1000 ms.
        ScaleAnimation scaAnim = new ScaleAnimation(0, 1f, 0, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaAnim.setRepeatCount(Animation.INFINITE);
        scaAnim.setDuration(1000);

        AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0);
        alphaAnim.setRepeatCount(Animation.INFINITE);
        alphaAnim.setDuration(1000);

        animationSet.addAnimation(scaAnim);
        animationSet.addAnimation(alphaAnim);
        return animationSet;
    }

    public void setSearchStatus() {
        mTipsText.setText(mSearchingStr);
    }

    public void setFailStatus() {
        mTipsText.setText(mFailStr);
    }

    public void setOpenWifiStatus() {
        mTipsText.setText(mOpenWifiStr);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PLAY_NEXT_SEARCH_ANIM:
                mSearchNextImageView.startAnimation(mSearchNextAnimSet);
                break;
            default:
                break;
        }
    }
}
