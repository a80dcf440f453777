/*
 * Draws a row of tab titles for a ViewPager, with a menu icon at the end edge, and animates the
 * title colors and an underline as the pages scroll. setViewPager has to be called before any tabs
 * exist: it registers this view as a page listener and builds one equal-width TextView per adapter
 * page. Each onPageScrolled call stores the position and offset, recolors the tabs the pager is
 * moving between, and invalidates the view so onDraw places the underline from the same state. A
 * listener set through setOnPageChangeListener receives each pager callback before this view
 * reacts to it.
 */
package com.qihoo360.qiku.android.tab.tabanimation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.feichuan.R;

/**
 * 标签指示器
 */
public class TabPageIndicator extends RelativeLayout implements ViewPager.OnPageChangeListener {

    /**
     * Holds the tab TextViews in adapter order, so child index equals page index;
     * animationTabColor and onDraw both rely on this through getChildAt(position).
     */
    private LinearLayout mLinearLayout;
    private ImageView mMenuView;
    private ViewPager mViewPager;
    /**
     * Outside listener that is handed every pager event; it may stay null.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    /**
     * ImageView点击事件
     */
    private View.OnClickListener mOnClickListener;

    /** 列数 */
    private int mTabCount;

    /** 滚动浮动值[0, 1] */
    private float mOffset;

    /** 字体大小 */
    private int mTextSize;

    /** 当前位置 */
    private int mCurrentPosition;

    /** 颜色相差目标值 */
    private int mColorRedData;
    /**
     * Each channel difference is the selected value minus the normal value and may be negative;
     * both color setters recompute all three so the blending stays consistent.
     */
    private int mColorGreenData;
    private int mColorBlueData;

    /** 字体颜色 */
    private int mNormalTextColor;
    /**
     * Also used as the underline color in onDraw.
     */
    private int mSelectTextColor;

    /** 左边距 */
    private int mTabPaddingLeft;
    /** 右边距 */
    private int mTabPaddingRight;
    /** 标签下方的线画笔 */
    private Paint mSelectLinePaint;
    /** 标签底线的高度 */
    private int mLineHeight;
    /** 标签底线的最小宽度 */
    private int mLineMinWidth;
    /** 标签底部底线距离底部的距离 */
    private int mLineBotomMargin;

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The two shorter constructors chain into this one, so initView runs exactly once per
     * instance.
     */
    public TabPageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // A ViewGroup skips onDraw by default; without this call the underline would never be
        // painted.
        setWillNotDraw(false);
        initView(context);
    }

    private void initView(Context context) {
        mTabPaddingLeft = getResources().getDimensionPixelSize(R.dimen.people_common_tab_indicator_padding);
        mTabPaddingRight = getResources().getDimensionPixelSize(R.dimen.people_common_tab_indicator_padding);
        mLineMinWidth = getResources().getDimensionPixelSize(R.dimen.people_common_tab_indicator_min_width);
        mLineHeight = getResources().getDimensionPixelSize(R.dimen.people_common_tab_indicator_height);
        mLineBotomMargin = getResources().getDimensionPixelSize(R.dimen.people_common_tab_indicator_bottom_margin);
        mNormalTextColor = getResources().getColor(R.color.people_common_topbar_normal_text_color);
        mSelectTextColor = getResources().getColor(R.color.people_common_topbar_select_text_color);
        //字体大小
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Converts 16dp to pixels and adds 0.5 so the cast rounds to nearest; at density 3 this
        // gives 48.
        mTextSize = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, displayMetrics) + 0.5f);
        //获取字体红绿蓝颜色差值
        mColorRedData = Color.red(mSelectTextColor) - Color.red(mNormalTextColor);
        mColorGreenData = Color.green(mSelectTextColor) - Color.green(mNormalTextColor);
        mColorBlueData = Color.blue(mSelectTextColor) - Color.blue(mNormalTextColor);
        //标签画笔
        mSelectLinePaint = new Paint();

        // The strip fills the whole view; its horizontal padding narrows the area that the
        // weighted tabs share.
        mLinearLayout = new LinearLayout(context);
        mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        //设置leftpadding和rightpadding暂定同一个值
        mLinearLayout.setPadding(mTabPaddingLeft, 0, mTabPaddingLeft, 0);
        mLinearLayout.setLayoutParams(layoutParams);
        mLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
        addView(mLinearLayout);

        // The menu icon is a square whose side is the right tab padding, pinned to the end edge of
        // this layout.
        mMenuView = new ImageView(context);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                mTabPaddingRight, mTabPaddingRight);
        imageParams.addRule(ALIGN_PARENT_END);
        mMenuView.setLayoutParams(imageParams);
        mMenuView.setScaleType(ImageView.ScaleType.CENTER);
        mMenuView.setImageResource(R.drawable.point_bitmap);
        // The outer listener is read at click time, so setOnMenuClickListener works whether it is
        // called before or after this point.
        mMenuView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(v);
                }
            }
        });
        addView(mMenuView);

    }

    /**
     * 设置ViewPager
     */
    public void setViewPager(ViewPager viewPager) {
        // With a non-null pager this view starts receiving scroll callbacks, and initTabView then
        // reads that pager's adapter.
        mViewPager = viewPager;
        if (mViewPager != null) {
            mViewPager.addOnPageChangeListener(this);
        }
        //创建标签
        initTabView();
    }

    /**
     * 创建标签
     */
    private void initTabView() {
        // Clearing the strip first means a repeated setViewPager call rebuilds the tabs instead of
        // appending duplicates.
        mLinearLayout.removeAllViews();//清除上次控件

        PagerAdapter adapter = mViewPager.getAdapter();
        mTabCount = adapter.getCount();
        // Exactly two tabs get a separate padding value; any other count uses the default, and
        // both paddings are reset each time.
        if (mTabCount == 2) {
            mTabPaddingLeft = getResources().getDimensionPixelSize(R.dimen.people_common_tab_indicator_padding_two);
            mTabPaddingRight = getResources().getDimensionPixelSize(R.dimen.people_common_tab_indicator_padding_two);
            mLinearLayout.setPadding(mTabPaddingLeft, 0, mTabPaddingLeft, 0);
        } else {
            mTabPaddingLeft = getResources().getDimensionPixelSize(R.dimen.people_common_tab_indicator_padding);
            mTabPaddingRight = getResources().getDimensionPixelSize(R.dimen.people_common_tab_indicator_padding);
            mLinearLayout.setPadding(mTabPaddingLeft, 0, mTabPaddingLeft, 0);
        }
        // Titles come from adapter.getPageTitle in page order, one TextView each.
        for (int i = 0; i < mTabCount; i++) {
            CharSequence title = adapter.getPageTitle(i);
            addTabView(title, i);
        }
    }

    /**
     * 创建标签View
     */
    private void addTabView(CharSequence title, final int position) {
        TextView textView = new TextView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0, LayoutParams.MATCH_PARENT);
        // Zero width with weight 1 splits the padded strip equally, so every tab slot is the same
        // width, which onDraw assumes.
        layoutParams.weight = 1.0f;
        textView.setLayoutParams(layoutParams);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setText(title);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a tab moves the pager, and the resulting scroll callbacks then drive the
                // color and underline animation.
                mViewPager.setCurrentItem(position);
            }
        });

        // Inserting at the page index keeps child order identical to adapter order.
        mLinearLayout.addView(textView, position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The outside listener is called first, then the position and fraction are stored for both
        // the color update and the next onDraw.
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        //获取ViewPager当前位置
        mCurrentPosition = position;
        //记录滚动值
        mOffset = positionOffset;
        //修改文字颜色
        animationTabColor();
        //重绘
        invalidate();
    }

    /**
     * Selection is only forwarded; all visual state comes from onPageScrolled.
     */
    @Override
    public void onPageSelected(int position) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(position);
        }
    }

    /**
     * 计算颜色值
     */
    private void animationTabColor() {
        //分两种情况处理
        if (mCurrentPosition < mTabCount - 1) {
            //取滑动那边标签的子view
            View selectingOne = mLinearLayout.getChildAt(mCurrentPosition);
            // Only the current tab and the next one are recolored while scrolling, fading from
            // selected toward normal and the reverse.
            if (selectingOne instanceof TextView) {
                setSelectingTextColor((TextView)selectingOne, mOffset, 0xff);
            }
            //取滑动后那边标签的子view
            View selectedOne = mLinearLayout.getChildAt(mCurrentPosition + 1);
            if (selectedOne instanceof TextView) {
                setUnselectingTextColor((TextView)selectedOne, mOffset, 0xff);
            }
        } else {
            //处于最后一个标签：直接设置选中和未选中的颜色
            for (int i = 0; i < mTabCount; i++) {
                // On the last page there is no next tab, so every tab is set to its plain normal
                // or selected color.
                View child = mLinearLayout.getChildAt(i);
                if (i != mCurrentPosition) {
                    ((TextView)child).setTextColor(mNormalTextColor);
                } else {
                    ((TextView)child).setTextColor(mSelectTextColor);
                }
            }
        }

    }

    /**
     * 修改标签文字颜色
     */
    public void setSelectingTextColor(TextView tabTextView, float radio, int alpha) {
        int tempAlpha = alpha;

        // Blends from the selected color toward the normal color as the ratio goes from 0 to 1;
        // with selected red 255, normal red 102 and ratio 0.5 the red value is 255 - 76 = 179.
        int redColor = Color.red(mSelectTextColor) - (int)(mColorRedData * radio);
        int greenColor = Color.green(mSelectTextColor) - (int)(mColorGreenData * radio);
        int blueColor = Color.blue(mSelectTextColor) - (int)(mColorBlueData * radio);

        int tempColor = Color.argb(tempAlpha, redColor, greenColor, blueColor);

        tabTextView.setTextColor(tempColor);
    }

    /**
     * 修改标签文字颜色（选中之前的状态）
     */
    public void setUnselectingTextColor(TextView tabTextView, float radio, int alpha) {
        int tempAlpha = alpha;

        // Mirrors the selecting blend, starting at the normal color at ratio 0 and reaching the
        // selected color at ratio 1; the alpha argument is used unchanged.
        int redColor = Color.red(mNormalTextColor) + (int)(mColorRedData * radio);
        int greenColor = Color.green(mNormalTextColor) + (int)(mColorGreenData * radio);
        int blueColor = Color.blue(mNormalTextColor) + (int)(mColorBlueData * radio);

        int tempColor = Color.argb(tempAlpha, redColor, greenColor, blueColor);

        tabTextView.setTextColor(tempColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no tabs, getChildAt would return null and the slot width would divide by zero.
        if (mTabCount == 0) {
            return;
        }

        mSelectLinePaint.setAntiAlias(true);
        mSelectLinePaint.setColor(mSelectTextColor);
        //ViewPager当前所处位置
        View currentTab = mLinearLayout.getChildAt(mCurrentPosition);

        //计算线左右位置
        int pagerWidth = mLinearLayout.getMeasuredWidth() -
                mTabPaddingLeft - mTabPaddingRight;
        // Centers a line of the minimum width in the current slot; a 960px padded width, 3 tabs
        // and a 40px minimum give 320px slots, so the line spans tabLeft+140 to tabLeft+180.
        float lineLeft = currentTab.getLeft() +
                (pagerWidth / mTabCount - mLineMinWidth) / 2;
        float lineRight = currentTab.getLeft()
                + (pagerWidth / mTabCount + mLineMinWidth) / 2;

        //当滑动值>0且当前标签位置<标签数-1(防止线越界)
        if (mOffset > 0 && mCurrentPosition < mTabCount - 1) {
            //下一个标签View
            View nextChildAt = mLinearLayout.getChildAt(mCurrentPosition + 1);
            //当前标签与下一个标签距离
            float deltaPx = nextChildAt.getLeft() - currentTab.getLeft();

            // The left edge moves by the offset squared while the right edge moves linearly, so
            // the line stretches first and shrinks back; with a 320px gap at offset 0.5 the left
            // edge moves 80 and the right edge moves 160, and both reach +320 at offset 1.
            lineLeft += deltaPx * mOffset * mOffset;
            lineRight += deltaPx * mOffset;
        }

        // The bar sits mLineBotomMargin above the bottom edge and is mLineHeight tall.
        canvas.drawRect(lineLeft,
                getMeasuredHeight() - mLineHeight - mLineBotomMargin,
                lineRight, getMeasuredHeight() - mLineBotomMargin, mSelectLinePaint);
    }

    /**
     * 获取菜单View
     */
    public View getMenuView() {
        return mMenuView;
    }

    /**
     * 设置标签字体大小
     */
    public void setTextSize(int textSize) {
        // Only tabs built by a later setViewPager call use the new size.
        this.mTextSize = textSize;
    }

    /**
     * 设置菜单点击事件
     */
    public void setOnMenuClickListener(View.OnClickListener onClickListener) {
        this.mOnClickListener = onClickListener;
    }

    /**
     * 设置滚动事件
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        // Replaces any earlier listener; only one is kept.
        this.mOnPageChangeListener = onPageChangeListener;
    }

    /**
     * 设置底部线距离底部的高度
     */
    public void setLineBotomMargin(int bolomMargin) {
        this.mLineBotomMargin = bolomMargin;
    }

    /**
     * Takes effect at the next onDraw, for example on the next scroll.
     */
    public void setLineMinWidth(int lineMinWidth) {
        this.mLineMinWidth = lineMinWidth;
    }

    public void setLineHeight(int lineHeight) {
        this.mLineHeight = lineHeight;
    }

    public void setNormalTextColor(int normalTextColor) {
        // Recomputes the channel differences so the blends still run between the two current
        // colors; existing tab colors change only on the next scroll.
        this.mNormalTextColor = normalTextColor;
        mColorRedData = Color.red(mSelectTextColor) - Color.red(mNormalTextColor);
        mColorGreenData = Color.green(mSelectTextColor) - Color.green(mNormalTextColor);
        mColorBlueData = Color.blue(mSelectTextColor) - Color.blue(mNormalTextColor);
    }

    public void setSelectTextColor(int selectTextColor) {
        // The underline takes the new color at its next draw, and the channel differences are
        // refreshed.
        this.mSelectTextColor = selectTextColor;
        mColorRedData = Color.red(mSelectTextColor) - Color.red(mNormalTextColor);
        mColorGreenData = Color.green(mSelectTextColor) - Color.green(mNormalTextColor);
        mColorBlueData = Color.blue(mSelectTextColor) - Color.blue(mNormalTextColor);
    }
}
