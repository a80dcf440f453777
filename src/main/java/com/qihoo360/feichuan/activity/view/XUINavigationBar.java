/*
 * A custom toolbar that builds its children in code: a left image button, a right text button, a
 * right image button, a centred title image and a title text. Both right controls report the same
 * OnBtnRightClick callback. onMeasure gives the bar a fixed height, which is taller from KitKat
 * on. onLayout uses that extra 25dp as a top offset, so the controls sit lower. The public setters
 * mostly switch which children are visible. setNeedBtn and setNeedRightBtn decide whether the
 * right side shows the text or the image.
 */
package com.qihoo360.feichuan.activity.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.util.UtilUISizeHelper;

/**
 * 界面导航栏
 *
 */
public class XUINavigationBar extends ViewGroup {
    //----------------------------------------------------------------
    // 对象区
    public interface IXUINavigationBarListener {
        /**
         * 导航栏左键点击事件
         */
        public void OnBtnLeftClick();

        /**
         * 导航栏右键点击事件
         */
        public void OnBtnRightClick();
    }

    //----------------------------------------------------------------
    // 控件区
    protected Context context = null;
    /**
     * Left image button; its size comes from nBtnWidth/nBtnHeight, and clicks go to
     * OnBtnLeftClick.
     */
    protected ImageView btnLeft = null;
    /**
     * Right image button, measured at 48dp but laid out in a 52dp box.
     */
    protected ImageView btnRight = null;
    /**
     * Main title text; setTitle and both setLeftText overloads write to it.
     */
    protected TextView tvTitle = null;
    /**
     * Right-side text button; clicks go to OnBtnRightClick, the same as btnRight.
     */
    protected TextView tvRightTitle = null;
    /**
     * Centred title image; setTitleImg shows it and hides tvTitle.
     */
    protected ImageView titleImg = null;


    //----------------------------------------------------------------
    protected int nBtnWidth = 0;
    protected int nBtnHeight = 0;

    //----------------------------------------------------------------
    protected IXUINavigationBarListener iXUINavigationBarListener = null;

    //----------------------------------------------------------------
    public XUINavigationBar(Context context) {
        super(context);
        this.context = context;
        _init();
    }

    public XUINavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        _init();
    }

    //----------------------------------------------------------------
    public void setListener(IXUINavigationBarListener iXUINavigationBarListener) {
        this.iXUINavigationBarListener = iXUINavigationBarListener;
    }

    //----------------------------------------------------------------
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void _init() {
        //----------------------------------------------------------------
        int diameter = context.getResources().getDimensionPixelSize(R.dimen.navigation_bar_height);
        nBtnWidth = diameter;
        nBtnHeight = diameter;

        //----------------------------------------------------------------
        btnLeft = new ImageView(context);
        btnLeft.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iXUINavigationBarListener != null) {
                    iXUINavigationBarListener.OnBtnLeftClick();
                }
            }
        });
        addView(btnLeft);
        //----------------------------------------------------------------


        //----------------------------------------------------------------
        tvRightTitle = new TextView(context);
        tvRightTitle.setSingleLine(true);
        tvRightTitle.setEllipsize(TextUtils.TruncateAt.END);
        tvRightTitle.setTextColor(getResources().getColor(R.color.white_fe));
        tvRightTitle.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        setRightTitleSize(18.0f);
        tvRightTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iXUINavigationBarListener != null) {
                    iXUINavigationBarListener.OnBtnRightClick();
                }
            }
        });
        addView(tvRightTitle);
        //----------------------------------------------------------------




        //----------------------------------------------------------------
        btnRight = new ImageView(context);
        btnRight.setScaleType(ImageView.ScaleType.CENTER);
        btnRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iXUINavigationBarListener != null) {
                    iXUINavigationBarListener.OnBtnRightClick();
                }
            }
        });
        addView(btnRight);
        //----------------------------------------------------------------


        //----------------------------------------------------------------
        titleImg = new ImageView(context);
        titleImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(titleImg);
        //----------------------------------------------------------------


        //----------------------------------------------------------------
        tvTitle = new TextView(context);
        tvTitle.setSingleLine(true);
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        tvTitle.setTextColor(getResources().getColor(R.color.white_fe));
        tvTitle.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        setTitleSize(20.0f);
        addView(tvTitle);
        //----------------------------------------------------------------

        bringToFront();

    }

    //----------------------------------------------------------------
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is taken from the spec whatever its mode.
        int nWidthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int nBtnLeftWidthMeasureSpec = MeasureSpec.makeMeasureSpec(nBtnWidth, MeasureSpec.EXACTLY);
        int nBtnLeftHeightMeasureSpec = MeasureSpec.makeMeasureSpec(nBtnHeight, MeasureSpec.EXACTLY);

        int nBtnRightWidthMeasureSpec = MeasureSpec.makeMeasureSpec(UtilUISizeHelper.dpTopx(context, 48), MeasureSpec.EXACTLY);
        int nBtnRightHeightMeasureSpec = MeasureSpec.makeMeasureSpec(UtilUISizeHelper.dpTopx(context, 48), MeasureSpec.EXACTLY);

        int nTvTitleImgWidth = MeasureSpec.makeMeasureSpec(UtilUISizeHelper.dpTopx(context, 180), MeasureSpec.EXACTLY);
        int nTvTitleImgHeight = MeasureSpec.makeMeasureSpec(UtilUISizeHelper.dpTopx(context, 48), MeasureSpec.EXACTLY);


        // A spec of 0 means UNSPECIFIED, so both text views take their natural size and are not
        // limited by the bar's width.
        tvRightTitle.measure(0, 0);
        tvTitle.measure(0, 0);


        btnLeft.measure(nBtnLeftWidthMeasureSpec, nBtnLeftHeightMeasureSpec);
        btnRight.measure(nBtnRightWidthMeasureSpec, nBtnRightHeightMeasureSpec);

        titleImg.measure(nTvTitleImgWidth, nTvTitleImgHeight);

        // The fixed height is 52dp, or 77dp from KitKat on; the extra 25dp matches the offset that
        // onLayout adds.
        int statusbarheight = UtilUISizeHelper.dpTopx(context, 52);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            statusbarheight = UtilUISizeHelper.dpTopx(context, 77);
        }
        setMeasuredDimension(nWidthSpecSize, statusbarheight);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Top offset used from KitKat on, so the controls sit in the area below the first 25dp.
        int statusbarheight = 0;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            statusbarheight = UtilUISizeHelper.dpTopx(context, 25);
        }

        //----------------------------------------------------------------
        int nBtnLeftLeft = (getHeight() - nBtnHeight) / 2;
        int nBtnLeftTop = (getHeight() - nBtnHeight) / 2;
        int nBtnLeftRight = nBtnLeftLeft + btnLeft.getMeasuredWidth();
        int nBtnLeftBottom = nBtnLeftTop + btnLeft.getMeasuredHeight();

        //----------------------------------------------------------------
        int nBtnRightLeft = getWidth() - UtilUISizeHelper.dpTopx(context, 52);
        int nBtnRightTop = (getHeight() - UtilUISizeHelper.dpTopx(context, 52) + statusbarheight) / 2;
        int nBtnRightRight = getWidth();
        int nBtnRightBottom = nBtnRightTop + UtilUISizeHelper.dpTopx(context, 52);

        //----------------------------------------------------------------
        int nTvRTitleLeft = getWidth() - tvRightTitle.getMeasuredWidth() - UtilUISizeHelper.dpTopx(context, 25);
        int nTvRTitleTop = (getHeight() - tvRightTitle.getMeasuredHeight() + statusbarheight) / 2;
        int nTvRTitleRight = nTvRTitleLeft + tvRightTitle.getMeasuredWidth();
        int nTvRTitleBottom = nTvRTitleTop + tvRightTitle.getMeasuredHeight();

        //----------------------------------------------------------------
        int nTvTitleLeft = UtilUISizeHelper.dpTopx(context, 52);
        int nTvTitleTop = (getHeight() - tvTitle.getMeasuredHeight() + statusbarheight) / 2;
        int nTvTitleRight = nTvTitleLeft + tvTitle.getMeasuredWidth();
        int nTvTitleBottom = nTvTitleTop + tvTitle.getMeasuredHeight();

        //----------------------------------------------------------------
        int nTvTitleImgLeft = (getWidth() - titleImg.getMeasuredWidth()) / 2;
        int nTvTitleImgTop = statusbarheight + 0;
        int nTvTitleImgRight = (getWidth() - titleImg.getMeasuredWidth()) / 2 + titleImg.getMeasuredWidth();
        int nTvTitleImgBottom = nTvTitleImgTop + titleImg.getMeasuredHeight();

        titleImg.layout(nTvTitleImgLeft, nTvTitleImgTop, nTvTitleImgRight, nTvTitleImgBottom);
        btnLeft.layout(nBtnLeftLeft - statusbarheight, nBtnLeftTop + statusbarheight, nBtnLeftRight, nBtnLeftBottom);
        btnRight.layout(nBtnRightLeft, nBtnRightTop, nBtnRightRight, nBtnRightBottom);
        tvRightTitle.layout(nTvRTitleLeft, nTvRTitleTop, nTvRTitleRight, nTvRTitleBottom);
        tvTitle.layout(nTvTitleLeft, nTvTitleTop, nTvTitleRight, nTvTitleBottom);

    }

    //----------------------------------------------------------------
    public void setTitle(String strTitle) {
        tvTitle.setText(strTitle);
    }

    public void setTitleSize(float fSize) {
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fSize);
    }

    /**
     * Writes the main title like setTitle, but null becomes an empty string.
     */
    public void setLeftText(String str) {

        if (str != null && !"".equals(str)) {
            tvTitle.setText(str);
        } else {
            tvTitle.setText("");
        }

    }

    public void setLeftText(int resId) {
        tvTitle.setText(resId);
    }

    public void setRightTitle(String strTitle) {
        tvRightTitle.setText(strTitle);
    }

    public void setRightTitleVisible(boolean flag) {
        tvRightTitle.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * Unlike the String overload, this one also makes the right text visible.
     */
    public void setRightTitle(int resId) {
        tvRightTitle.setVisibility(View.VISIBLE);
        tvRightTitle.setText(resId);
    }

    public void setRightTitleSize(float fSize) {
        tvRightTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fSize);
    }

    public void setRightTitleColor(int nColor) {
        tvRightTitle.setTextColor(nColor);
    }

    public void setTitleColor(int nColor) {
        tvTitle.setTextColor(nColor);
    }

    public void setbtnRight(int maxHeight, int maxWidth) {
        btnRight.setMaxHeight(maxHeight);
        btnRight.setMaxWidth(maxWidth);
    }

    public void setBtnSize(int nWidth, int nHeight) {
        nBtnWidth = nWidth;
        nBtnHeight = nHeight;
    }

    /**
     * The right image button is always hidden here, and the right flag only controls the text. The
     * title image is hidden when either flag is true but is not shown again when both are false.
     */
    public void setNeedBtn(boolean bBtnLeftShow, boolean bBtnRightShow) {
        btnLeft.setVisibility(bBtnLeftShow ? View.VISIBLE : View.GONE);
        btnRight.setVisibility(View.GONE);
        tvRightTitle.setVisibility(bBtnRightShow ? View.VISIBLE : View.GONE);
        if (bBtnLeftShow || bBtnRightShow) {//有一个则关闭图标
            titleImg.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the text title for the image title.
     */
    public void setTitleImg(int nResID) {
        tvTitle.setVisibility(View.GONE);
        titleImg.setImageResource(nResID);
        titleImg.setVisibility(View.VISIBLE);
    }


    public String getRightTextview() {
        return tvRightTitle.getText().toString();
    }

    /**
     * Switches the right side from the text button to the image button.
     */
    public void setNeedRightBtn() {
        btnRight.setVisibility(View.VISIBLE);
        tvRightTitle.setVisibility(View.GONE);
    }

    public void setLeftBtnBackgroundResource(int nResID) {
        btnLeft.setImageResource(nResID);
    }

    public void setRightBtnBackgroundResource(int nResID) {
        btnRight.setImageResource(nResID);
    }

    /**
     * Same effect as setRightTitleVisible; only the right text's visibility changes.
     */
    public void setRightImageVisibility(boolean flag) {
        // flag判断显示确认按钮；
        if (flag == true) {
            tvRightTitle.setVisibility(View.VISIBLE);
        } else {
            tvRightTitle.setVisibility(View.GONE);
        }

    }
}
