/*
 * Turns raw touches on a floating window view into drags, clicks and long clicks. A down event
 * records the touch offset inside the view and the time. Each move repositions the window so that
 * grip point follows the finger and publishes the view's screen location to ShareService. The
 * first move more than 500 ms after the down fires onLongClick. Up either reports a click for a
 * quick, nearly still tap, or applies the final position and reports onTouchUp.
 */
package com.qihoo360.groupshare.floatview;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.qihoo360.groupshare.service.ShareService;

public class FloatViewHelper {
    /**
     * Smallest window y in pixels; the set position and the published y are both raised to at
     * least this.
     */
    private final static int MIN_HEIGHT = 100;

    /**
     * A tap must end within 500 ms and within 50 px of the down point on each axis to count as a
     * click.
     */
    private final static int MIN_CLICK_INTERVAL = 500;
    private final static int MAX_MOVE_DISTANCE = 50;

    private final FloatViewHelperListener mListener;
    private final WindowManager mWindowManager;
    private final View mView;
    private final DisplayMetrics mDisplayMetrics;
    private long mLastActionDownTime = 0;
    private float mLastX;
    private float mLastY;
    private int[] mViewLocation = new int[2];
    private boolean mLongClickOccur = false;

    public FloatViewHelper(View v, FloatViewHelperListener listener, Context context) {
        mView = v;
        mListener = listener;
        mWindowManager = (WindowManager) context.getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);
        mDisplayMetrics = new DisplayMetrics();
        // Screen size is read once here, so the edge checks keep using the size from construction.
        mWindowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
    }

    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getRawX();
        final float y = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mLongClickOccur = false;
                // Local coordinates inside the view: subtracting them from later raw coordinates
                // gives the window position that keeps this point under the finger.
                mLastX = event.getX();
                mLastY = event.getY();
                mLastActionDownTime  = System.currentTimeMillis();
                mListener.onTouchDown();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if ((System.currentTimeMillis() - mLastActionDownTime > 500)
                                && !mLongClickOccur) {
                    mLongClickOccur = true;
                    mListener.onLongClick();
                }
                // E.g. raw x 400 with the finger 30 px into the view gives x 370. On a 1080 px
                // screen with a 300 px wide view, any x of 765 or more becomes 8192.
                int dx = (int) (x - mLastX);
                int dy = (int) (y - mLastY);
                // snap to the screen edge when close to it
                if (dx >= mDisplayMetrics.widthPixels - (mListener.getWidth() + 15)) {
                    dx = 8192;
                }
                if (dy >= mDisplayMetrics.heightPixels - (mListener.getHeight() + 15)) {
                    dy = 8192;
                }
                if (dy < MIN_HEIGHT) {
                    dy = MIN_HEIGHT;
                }
                updatePosition(dx, dy);
                mView.getLocationOnScreen(mViewLocation);
                ShareService.mFloatViewX = mViewLocation[0];
                ShareService.mFloatViewY = mViewLocation[1] < MIN_HEIGHT ?
                                MIN_HEIGHT : mViewLocation[1];
                break;
            }
            case MotionEvent.ACTION_UP: {
                float x2 = event.getX();
                float y2 = event.getY();
                if ((System.currentTimeMillis() - mLastActionDownTime < MIN_CLICK_INTERVAL)
                                && (Math.abs(x2 - mLastX) < MAX_MOVE_DISTANCE)
                                && (Math.abs(y2 - mLastY) < MAX_MOVE_DISTANCE)) {
                    // A click skips repositioning and onTouchUp, so the window stays where the
                    // last move left it.
                    mListener.onClick(x2, y2);
                } else {
                    int dx = (int) (x - mLastX);
                    int dy = (int) (y - mLastY);
                    // snap to the screen edge when close to it
                    if (dx >= mDisplayMetrics.widthPixels - (mListener.getWidth() + 15)) {
                        dx = 8192;
                    }
                    if (dy >= mDisplayMetrics.heightPixels - (mListener.getHeight() + 15)) {
                        dy = 8192;
                    }
                    if (dy < MIN_HEIGHT) {
                        dy = MIN_HEIGHT;
                    }
                    updatePosition(dx, dy);
                    mListener.onTouchUp();
                }
                mView.getLocationOnScreen(mViewLocation);
                ShareService.mFloatViewX = mViewLocation[0];
                ShareService.mFloatViewY = mViewLocation[1] < MIN_HEIGHT ?
                                MIN_HEIGHT : mViewLocation[1];
                mLastX = mLastY = 0;
                break;
            }
        }
        // Returns true only once a long press has fired in this gesture; a down event always
        // returns false because it clears the flag.
        return mLongClickOccur;
    }

    private void updatePosition(int x, int y) {
        // Requires the view to carry WindowManager.LayoutParams, as when it is added straight to
        // the window manager; any other params throw here.
        WindowManager.LayoutParams wmParams = (WindowManager.LayoutParams) mView.getLayoutParams();
        wmParams.x = (int) x;
        wmParams.y = y < MIN_HEIGHT ? MIN_HEIGHT : y;
        // Any failure to update the layout is swallowed and the gesture carries on.
        try {
            mWindowManager.updateViewLayout(mView, wmParams);
        } catch (Exception e) {
        }
    }

    public interface FloatViewHelperListener {
        void onTouchDown();
        void onTouchUp();
        void onClick(float x, float y);
        void onLongClick();
        /**
         * FloatBaseView satisfies these with View's own width and height getters.
         */
        int getWidth();
        int getHeight();
    }
}
