/*
 * Draws up to two circular "head" images in a RelativeLayout, one centred at the top and one at
 * the bottom, with expanding or shrinking wave images and a flashing border around the lower head.
 * Layout attributes read once in the constructor fix the sizes, durations and mode, and build the
 * child image views. The animations need measured sizes, so they are built on the first gain of
 * window focus, for the one mode in mWaveType. Search and connect modes loop through delayed
 * messages on mHandler, driven by the start, clear and handleMessage methods. Send mode loops
 * through repeat callbacks of an endlessly repeating border animation. Window visibility changes
 * stop or restart whichever mode is configured.
 */
package com.qihoo360.groupshare.waveview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.app.WeakHandler;
import com.qihoo360.groupshare.utils.UIUtils;

/**
 * Implements WeakHandler.IHandler so the delayed tick messages posted on mHandler reach
 * handleMessage, which drives the search and connect loops.
 */
public class WaveHeadView extends RelativeLayout implements WeakHandler.IHandler {

    /**
     * Message codes for the search and connect ticks. Each start method posts one of these and
     * checks hasMessages for it, so at most one tick of a kind is queued at a time.
     */
    private static final int MSG_START_SEARCH_ANIMATION = 101;
    private static final int MSG_START_CONNECT_ANIMATION = 102;
    private final WeakHandler mHandler = new WeakHandler(this);

    /**
     * Value of the up_wave_direct and down_wave_direct attributes that disables a wave. Any other
     * value builds the wave pair; no other value is read.
     */
    private static final int HAS_NO_WAVE = 3;
    /**
     * Values of the wave_type attribute. Search is the default when the attribute is absent.
     */
    private static final int WAVE_TYPE_SEARCH = 1;
    private static final int WAVE_TYPE_SEND = 2;
    private static final int WAVE_TYPE_CONNECT = 3;

    /**
     * Pixel sizes from the layout, 0 when the attribute is absent. The border size places both the
     * wave images and the head, so these must be set before initWaveView and initHeadView run.
     */
    private final int mUpHeadSize;
    private final int mUpHeadBorderSize;
    private final int mDownHeadSize;
    private final int mDownHeadBorderSize;

    // 上面的波浪图片的绑定
    private int mUpWaveDirect = HAS_NO_WAVE;

    /**
     * Each wave has two image views with the same drawable and layout. Alternating between them
     * lets a new wave start while the previous one is still animating.
     */
    private ImageView mUpWaveImage;
    private ImageView mNextUpWaveImage;
    private ImageView mUpHeadImage;
    private ImageView mUpHeadBorderImage;
    // 下面的波浪图片的绑定
    private int mDownWaveDirect = HAS_NO_WAVE;

    /**
     * Lower wave pair and head views; search and send modes animate this pair, and every mode
     * flashes mDownHeadBorderImage.
     */
    private ImageView mDownWaveImage;
    private ImageView mNextDownWaveImage;
    private ImageView mDownHeadImage;
    private ImageView mDownHeadBorderImage;

    /**
     * Fixed for the life of the view; selects which init, start and clear methods the focus and
     * visibility callbacks use.
     */
    private final int mWaveType;

    /**
     * Milliseconds from the layout, 0 when absent: wave animation length, delay between ticks, and
     * length of one half of the border flash.
     */
    private final long mAnimationDuration;
    private final long mAnimationInterval;
    private final long mBorderAnimationDuration;

    /**
     * Shared by every mode's loop. mIsShowAnimation flips on each tick, and a wave starts only
     * when it becomes true, so waves start on every second tick. mIsShowNextAnimation then picks
     * which image of the pair to use, so the two images alternate.
     */
    private boolean mIsShowAnimation = false;
    private boolean mIsShowNextAnimation = true;

    /**
     * Set once the mode's animations are built on the first focus gain. The start methods do
     * nothing until then.
     */
    private boolean mHasInitSearchAnimation = false;
    /**
     * Fade-in then fade-out of the lower head border. Only one init method runs per view, so this
     * holds that mode's version.
     */
    private Animation mBorderAnimation;
    /**
     * Animation sets for the first and second image of a wave pair. They are built empty here and
     * filled by the mode's init method; each image plays only its own set.
     */
    private final AnimationSet mAnimationSet;
    private final AnimationSet mNextAnimationSet;
    /**
     * True while the search loop is stopped. handleMessage and the wave-end listeners read it so
     * that stale ticks and callbacks do nothing after clearSearchAnimation.
     */
    private boolean mHasStopSearchAnimation = true;

    private boolean mHasInitSendAnimation = false;

    private boolean mHasInitConnectAnimation = false;
    private boolean mHasStopConnectAnimation = true;

    public WaveHeadView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveHeadView(final Context context) {
        this(context, null);
    }

    /**
     * Reads every attribute first, then builds the wave views before the head views.
     * RelativeLayout draws children in the order they are added, so the waves sit under the heads.
     */
    public WaveHeadView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Absent attributes give the defaults below: sizes and durations of 0, and search mode.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WaveHeadView);
        mUpHeadSize = typedArray.getDimensionPixelSize(R.styleable.WaveHeadView_up_head_size, 0);
        mUpHeadBorderSize = typedArray.getDimensionPixelSize(R.styleable.WaveHeadView_up_head_border_size, 0);
        mDownHeadSize = typedArray.getDimensionPixelSize(R.styleable.WaveHeadView_down_head_size, 0);
        mDownHeadBorderSize = typedArray.
                getDimensionPixelSize(R.styleable.WaveHeadView_down_head_border_size, 0);
        mWaveType = typedArray.getInt(R.styleable.WaveHeadView_wave_type, WAVE_TYPE_SEARCH);
        mAnimationDuration = typedArray.getInt(R.styleable.WaveHeadView_animation_duration, 0);
        mAnimationInterval = typedArray.getInt(R.styleable.WaveHeadView_animation_interval, 0);
        mBorderAnimationDuration = typedArray.
                getInt(R.styleable.WaveHeadView_border_animation_duration, 0);

        // The true argument makes each set's children share the set's interpolator. Duration and
        // interpolator are set here; the init methods add the child animations later.
        mAnimationSet = new AnimationSet(true);
        mNextAnimationSet = new AnimationSet(true);

        mAnimationSet.setDuration(mAnimationDuration);
        mAnimationSet.setInterpolator(new LinearInterpolator());
        mNextAnimationSet.setDuration(mAnimationDuration);
        mNextAnimationSet.setInterpolator(new LinearInterpolator());

        // Both init methods read attributes, so they must run before recycle.
        initWaveView(typedArray, context);
        initHeadView(typedArray, context);

        // Releases the TypedArray. It cannot be read after this line.
        typedArray.recycle();
    }

    /**
     * Needs the up head view, which exists only when has_up_head_image is true.
     */
    public void setUpHeadDrawable(Drawable drawable) {
        mUpHeadImage.setImageDrawable(drawable);
    }

    /**
     * Needs the down head view, which exists only when has_down_head_image is true.
     */
    public void setDownHeadDrawable(Drawable drawable) {
        mDownHeadImage.setImageDrawable(drawable);
        UIUtils.setImageBigAlpha(mDownHeadImage);
    }

    /**
     * One search tick. It does nothing before initialization or while a tick is already queued, so
     * repeated calls from the focus and visibility callbacks don't start a second loop. When
     * called from handleMessage, the message being handled has already left the queue, so the
     * check passes and the loop continues.
     */
    public void startSearchAnimation() {
        if (mHasInitSearchAnimation && !mHandler.hasMessages(MSG_START_SEARCH_ANIMATION)) {
            mHasStopSearchAnimation = false;
            // Example from the reset state (false, true): the first tick gives (true, false) and
            // starts mDownWaveImage; the second gives (false, false) and starts nothing; the third
            // gives (true, true) and starts mNextDownWaveImage. So with a 500 ms interval a wave
            // begins every 1000 ms.
            mIsShowAnimation = !mIsShowAnimation;
            if (mIsShowAnimation) {
                // 交替使用两张波浪图片
                mIsShowNextAnimation = !mIsShowNextAnimation;
                if (mIsShowNextAnimation) {
                    // Clearing first restarts the set from its beginning even if this image is
                    // still playing the previous wave.
                    mNextDownWaveImage.clearAnimation();
                    mNextDownWaveImage.setVisibility(VISIBLE);
                    mNextDownWaveImage.startAnimation(mNextAnimationSet);
                } else {
                    mDownWaveImage.clearAnimation();
                    mDownWaveImage.setVisibility(VISIBLE);
                    mDownWaveImage.startAnimation(mAnimationSet);
                }
            }
            // Schedules the next tick. handleMessage calls this method again only while
            // mHasStopSearchAnimation is false.
            mHandler.sendEmptyMessageDelayed(MSG_START_SEARCH_ANIMATION, mAnimationInterval);
        }
    }

    /**
     * Stops the search loop and returns the toggles to their starting values, so the next start
     * begins with mDownWaveImage. The stop flag is set first so that end listeners fired by
     * clearAnimation don't flash the border again.
     */
    public void clearSearchAnimation() {
        mHasStopSearchAnimation = true;
        mIsShowAnimation = false;
        mIsShowNextAnimation = true;

        // Drops a queued tick. Without this, the hasMessages guard would block the next start
        // until the old tick fired.
        mHandler.removeMessages(MSG_START_SEARCH_ANIMATION);
        mDownWaveImage.clearAnimation();
        mNextDownWaveImage.clearAnimation();
        mDownHeadBorderImage.clearAnimation();
        mDownWaveImage.setVisibility(INVISIBLE);
        mNextDownWaveImage.setVisibility(INVISIBLE);
        mDownHeadBorderImage.setVisibility(INVISIBLE);
    }

    /**
     * Same tick logic as startSearchAnimation, applied to the upper wave pair and the connect
     * message code.
     */
    public void startConnectAnimation() {
        if (mHasInitConnectAnimation && !mHandler.hasMessages(MSG_START_CONNECT_ANIMATION)) {
            mHasStopConnectAnimation = false;
            mIsShowAnimation = !mIsShowAnimation;
            if (mIsShowAnimation) {
                mIsShowNextAnimation = !mIsShowNextAnimation;
                if (mIsShowNextAnimation) {
                    mNextUpWaveImage.clearAnimation();
                    mNextUpWaveImage.setVisibility(VISIBLE);
                    mNextUpWaveImage.startAnimation(mNextAnimationSet);
                } else {
                    mUpWaveImage.clearAnimation();
                    mUpWaveImage.setVisibility(VISIBLE);
                    mUpWaveImage.startAnimation(mAnimationSet);
                }
            }
            mHandler.sendEmptyMessageDelayed(MSG_START_CONNECT_ANIMATION, mAnimationInterval);
        }
    }

    /**
     * Counterpart of clearSearchAnimation for connect mode. It hides the upper waves and the lower
     * head border, which is the border the connect listeners flash.
     */
    public void clearConnectAnimation() {
        mHasStopConnectAnimation = true;
        mIsShowAnimation = false;
        mIsShowNextAnimation = true;

        mHandler.removeMessages(MSG_START_CONNECT_ANIMATION);
        mUpWaveImage.clearAnimation();
        mNextUpWaveImage.clearAnimation();
        mDownHeadBorderImage.clearAnimation();
        mUpWaveImage.setVisibility(INVISIBLE);
        mNextUpWaveImage.setVisibility(INVISIBLE);
        mDownHeadBorderImage.setVisibility(INVISIBLE);
    }

    /**
     * Restarts the endlessly repeating border animation in send mode. Its repeat callbacks launch
     * the waves, so there is no handler loop here. It does nothing before the first focus gain has
     * built the animations.
     */
    public void startSendAnimation() {
        if (mHasInitSendAnimation) {
            mDownHeadBorderImage.clearAnimation();
            mDownHeadBorderImage.startAnimation(mBorderAnimation);
        }
    }

    /**
     * Resets the shared toggles and hides both lower waves and the lower border.
     */
    public void clearSendAnimation() {
        mIsShowAnimation = false;
        mIsShowNextAnimation = true;
        mNextDownWaveImage.clearAnimation();
        mNextDownWaveImage.setVisibility(INVISIBLE);
        mDownWaveImage.clearAnimation();
        mDownWaveImage.setVisibility(INVISIBLE);
        mDownHeadBorderImage.clearAnimation();
        mDownHeadBorderImage.setVisibility(INVISIBLE);
    }

    /**
     * Builds a wave pair only when both the drawable and the direction attribute are present, the
     * drawable resolves, and the direction is not HAS_NO_WAVE. Otherwise the image fields stay
     * null.
     */
    private void initWaveView(TypedArray typedArray, Context context) {
        if (typedArray.hasValue(R.styleable.WaveHeadView_up_wave_drawable) &&
                typedArray.hasValue(R.styleable.WaveHeadView_up_wave_direct)) {

            Drawable drawable = typedArray.getDrawable(R.styleable.WaveHeadView_up_wave_drawable);
            mUpWaveDirect = typedArray.getInt(R.styleable.WaveHeadView_up_wave_direct, HAS_NO_WAVE);
            // Both images get the same LayoutParams and drawable, so they overlap exactly and only
            // their animations tell them apart.
            if (drawable != null && mUpWaveDirect != HAS_NO_WAVE) {
                LayoutParams lP = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                lP.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // Starts the wave at the centre line of the top head: half of the larger of the
                // border and head sizes. For example, border 120 and head 100 give a top margin of
                // 60.
                lP.topMargin = (mUpHeadBorderSize > mUpHeadSize ? mUpHeadBorderSize : mUpHeadSize) / 2;

                mUpWaveImage = new ImageView(context);
                mUpWaveImage.setImageDrawable(drawable);
                addView(mUpWaveImage, lP);

                mNextUpWaveImage = new ImageView(context);
                mNextUpWaveImage.setImageDrawable(drawable);
                addView(mNextUpWaveImage, lP);

                // Hidden until a start method makes one visible for its animation.
                mUpWaveImage.setVisibility(INVISIBLE);
                mNextUpWaveImage.setVisibility(INVISIBLE);
            }
        }

        if (typedArray.hasValue(R.styleable.WaveHeadView_down_wave_drawable) &&
                typedArray.hasValue(R.styleable.WaveHeadView_down_wave_direct)) {
            Drawable drawable = typedArray.getDrawable(R.styleable.WaveHeadView_down_wave_drawable);
            mDownWaveDirect = typedArray.getInt(R.styleable.WaveHeadView_down_wave_direct, HAS_NO_WAVE);
            if (drawable != null && mDownWaveDirect != HAS_NO_WAVE) {
                LayoutParams lP = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                lP.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // Mirror of the top case: a bottom margin of half the larger of the lower border
                // and head sizes puts the wave's bottom edge at the lower head's centre.
                lP.bottomMargin = (mDownHeadBorderSize > mDownHeadSize ? mDownHeadBorderSize : mDownHeadSize) / 2;

                mDownWaveImage = new ImageView(context);
                mDownWaveImage.setImageDrawable(drawable);
                addView(mDownWaveImage, lP);

                mNextDownWaveImage = new ImageView(context);
                mNextDownWaveImage.setImageDrawable(drawable);
                addView(mNextDownWaveImage, lP);
                mDownWaveImage.setVisibility(INVISIBLE);
                mNextDownWaveImage.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Each head is built only when its has_*_head_image flag is true. The border image is added
     * before the head, so it is drawn behind it, and it is skipped when its drawable is absent or
     * null.
     */
    private void initHeadView(TypedArray typedArray, Context context) {
        if (typedArray.getBoolean(R.styleable.WaveHeadView_has_up_head_image, false)) {
            if (typedArray.hasValue(R.styleable.WaveHeadView_up_head_border_drawable)) {
                Drawable drawable = typedArray.getDrawable(R.styleable.WaveHeadView_up_head_border_drawable);
                if (drawable != null) {
                    LayoutParams lP = new LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    lP.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    // The border is a square of the border size, centred horizontally at the top.
                    lP.width = mUpHeadBorderSize;
                    lP.height = mUpHeadBorderSize;
                    mUpHeadBorderImage = new ImageView(context);
                    mUpHeadBorderImage.setImageDrawable(drawable);
                    addView(mUpHeadBorderImage, lP);
                }

            }
            LayoutParams lP = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            lP.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Centres the head inside the border square. For example, border 120 and head 100 give
            // a margin of (120 - 100) / 2 = 10. With no border size the head sits flush with the
            // edge.
            lP.topMargin = (mUpHeadBorderSize <= 0 ? 0 : (mUpHeadBorderSize - mUpHeadSize) / 2);
            lP.width = mUpHeadSize;
            lP.height = mUpHeadSize;
            mUpHeadImage = new ImageView(context);
            addView(mUpHeadImage, lP);
        }

        if (typedArray.getBoolean(R.styleable.WaveHeadView_has_down_head_image, false)) {
            if (typedArray.hasValue(R.styleable.WaveHeadView_down_head_border_drawable)) {
                Drawable drawable = typedArray.getDrawable(R.styleable.WaveHeadView_down_head_border_drawable);
                if (drawable != null) {
                    LayoutParams lP = new LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    lP.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    lP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lP.width = mDownHeadBorderSize;
                    lP.height = mDownHeadBorderSize;
                    mDownHeadBorderImage = new ImageView(context);
                    mDownHeadBorderImage.setImageDrawable(drawable);
                    addView(mDownHeadBorderImage, lP);
                }

            }
            LayoutParams lP = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            lP.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Same centring at the bottom edge, measured as a bottom margin inside the lower
            // border square.
            lP.bottomMargin = (mDownHeadBorderSize
                    <= 0 ? 0 : (mDownHeadBorderSize - mDownHeadSize) / 2);
            lP.width = mDownHeadSize;
            lP.height = mDownHeadSize;
            mDownHeadImage = new ImageView(context);
            addView(mDownHeadImage, lP);
        }
    }

    /**
     * The animations read the measured widths and heights of the views, which are 0 before layout.
     * So each mode is built here on the first focus gain and marked done, and every focus gain
     * then restarts the mode. Losing focus stops nothing; window visibility handles that.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Each mode's init reads the views it uses; for example, connect needs both heads and both
        // borders plus the upper wave, and every mode reads mDownHeadBorderImage.
        switch (mWaveType) {
            case WAVE_TYPE_SEARCH:
                if (hasWindowFocus) {
                    if (!mHasInitSearchAnimation) {
                        initSearchAnimation();
                        mHasInitSearchAnimation = true;
                    }
                    startSearchAnimation();
                }
                break;
            case WAVE_TYPE_CONNECT:
                if (hasWindowFocus) {
                    if (!mHasInitConnectAnimation) {
                        initConnectAnimation();
                        mHasInitConnectAnimation = true;
                    }
                    startConnectAnimation();
                }
                break;
            case WAVE_TYPE_SEND:
                if (hasWindowFocus) {
                    if (!mHasInitSendAnimation) {
                        initSendAnimation();
                        mHasInitSendAnimation = true;
                    }
                    // Send mode starts here by showing the border and playing its endlessly
                    // repeating animation; the border's repeat listener then launches the waves.
                    mDownHeadBorderImage.clearAnimation();
                    mDownHeadBorderImage.setVisibility(VISIBLE);
                    mDownHeadBorderImage.startAnimation(mBorderAnimation);
                }
                break;
        }
    }

    /**
     * Hiding the window stops the configured mode, and showing it again restarts that mode. The
     * start methods do nothing until the first focus gain has built the animations.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) {
            // 暂停动画
            switch (mWaveType) {
                case WAVE_TYPE_SEARCH:
                    clearSearchAnimation();
                    break;
                case WAVE_TYPE_CONNECT:
                    clearConnectAnimation();
                    break;
                case WAVE_TYPE_SEND:
                    clearSendAnimation();
                    break;
            }
        } else {
            switch (mWaveType) {
                case WAVE_TYPE_SEARCH:
                    startSearchAnimation();
                    break;
                case WAVE_TYPE_CONNECT:
                    startConnectAnimation();
                    break;
                case WAVE_TYPE_SEND:
                    startSendAnimation();
                    break;
            }
        }
    }

    /**
     * The search wave shrinks from far beyond the view down onto the lower head. It scales around
     * its bottom centre, which sits at the head's centre. Example: head width 100, wave height 200
     * and view height 600 give startScale 100 / 2 / 200 = 0.25, the head's radius. endScale is
     * (600 + 200 - 50) / 200 = 3.75. The animation runs from 3.75 down to 0.25.
     */
    private void initSearchAnimation() {
        int downHeadWidth = mDownHeadImage.getWidth();
        int downWaveHeight = mDownWaveImage.getHeight();
        float startScale = downHeadWidth / 2f / downWaveHeight;
        float endScale =
                (getHeight() + downWaveHeight - downHeadWidth / 2f) / downWaveHeight;
        ScaleAnimation scaleAnimation = new ScaleAnimation(endScale, // 开始比例
                startScale, // 结束比例
                endScale,
                startScale,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        scaleAnimation.setDuration((long) mAnimationDuration);
        mAnimationSet.addAnimation(scaleAnimation);

        ScaleAnimation nextScaleAnimation = new ScaleAnimation(endScale,
                startScale,
                endScale,
                startScale,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        nextScaleAnimation.setDuration((long) mAnimationDuration);
        mNextAnimationSet.addAnimation(nextScaleAnimation);

        // Fades the border in and then, with one reversed repeat, back out, so one flash lasts
        // twice mBorderAnimationDuration before the end listener hides it.
        mBorderAnimation = new AlphaAnimation(0.0f, 1.0f);
        mBorderAnimation.setDuration(mBorderAnimationDuration);
        mBorderAnimation.setRepeatCount(1);
        mBorderAnimation.setRepeatMode(Animation.REVERSE);

        mBorderAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 动画结束闪环一次后就隐藏起来
                mDownHeadBorderImage.setVisibility(INVISIBLE);
            }
        });
        // When a wave finishes shrinking onto the head, that image is hidden and the border
        // flashes once. The stop flag check keeps end callbacks that come after
        // clearSearchAnimation from flashing it.
        mAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!mHasStopSearchAnimation) {
                    mDownWaveImage.setVisibility(INVISIBLE);
                    mDownHeadBorderImage.clearAnimation();
                    mDownHeadBorderImage.setVisibility(VISIBLE);
                    mDownHeadBorderImage.startAnimation(mBorderAnimation);
                }

            }
        });

        mNextAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!mHasStopSearchAnimation) {
                    mNextDownWaveImage.setVisibility(INVISIBLE);
                    mDownHeadBorderImage.clearAnimation();
                    mDownHeadBorderImage.setVisibility(VISIBLE);
                    mDownHeadBorderImage.startAnimation(mBorderAnimation);
                }

            }
        });
        // The border starts hidden and becomes visible only for each flash.
        mDownHeadBorderImage.setVisibility(INVISIBLE);
    }

    /**
     * Same scale values as search mode but reversed: the wave grows from the lower head's radius
     * to past the top of the view while fading to 0.1 alpha. With the example numbers above it
     * grows from 0.25 to 3.75.
     */
    private void initSendAnimation() {
        int downHeadWidth = mDownHeadImage.getWidth();
        int downWaveHeight = mDownWaveImage.getHeight();
        float startScale = downHeadWidth / 2f / downWaveHeight;
        float endScale =
                (getHeight() + downWaveHeight - downHeadWidth / 2f) / downWaveHeight;

        ScaleAnimation scaleAnimation = new ScaleAnimation(startScale, // 开始比例
                endScale, // 结束比例
                startScale,
                endScale,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        scaleAnimation.setDuration((long) mAnimationDuration);
        mAnimationSet.addAnimation(scaleAnimation);

        Animation alphaAnimation = new AlphaAnimation(1f, 0.1f);
        alphaAnimation.setInterpolator(new AccelerateInterpolator(1.5f));
        alphaAnimation.setDuration(mAnimationDuration);
        mAnimationSet.addAnimation(alphaAnimation);

        ScaleAnimation nextScaleAnimation = new ScaleAnimation(startScale,
                endScale,
                startScale,
                endScale,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        nextScaleAnimation.setDuration((long) mAnimationDuration);
        mNextAnimationSet.addAnimation(nextScaleAnimation);

        Animation nextAlphaAnimation = new AlphaAnimation(1f, 0.1f);
        nextAlphaAnimation.setInterpolator(new AccelerateInterpolator(1.5f));
        nextAlphaAnimation.setDuration(mAnimationDuration);
        mNextAnimationSet.addAnimation(nextAlphaAnimation);

        // Repeats forever, reversing each time, so the border pulses for as long as it runs. Each
        // repeat is one tick of the wave loop.
        mBorderAnimation = new AlphaAnimation(0.0f, 1.0f);
        mBorderAnimation.setDuration(mBorderAnimationDuration);
        mBorderAnimation.setRepeatCount(Animation.INFINITE);
        mBorderAnimation.setRepeatMode(Animation.REVERSE);
        mBorderAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            // Same toggling as startSearchAnimation, so a wave starts on every second repeat. For
            // example, with a border duration of 400 ms a new wave starts every 800 ms,
            // alternating between the two images.
            @Override
            public void onAnimationRepeat(Animation animation) {
                // 交替使用两张波浪图片
                mIsShowAnimation = !mIsShowAnimation;
                if (mIsShowAnimation) {
                    mIsShowNextAnimation = !mIsShowNextAnimation;
                    if (mIsShowNextAnimation) {
                        mNextDownWaveImage.clearAnimation();
                        mNextDownWaveImage.setVisibility(VISIBLE);
                        mNextDownWaveImage.startAnimation(mNextAnimationSet);
                    } else {
                        mDownWaveImage.clearAnimation();
                        mDownWaveImage.setVisibility(VISIBLE);
                        mDownWaveImage.startAnimation(mAnimationSet);
                    }
                }
            }

            // Runs when the endless border animation stops. It resets the toggles and hides both
            // waves, the same as clearSendAnimation but without touching the border.
            @Override
            public void onAnimationEnd(Animation animation) {
                mIsShowAnimation = false;
                mIsShowNextAnimation = true;
                mNextDownWaveImage.clearAnimation();
                mNextDownWaveImage.setVisibility(INVISIBLE);
                mDownWaveImage.clearAnimation();
                mDownWaveImage.setVisibility(INVISIBLE);
            }
        });

        // In send mode each wave image just hides itself when its growth finishes; the border
        // keeps running on its own.
        mAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mDownWaveImage.setVisibility(INVISIBLE);

            }
        });

        mNextAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mNextDownWaveImage.setVisibility(INVISIBLE);

            }
        });

    }

    /**
     * The connect wave grows downward from the upper head, scaling around its top centre, with a
     * pivot Y of 0. Example: up head 80, up border 100, down head 100, down border 120, wave
     * height 200, view height 600. startScale is 40 / 200 = 0.2. endScale is (600 - 50 - 60 - 50)
     * / 200 = 2.2, the distance the view height minus half of each of those three sizes allows.
     */
    private void initConnectAnimation() {
        int upHeadHeight = mUpHeadImage.getHeight();
        int upHeadBorderHeight = mUpHeadBorderImage.getHeight();
        int downHeadHeight = mDownHeadImage.getHeight();
        int downHeadBorderHeight = mDownHeadBorderImage.getHeight();
        int upWaveHeight = mUpWaveImage.getHeight();
        float startScale = (upHeadHeight / 2f) / upWaveHeight;
        float endScale =
                (getHeight() - downHeadHeight / 2f -
                        downHeadBorderHeight / 2f - upHeadBorderHeight / 2f) / upWaveHeight;
        ScaleAnimation scaleAnimation = new ScaleAnimation(startScale, endScale, startScale,
                endScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f);
        scaleAnimation.setDuration(mAnimationDuration);

        // Each set fades its image to 0.1 alpha while it grows, so the wave fades as it nears the
        // lower head.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.1f);
        alphaAnimation.setDuration(mAnimationDuration);

        mAnimationSet.addAnimation(scaleAnimation);
        mAnimationSet.addAnimation(alphaAnimation);

        ScaleAnimation nextScaleAnimation = new ScaleAnimation(startScale, endScale, startScale,
                endScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f);
        nextScaleAnimation.setDuration(mAnimationDuration);

        AlphaAnimation nextAlphaAnimation = new AlphaAnimation(1.0f, 0.1f);
        nextAlphaAnimation.setDuration(mAnimationDuration);

        mNextAnimationSet.addAnimation(nextScaleAnimation);
        mNextAnimationSet.addAnimation(nextAlphaAnimation);

        // Same single flash as in search mode: fade in, fade out once, then hide.
        mBorderAnimation = new AlphaAnimation(0.0f, 1.0f);
        mBorderAnimation.setDuration(mBorderAnimationDuration);
        mBorderAnimation.setRepeatCount(1);
        mBorderAnimation.setRepeatMode(Animation.REVERSE);
        mBorderAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 动画结束闪环一次后就隐藏起来
                mDownHeadBorderImage.setVisibility(INVISIBLE);
            }
        });
        // When a connect wave finishes, that image is hidden and the lower border flashes, unless
        // clearConnectAnimation has already set the stop flag.
        mAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!mHasStopConnectAnimation) {
                    mUpWaveImage.setVisibility(INVISIBLE);
                    mDownHeadBorderImage.clearAnimation();
                    mDownHeadBorderImage.setVisibility(VISIBLE);
                    mDownHeadBorderImage.startAnimation(mBorderAnimation);
                }

            }
        });
        mNextAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!mHasStopConnectAnimation) {
                    mNextUpWaveImage.setVisibility(INVISIBLE);
                    mDownHeadBorderImage.clearAnimation();
                    mDownHeadBorderImage.setVisibility(VISIBLE);
                    mDownHeadBorderImage.startAnimation(mBorderAnimation);
                }

            }
        });
        // The lower border starts hidden and is shown only during each flash.
        mDownHeadBorderImage.setVisibility(INVISIBLE);
    }

    /**
     * Receives the tick messages from mHandler. Each tick continues its loop only while that
     * mode's stop flag is false, so a tick already dispatched when a clear method ran does
     * nothing.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START_SEARCH_ANIMATION:
                if (!mHasStopSearchAnimation) {
                    startSearchAnimation();
                }
                break;
            case MSG_START_CONNECT_ANIMATION:
                if (!mHasStopConnectAnimation) {
                    startConnectAnimation();
                }
                break;
        }
    }
}
