/*
 * Turns a ListView into a list with elastic edges: the finger can drag the content past the first
 * or last row, and flings that reach an edge bounce back with an overshoot. It replaces
 * AbsListView's touch handling by reading and writing the framework's private fields (touch mode,
 * scroll offset, first position, recycler) and by calling its private methods through reflection,
 * all through the My* helpers. Touch events go from onInterceptTouchEvent and onTouchEvent to
 * onTouchDown, onTouchMove, onTouchUp and onTouchCancel, which move the list between the
 * TOUCH_MODE states. scrollIfNeeded and trackMotionScroll shift rows or the elastic scrollY, and
 * on release FlingRunnable drives an OverScroller one animation frame at a time through fling,
 * overfling and springback. Tap, long press and click are rebuilt from the CheckForTap,
 * CheckForLongPress and PerformClick runnables, and the adapter must be a BaseListViewAdapter
 * whose data list removeItem edits.
 */
package com.qihoo360.filebrowser.netdisk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EdgeEffect;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.OverScroller;

import com.qihoo360.feichuan.R;
import com.qihoo360.filebrowser.netdisk.bean.CommonFileInfoBean;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 带OnDeleteItemListener的ListView
 */
@SuppressLint("NewApi")
public class BaseListView extends ListView {

    /**
     * Values for this class's own choiceMode field. They are not ListView's CHOICE_MODE constants,
     * and getChoiceMode and setChoiceMode are overridden to keep them here instead of in the
     * framework's state.
     */
    public static final int CHOICE_MODE_MULTIPLE = 0;
    public static final int CHOICE_MODE_DELETE = 1;
    public static final int CHOICE_MODE_MULTIPLE_1 = 2;
    
    private String TAG = "BaseListView";
    
    /**
     * Matches none of the CHOICE_MODE constants above, so getChoiceMode reports -1 until
     * setChoiceMode is called.
     */
    private int choiceMode = -1; // 初始为-1
    private OnDeleteItemListener onDeleteItemListener; // 删除监听
    private MultiChoiceModeListener multiChoiceModeListener;	//多选监听
    private OnItemLongClickListener onItemLongClickListener;
    /**
     * Read by the View.OnKeyListener that initList installs, which forwards every key event to it
     * when it is set.
     */
    private OnKeyListener onKeyListener;
    private AdapterView.OnItemClickListener onItemClickListener;
    private boolean isItemLongClick = false;
    /**
     * The list taken from BaseListViewAdapter.getData in setAdapter; removeItem removes entries
     * from it directly before asking the adapter to refresh.
     */
    private List<? extends CommonFileInfoBean> data;
    private OnExitMultiChoiceModeListener onExitMultiChoiceModeListener;
    /**
     * setOnScrollListener takes this class's own OnScrollListener type, so it overloads
     * AbsListView's method instead of replacing it, and the listener only lands in this field.
     */
    private OnScrollListener onScrollListener;
    private boolean isCanExitEditMode = true;
    
    /**
     * Kept from the constructor so that init can fetch ViewConfiguration values for this context.
     */
    private Context mContext;
    
    static final Interpolator sLinearInterpolator = new LinearInterpolator();
    
    private static final int INVALID_POINTER = -1;
    
    /** ViewGroup flag: a child has asked not to intercept touch events. */
    protected static final int FLAG_DISALLOW_INTERCEPT = 524288;
    
    /**
     * Written into the superclass's mLayoutMode before a tap forces layoutChildren, in onTouchUp
     * and CheckForTap.
     */
    static final int LAYOUT_NORMAL = 0;
    
    // touch modes, mirroring the values of AbsListView.mTouchMode
    static final int TOUCH_MODE_REST = -1;
    /**
     * MySetTouchMode stores these values into AbsListView's own mTouchMode field, so the
     * framework's private methods invoked here see the same state this class switches on.
     */
    static final int TOUCH_MODE_DOWN = 0;
    static final int TOUCH_MODE_TAP = 1;
    static final int TOUCH_MODE_DONE_WAITING = 2;
    static final int TOUCH_MODE_SCROLL = 3;
    static final int TOUCH_MODE_FLING = 4;
    /**
     * OVERSCROLL means a finger is dragging the content past an edge, so scrollY is usually
     * nonzero; OVERFLING means FlingRunnable is animating scrollY after release.
     */
    static final int TOUCH_MODE_OVERSCROLL = 5;
    static final int TOUCH_MODE_OVERFLING = 6;

    /**
     * The minimum velocity for a fling.
     */
    private int mMinimumVelocity;

    /**
     * The maximum velocity for a fling.
     */
    private int mMaximumVelocity;
    /**
     * Sixty percent of mMaximumVelocity, set in init; it caps the velocities FlingRunnable uses
     * when flinging into or out of overscroll.
     */
    private int mMaxFlingVelocity;
    
    /**
     * Over Scroll Max Distance
     */
    private int mOverscrollDistance;
    private int mOverflingDistance;
    
    /** 
     * 处理长按事件的Runnable
     */
    private CheckForLongPress mPendingCheckForLongPress;
    /**
     * Created lazily in onTouchUp and reused for every click; its mClickMotionPosition is
     * overwritten on each release.
     */
    private PerformClick mPerformClick;

    /**
     * Pending click for the latest tap; onTouchUp removes the previous one before posting a new
     * one, so only the newest tap ends in performItemClick.
     */
    private Runnable mTouchModeReset;
    
    /**
     * Scaled touch slop from init: the distance a finger may travel before a touch counts as a
     * scroll rather than a tap.
     */
    private int mTouchSlop;
    
    /** 
     * 检测点击（tap）的Runnable
     */
    private CheckForTap mPendingCheckForTap;
    
    

    /** Start scrolling based on this position. */
    int mMotionViewOriginalTop;
            
    /** 
     * 点击的位置
     */
    int mMotionPosition;

    /**
     * Anchor of the current gesture. mMotionY is moved forward as scrolling proceeds, so deltaY in
     * scrollIfNeeded is measured from the latest anchor, not from the first down.
     */
    int mMotionX;
    int mMotionY;
    
    /**
     * Set to plus or minus mTouchSlop when a scroll begins, so the content does not jump by the
     * slop distance; with slop 16, a finger 20 px below the anchor yields a deltaY of 20 - 16 = 4.
     */
    int mMotionCorrection;
    
    /**
     * Obtained on the first event of a gesture and recycled on up or cancel; onTouchUp reads it to
     * compute the release velocity.
     */
    private VelocityTracker mVelocityTracker;
    
    /**
     * Id of the pointer whose y drives scrolling; INVALID_POINTER between gestures, which also
     * stops the flywheel check.
     */
    private int mActivePointerId = INVALID_POINTER;
    
    /**
     * Multiplies the release velocity in onTouchUp's TOUCH_MODE_SCROLL branch; it stays 1.0
     * because nothing assigns it.
     */
    @SuppressWarnings("unused")
    private float mVelocityScale = 1.0f;
    
    // 记录最近的y
    int mLastY;
    
    /**
     * The directon of current touch. -1 means up,1 means down.
     */
    private int mDirection = 0;
    
    /** Velocity used when a fling reaches the edge without any remaining velocity. */
    int defaultVelocity = 12000;
    
    /**
     * Created lazily on the first release that needs it and reused afterwards; holds the
     * OverScroller for every fling and springback.
     */
    private FlingRunnable mFlingRunnable;
    
    /**
     * Filled once by init; each one is null until then, and a lookup that fails in init leaves
     * that field and every later one null, after which the matching accessor logs and returns its
     * default.
     */
    Field mScrollYField, mTouchModeField, mDataChangedField, mListPaddingField, mResurrectToPositionField, mLayoutModeField, mBlockLayoutRequestsField,
    mSelectorRectField, mGroupFlagsField, mFirstPositionDistanceGuessField, mLastPositionDistanceGuessField, mFirstPositionField, mSelectedPositionField, 
    mSelectorPositionField, mRecycleField;

    
    /**
     * Writes View.mScrollY directly instead of calling scrollTo, so no onScrollChanged callback
     * runs and callers invalidate themselves. Values beyond 1.5 times the content height in either
     * direction are dropped: with a content height of 1000, -1500 to 1500 is accepted, while 1600
     * leaves scrollY unchanged and is only logged.
     */
    private void MySetScrollY(int value) {
        try {
            if ((value > 1.5 * getContentHeight()) ||
                    (value < -1.5 * getContentHeight()))  {
                Log.i(TAG, "liming MySetScrollY value is too large");
            } else {
                mScrollYField.setInt(this, value);
            }
        } catch (Exception e) {
            Log.e(TAG, "MySetScrollY e:" + e);
        }
    }
    
    /**
     * Returns the superclass's live selector Rect, so setEmpty in trackMotionScroll changes
     * framework state; on failure a fresh Rect comes back and setEmpty on it changes nothing.
     */
    private Rect MyGetSelectorRect() {
        Rect rec;
        try {
            rec = (Rect) mSelectorRectField.get(this);
        } catch (Exception e) {
            Log.e(TAG, "MyGetSelectorRect e:" + e);
            rec = new Rect();
        }
        return rec;
    }
    
    /**
     * Reads AbsListView's mSelectorPosition; INVALID_POSITION when the read fails, which sends
     * trackMotionScroll to its clear-the-selector branch.
     */
    private int MyGetSelectorPosition() {
        int ret = INVALID_POSITION;
        try {
            ret = mSelectorPositionField.getInt(this);
        } catch (Exception e) {
            Log.e(TAG, "MyGetSelectorPosition e:" + e);
        }
        return ret;
    }
    
    /**
     * Reads AdapterView's mSelectedPosition, falling back to INVALID_POSITION.
     */
    private int MyGetSelectedPosition() {
        int ret = INVALID_POSITION;
        try {
            ret = mSelectedPositionField.getInt(this);
        } catch (Exception e) {
            Log.e(TAG, "MyGetSelectedPosition e:" + e);
        }
        return ret;
    }
    
    /**
     * Writes AdapterView's mFirstPosition, the value getFirstVisiblePosition returns, so it must
     * change together with the set of attached children.
     */
    private void MySetFirstPosition(int value) {
        try {
            mFirstPositionField.setInt(this, value);
        } catch (Exception e) {
            Log.e(TAG, "MySetFirstPosition e:" + e);
        }
    }
    
    /**
     * trackMotionScroll sets this to true before detaching and shifting children and back to false
     * at the end, so those changes do not cause layout passes midway.
     */
    private void MySetBlockLayoutRequests(boolean value) {
        try {
            mBlockLayoutRequestsField.setBoolean(this, value);
        } catch (Exception e) {
            Log.e(TAG, "MySetBlockLayoutRequests e:" + e);
        }
    }
    
    /**
     * The two distance guesses estimate how far the first and last rows lie outside the viewport;
     * trackMotionScroll refreshes them on every step, and reads fall back to 0.
     */
    private int MyGetLastPositionDistanceGuess() {
        int ret = 0;
        try {
            ret = mLastPositionDistanceGuessField.getInt(this);
           
        } catch (Exception e) {
            Log.e(TAG, "MyGetLastPositionDistanceGuess e:" + e);
        }
        return ret;
    }
    
    private void MySetLastPositionDistanceGuess(int value) {
        try {
            mLastPositionDistanceGuessField.setInt(this, value);
        } catch (Exception e) {
            Log.e(TAG, "MySetLastPositionDistanceGuess e:" + e);
        }
    }
    
    private int MyGetFirstPositionDistanceGuess() {
        int ret = 0;
        try {
            ret = mFirstPositionDistanceGuessField.getInt(this);
        } catch (Exception e) {
            Log.e(TAG, "MyGetFirstPositionDistanceGuess e:" + e);
        }
        return ret;
    }
    
    private void MySetFirstPositionDistanceGuess(int value) {
        try {
            mFirstPositionDistanceGuessField.setInt(this, value);
        } catch (Exception e) {
            Log.e(TAG, "MySetFirstPositionDistanceGuess e:" + e);
        }
    }
    
    /**
     * Falls back to TOUCH_MODE_REST when the field is missing, so the touch switches then find no
     * matching case and FlingRunnable.run ends the fling.
     */
    private int MyGetTouchMode() {
        int ret = TOUCH_MODE_REST;
        try {
            ret = mTouchModeField.getInt(this);
        } catch (Exception e) {
            Log.e(TAG, "MyGetTouchMode e:" + e);
        }
        return ret;
    }
    
    private void MySetTouchMode(int mode) {
        try {
            mTouchModeField.setInt(this, mode);
        } catch (Exception e) {
            Log.e(TAG, "MySetTouchMode e:" + e);
        }
    }
    
    /**
     * Reads AdapterView's mDataChanged; false on failure, so the touch handlers then act as if the
     * adapter were in sync.
     */
    private boolean MyGetDataChanged() {
        boolean result = false;
        try {
            result = mDataChangedField.getBoolean(this);
        } catch (Exception e) {
            Log.e(TAG, "MyGetDataChanged e:" + e);
        }
        return result;
    }
    
    /**
     * Returns the live padding Rect, or null on failure, unlike the four side getters below, which
     * fall back to 0.
     */
    private Rect MyListPaddingRECT() {
        Rect rec = null;
        try {
            rec = (Rect) mListPaddingField.get(this);
            
        } catch (Exception e) {
            Log.e(TAG, "MyListPaddingRECT e:" + e);
        }
        return rec;
    }
    
    /**
     * Each side getter reads the padding Rect again on every call; an unreadable field gives 0 for
     * that side.
     */
    private int MyListPaddingLeft() {
        int ret = 0;
        try {
            Rect rec = (Rect) mListPaddingField.get(this);
            ret = rec.left;
        } catch (Exception e) {
            Log.e(TAG, "MyListPaddingLeft e:" + e);
        }
        return ret;
    }
    
    private int MyListPaddingRight() {
        int ret = 0;
        try {
            Rect rec = (Rect) mListPaddingField.get(this);
            ret = rec.right;
        } catch (Exception e) {
            Log.e(TAG, "MyListPaddingRight e:" + e);
        }
        return ret;
    }
    
    private int MyListPaddingTop() {
        int ret = 0;
        try {
            Rect rec = (Rect) mListPaddingField.get(this);
            ret = rec.top;
        } catch (Exception e) {
            Log.e(TAG, "MyListPaddingTop e:" + e);
        }
        return ret;
    }
    
    private int MyListPaddingBottom() {
        int ret = 0;
        try {
            Rect rec = (Rect) mListPaddingField.get(this);
            ret = rec.bottom;
        } catch (Exception e) {
            Log.e(TAG, "MyListPaddingBottom e:" + e);
        }
        return ret;
    }
    
    /**
     * Records the tapped row in AbsListView's mResurrectToPosition before a click is processed.
     */
    private void MysetResurrectToPosition(int pos) {
        try {
            mResurrectToPositionField.setInt(this, pos);
        } catch (Exception e) {
            Log.e(TAG, "MysetResurrectToPosition e:" + e);
        }
    }
    
    private void MysetLayoutMode(int mode) {
        try {
            mLayoutModeField.setInt(this, mode);
        } catch (Exception e) {
            Log.e(TAG, "MysetLayoutMode e:" + e);
        }
    }

    /**
     * Reads ViewGroup's mGroupFlags; 0 on failure, so every flag test then reads as cleared.
     */
    private int MyGetViewGroupFlag() {
        int ret = 0;
        try {
            ret = mGroupFlagsField.getInt(this);
           
        } catch (Exception e) {
            Log.e(TAG, "MyGetViewGroupFlag e:" + e);
        }
        return ret;
    }
    
    /**
     * Two steps up from BaseListView is AbsListView, where this private method lives; the
     * invocation is skipped, with a log, if lookup or call fails.
     */
    private void MyclearScrollingCache() {
        try {
            Method m = this.getClass().getSuperclass().getSuperclass().getDeclaredMethod("clearScrollingCache");
            if (m != null) {
                m.setAccessible(true);
                m.invoke(this);
            }
        } catch (Exception e) {
            Log.e(TAG, "clearScrollingCache e:" + e);
        }
    }


    /**
     * Five steps up is View. Returns false on any failure, so onTouchDown keeps its pending tap
     * check.
     */
    protected boolean MyperformButtonActionOnTouchDown(MotionEvent event) {
        boolean ret = false;
        try {
            Method m = this.getClass().getSuperclass().getSuperclass().getSuperclass().getSuperclass().getSuperclass()
                    .getDeclaredMethod("performButtonActionOnTouchDown", MotionEvent.class);
            if (m != null) {
                m.setAccessible(true);
                ret = (Boolean) m.invoke(this, event);
            }
        } catch (Exception e) {
            Log.e(TAG, "performButtonActionOnTouchDown e:" + e);
        }
        return ret;
    }
    
    /**
     * Called when a gesture becomes a scroll, in startScrollIfNeeded, and when a touch catches a
     * running fling.
     */
    private void MycreateScrollingCache() {
        try {
            Method m = this.getClass().getSuperclass().getSuperclass().getDeclaredMethod("createScrollingCache");
            if (m != null) {
                m.setAccessible(true);
                m.invoke(this);
            }
        } catch (Exception e) {
            Log.e(TAG, "createScrollingCache e:" + e);
        }
    }
    
    /**
     * Passes one of this class's OnScrollListener SCROLL_STATE values (0 idle, 1 touch scroll, 2
     * fling), which have the same numbers as AbsListView's, to the framework's
     * reportScrollStateChange.
     */
    private void MyreportScrollStateChange(int newState) {
        try {
            @SuppressWarnings("unused")
            long current = System.currentTimeMillis();
            Method m = this.getClass().getSuperclass().getSuperclass().getDeclaredMethod("reportScrollStateChange", int.class);
            @SuppressWarnings("unused")
            long finish = System.currentTimeMillis();
            if (m != null) {
                m.setAccessible(true);
                m.invoke(this, newState);
            }
        } catch (Exception e) {
            Log.e(TAG, "reportScrollStateChange e:" + e);
        }
    }
    
    void MyupdateSelectorState() {
        try {
            Method m = this.getClass().getSuperclass().getSuperclass().getDeclaredMethod("updateSelectorState");
            if (m != null) {
                m.setAccessible(true);
                m.invoke(this);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateSelectorState e:" + e);
        }
    }
    
    /**
     * Three steps up is AdapterView; both the exception and its cause are logged because a failure
     * inside the invoked method arrives wrapped.
     */
    void MysetSelectedPositionInt(int position) {
        try {
            Method m = this.getClass().getSuperclass().getSuperclass().getSuperclass().getDeclaredMethod("setSelectedPositionInt", int.class);
            if (m != null) {
                m.setAccessible(true);
                m.invoke(this, position);
            }
        } catch (Exception e) {
            Log.e(TAG, "setSelectedPositionInt e:" + e);
            Log.e(TAG, "setSelectedPositionInt e:" + e.getCause());
        }
    }
    
    /**
     * Moves the framework's selector drawable onto the given child; with INVALID_POSITION as the
     * position, trackMotionScroll repositions the selector without changing the selection.
     */
    void MypositionSelector(int position, View sel) {
        try {
            Method m = this.getClass().getSuperclass().getSuperclass().getDeclaredMethod("positionSelector", int.class, View.class);
            if (m != null) {
                m.setAccessible(true);
                m.invoke(this, position, sel);
            }
        } catch (Exception e) {
            Log.e(TAG, "positionSelector e:" + e);
        }
    }
    
    
    void MyhideSelector() {
        try {
            Method m = this.getClass().getSuperclass().getSuperclass().getDeclaredMethod("hideSelector");
            if (m != null) {
                m.setAccessible(true);
                m.invoke(this);
            }
        } catch (Exception e) {
            Log.e(TAG, "hideSelector e:" + e);
        }
    }
    
    /**
     * When the framework's listener dispatch throws, the invocation wraps the exception, so its
     * target's stack trace is printed as well.
     */
    void MyinvokeOnItemScrollListener() {
        try {
            Method m = this.getClass().getSuperclass().getSuperclass().getDeclaredMethod("invokeOnItemScrollListener");
            if (m != null) {
                m.setAccessible(true);
                m.invoke(this);
            }
        } catch (Exception e) {  
            Log.e(TAG, "invokeOnItemScrollListener e:" + e);  
            if (e instanceof InvocationTargetException) {
                Log.e(TAG, "invokeOnItemScrollListener:");
                ((InvocationTargetException)e).getTargetException().printStackTrace();
            }
        }  
    }

    /**
     * One step up is ListView. The flag is true when rows moved up and the gap opens at the
     * bottom, matching the down value computed in trackMotionScroll.
     */
    void MyfillGap(boolean down) {
        try {
            Method m = this.getClass().getSuperclass().getDeclaredMethod("fillGap", boolean.class);
            if (m != null) {
                m.setAccessible(true);
                m.invoke(this, down);
            }
        } catch (Exception e) {
            Log.e(TAG, "fillGap e:" + e);
        }
    }
    
    
    /**
     * Four steps up is ViewGroup. This shift of every child's top and bottom is the actual
     * movement of the rows in trackMotionScroll.
     */
    private void MyoffsetChildrenTopAndBottom(int offset) {
        try {
            Method m = this.getClass().getSuperclass().getSuperclass().getSuperclass().getSuperclass()
                    .getDeclaredMethod("offsetChildrenTopAndBottom", int.class);
            if (m != null) {
                m.setAccessible(true);
                m.invoke(this, offset);
            }
        } catch (Exception e) {
            Log.e(TAG, "offsetChildrenTopAndBottom e:" + e);
        }
    }
    
    /**
     * Walks the view's class chain until it reaches View and looks the method up there, so any
     * View subclass works; a null view or any failure gives false.
     */
    private boolean MyisAccessibilityFocused(View v) {
        if (v == null) {
            return false;
        }
        try {
            Method m = null;
            Class<?> c = v.getClass();
            while (c != Object.class) {
                if (c == View.class) {
                    try {
                        m = c.getDeclaredMethod("isAccessibilityFocused");
                    } catch (Exception e) {
                        Log.e(TAG, "find method isAccessibilityFocused e:" + e);
                    }
                }
                c = c.getSuperclass();
            }
           
            if (m != null) {
                m.setAccessible(true);
                return (Boolean) m.invoke(v);
            }
        } catch (Exception e) {
            Log.e(TAG, "isAccessibilityFocused e:" + e);
        }
        return false;
    }
    
    /**
     * Same lookup as MyisAccessibilityFocused; called just before a row is handed to the recycler
     * so a rebound row keeps no accessibility focus.
     */
    private void MyclearAccessibilityFocus(View v) {
        if (v == null) {
            return;
        }
        try {
            Method m = null;
            Class<?> c = v.getClass();
            while (c != Object.class) {
                if (c == View.class) {
                    try {
                        m = c.getDeclaredMethod("clearAccessibilityFocus");
                    } catch (Exception e) {
                        Log.e(TAG, "find method clearAccessibilityFocus e:" + e);
                    }
                }
                c = c.getSuperclass();
            }
           
            if (m != null) {
                Log.e(TAG, "find method clearAccessibilityFocus OK");
                m.setAccessible(true);
                m.invoke(v);
            }
        } catch (Exception e) {
            Log.e(TAG, "clearAccessibilityFocus e:" + e);
        }
    }
    
    /**
     * False on failure, so with OVER_SCROLL_IF_CONTENT_SCROLLS the edge glows are then still
     * drawn.
     */
    private boolean MycontentFits() {
        try {
            Method m = this.getClass().getSuperclass().getSuperclass().getDeclaredMethod("contentFits");
            if (m != null) {
                m.setAccessible(true);
                return (Boolean) m.invoke(this);
            }
        } catch (Exception e) {
            Log.e(TAG, "contentFits e:" + e);
        }
        return false;
    }
    
    /**
     * Returns -1 on failure; scrollIfNeeded then finds no child for the new motion row and records
     * a top of 0.
     */
    int MyfindClosestMotionRow(int y) {
        int ret = -1;
        try {
            Method m = this.getClass().getSuperclass().getSuperclass().getDeclaredMethod("findClosestMotionRow", int.class);
            if (m != null) {
                m.setAccessible(true);
                ret = (Integer) m.invoke(this, y);
            }
        } catch (Exception e) {
            Log.e(TAG, "findClosestMotionRow e:" + e);
        }
        return ret;
    }
    
    protected void MyinvalidateParentIfNeeded() {
        try {
            Method m = this.getClass().getSuperclass().getSuperclass().getSuperclass().getSuperclass().getSuperclass()
                    .getDeclaredMethod("invalidateParentIfNeeded");
            if (m != null) {
                m.setAccessible(true);
                m.invoke(this);
            }
        } catch (Exception e) {
            Log.e(TAG, "invalidateParentIfNeeded e:" + e);
        }
    }
    
    /**
     * Looks the method up on the scroller's runtime class; false on failure, which makes the
     * flywheel check end the fling.
     */
    private boolean MyisScrollingInDirection(OverScroller scroller, float xvel, float yvel) {
        if (scroller == null) {
            return false;
        }
        try {
            Method m = scroller.getClass().getDeclaredMethod("isScrollingInDirection", float.class, float.class);
            if (m != null) {
                m.setAccessible(true);
                return (Boolean) m.invoke(scroller, xvel, yvel);
            }
        } catch (Exception e) {
            Log.e(TAG, "isScrollingInDirection e:" + e);
        }
        return false;
    }
    
    /**
     * FlingRunnable passes null before every fling and a DecelerateInterpolator or
     * OvershootInterpolator before each startScroll.
     */
    void MysetInterpolator(OverScroller scroller, Interpolator interpolator) {
        if (scroller == null) {
            return;
        }
        try {
            Method m = scroller.getClass().getDeclaredMethod("setInterpolator", Interpolator.class);
            if (m != null) {
                m.setAccessible(true);
                 m.invoke(scroller, interpolator);
            }
        } catch (Exception e) {
            Log.e(TAG, "setInterpolator e:" + e);
        }
    }
    
    int MygetScrollDuration(OverScroller scroller) {
        if (scroller == null) {
            return 0;
        }
        try {
            Method m = scroller.getClass().getDeclaredMethod("getDuration");
            if (m != null) {
                m.setAccessible(true);
                 return (Integer) m.invoke(scroller);
            }
        } catch (Exception e) {
            Log.e(TAG, "MygetScrollDuration e:" + e);
        }
        return 0;
    }
    
    protected boolean MyoverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
            int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
            boolean isTouchEvent) {
        return false;
    }
    
    /**
     * Returns false on failure, so CheckForLongPress treats the long press as unhandled and moves
     * to TOUCH_MODE_DONE_WAITING.
     */
    boolean MyperformLongPress(View child, int longPressPosition, long longPressId) {
        try {
            Method m = this.getClass().getSuperclass().getSuperclass().getDeclaredMethod("performLongPress", View.class, int.class, long.class);
            if (m != null) {
                m.setAccessible(true);
                return (Boolean) m.invoke(this, child, longPressPosition, longPressId);
            }
        } catch (Exception e) {
            Log.e(TAG, "performLongPress e:" + e);
        }
        return false;
    }
    
    /**
     * One step up is ListView; returns -1 on failure, which onTouchDown and onInterceptTouchEvent
     * treat as no row under the finger.
     */
    int MyfindMotionRow(int y) {
        try {
            Method m = this.getClass().getSuperclass().getDeclaredMethod("findMotionRow", int.class);
            if (m != null) {
                m.setAccessible(true);
                return (Integer) m.invoke(this, y);
            }
        } catch (Exception e) {
            Log.e(TAG, "findMotionRow e:" + e);
        }
        return -1;
    }
    
    /**
     * Returns AbsListView's recycler, or null when the read fails; the scrap helpers below return
     * early on null.
     */
    private Object MyGetRecycler() {
        try {
            return mRecycleField.get(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
       return null;
    }
    
    /**
     * Both scrap helpers look the method up on the recycler's runtime class and invoke it on that
     * object.
     */
    void MyaddScrapView(Object mRecycler, View scrap, int position) {
        if (mRecycler == null) {
            return;
        }
        try {
            Method m = mRecycler.getClass().getDeclaredMethod("addScrapView", View.class, int.class);
            if (m != null) {
                m.setAccessible(true);
                m.invoke(mRecycler, scrap, position);
            }
        } catch (Exception e) {
            Log.e(TAG, "addScrapView e:" + e);
        }
    }
    
    void MyremoveSkippedScrap(Object mRecycler) {
        if (mRecycler == null) {
            return;
        }
        try {
            Method m = mRecycler.getClass().getDeclaredMethod("removeSkippedScrap");
            if (m != null) {
                m.setAccessible(true);
                m.invoke(mRecycler);
            }
        } catch (Exception e) {
            Log.e(TAG, "removeSkippedScrap e:" + e);
        }
    }

    /**
     * Both constructors store the context and run init after super, so the reflective handles
     * exist before any touch arrives.
     */
    public BaseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
       
        mContext = context;
        init();
    }
    
    public BaseListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }
    
    /**
     * Accepts points inside the view's bounds widened by slop on every side: for a 500 px wide
     * view and slop 16, x from -16 up to but not including 516 counts as inside.
     */
    @Override
    public boolean pointInView(float localX, float localY, float slop) {
        return localX >= -slop && localY >= -slop && localX < (getRight() - getLeft() + slop) &&
                localY < (getBottom() - getTop() + slop);
    }
    
    /**
     * Consulted by both touch entry points and by the pending click; it reports true in every
     * case.
     */
    boolean isAttachedToWindowCustom() {
        return true;
    }
    
    /**
     * Called on ACTION_DOWN during interception, so velocity from an earlier gesture cannot leak
     * into this one.
     */
    private void initOrResetVelocityTracker() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
    }
    
    
    /**
     * onTouchEvent calls this for every event, so the tracker exists by the time onTouchUp reads
     * it.
     */
    private void initVelocityTrackerIfNotExists() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
    }
    
    /**
     * Returns the tracker to the system pool; the null lets the next gesture obtain a new one.
     */
    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
    
    // 主要实现listview的中点的重置，因为手指移动，可能第一根移开，所以需要对motion事件重新赋初值
    private boolean onSecondaryPointerUp(MotionEvent ev) {
        // Returns true only when the lifting pointer was the active one; it leaves mLastY alone,
        // so each caller decides whether to reset it.
        boolean ret = true;
        // The action's pointer-index bits name the finger that is lifting.
        final int pointerIndex = (ev.getAction() &
                MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        Log.i(TAG, "onSecondaryPointerUp pointerId:" + pointerId + ",mActivePointerId:" + mActivePointerId);
        Log.i(TAG, "onSecondaryPointerUp mMotionY:" + mMotionY + ",mLastY:" + mLastY);
        if (pointerId == mActivePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mMotionX = (int) ev.getX(newPointerIndex);
            mMotionY = (int) ev.getY(newPointerIndex);
            mMotionCorrection = 0;
            mActivePointerId = ev.getPointerId(newPointerIndex);
        } else {
            ret = false;
            Log.i(TAG, "onSecondaryPointerUp after pointerId:" + mMotionY + ",mLastY:" + mLastY);
        }
        return ret;
    }
    
    
    
    /**
     * Starts a scroll once the finger has moved beyond the slop from mMotionY, or at once when
     * scrollY is already nonzero. With slop 16, mMotionY 300 and y 320 the distance 20 exceeds the
     * slop, so the mode becomes TOUCH_MODE_SCROLL with a correction of +16. It cancels the long
     * press, clears the pressed state, reports a touch scroll, stops the parent from intercepting
     * and applies the first movement at once. A true result tells onInterceptTouchEvent to take
     * the gesture from the children.
     */
    private boolean startScrollIfNeeded(int y) {
        // Check if we have moved far enough that it looks more like a
        // scroll than a tap
        final int deltaY = y - mMotionY;
        final int distance = Math.abs(deltaY);
        final boolean overscroll = getScrollY() != 0;
        Log.i(TAG, "startScrollIfNeeded distance:" + distance + ",overscroll:" + overscroll + ",getScrollY:" + getScrollY());
        if (overscroll || distance > mTouchSlop) {
            MycreateScrollingCache();
            // Content that is already pulled past an edge continues as an overscroll drag, so no
            // slop correction is applied.
            if (overscroll) {
                MySetTouchMode(TOUCH_MODE_OVERSCROLL);
                mMotionCorrection = 0;
            } else {
                MySetTouchMode(TOUCH_MODE_SCROLL);
                mMotionCorrection = deltaY > 0 ? mTouchSlop : -mTouchSlop;
            }
            removeCallbacks(mPendingCheckForLongPress);
            setPressed(false);
            final View motionView = getChildAt(mMotionPosition - getFirstVisiblePosition());
            if (motionView != null) {
                motionView.setPressed(false);
            }
            MyreportScrollStateChange(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            // Time to start stealing events! Once we've stolen them, don't let anyone
            // steal from us
            final ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            scrollIfNeeded(y);
            return true;
        }
        return false;
    }
    
    /**
     * Applies one move of the finger. In TOUCH_MODE_SCROLL it scrolls the rows and, on hitting an
     * edge, turns the rest of the move into elastic scrollY; in TOUCH_MODE_OVERSCROLL it changes
     * scrollY with friction and hands back to row scrolling once the content returns to its
     * resting place.
     */
    private void scrollIfNeeded(int y) {
        Log.i(TAG, "onSecondaryPointerUp start scrollIfNeeded y:" + y + "mLastY:" + mLastY + ",mMotionY:" + mMotionY);
         // rawDeltaY and deltaY are measured from the anchor; incrementalDeltaY is the move since
         // the last event, or the whole corrected deltaY on the first move after a down, where
         // mLastY holds the Integer.MIN_VALUE sentinel.
         final int rawDeltaY = y - mMotionY;
         int deltaY = rawDeltaY;
         deltaY -= mMotionCorrection;
         int incrementalDeltaY =
                 mLastY != Integer.MIN_VALUE ? y - mLastY : deltaY;
                 
         Log.i(TAG, "onSecondaryPointerUp scrollIfNeeded y:" + y + "mMotionY:" + mMotionY + ",incrementalDeltaY:"  + incrementalDeltaY);

         if (MyGetTouchMode() == TOUCH_MODE_SCROLL) {
             if (y != mLastY) {
                 // Claims the gesture from the parent once the finger has passed the slop, unless
                 // the disallow-intercept flag is already set.
                 if ((MyGetViewGroupFlag() & FLAG_DISALLOW_INTERCEPT) == 0 &&
                         Math.abs(rawDeltaY) > mTouchSlop) {
                     final ViewParent parent = getParent();
                     if (parent != null) {
                         parent.requestDisallowInterceptTouchEvent(true);
                     }
                 }

                 // The anchor row is tracked so that its top before and after the scroll shows how
                 // much of the move the rows absorbed.
                 final int motionIndex;
                 if (mMotionPosition >= 0) {
                     motionIndex = mMotionPosition - getFirstVisiblePosition();
                 } else {
                     // If we don't have a motion position that we can reliably track,
                     // pick something in the middle to make a best guess at things below.
                     motionIndex = getChildCount() / 2;
                     Log.i(TAG, "dely:motionIndex guess");
                 }
                 int motionViewPrevTop = 0;
                 View motionView = getChildAt(motionIndex);
                 if (motionView != null) {
                     motionViewPrevTop = motionView.getTop();
                 }
                 // Perform the scroll
                 boolean atEdge = false;
                 // trackMotionScroll returns true when the rows could not move further in this
                 // direction.
                 if (incrementalDeltaY != 0) {
                     atEdge = trackMotionScroll(deltaY, incrementalDeltaY);
                 }
                 // Check to see if we have bumped into the scroll limit
                 motionView = getChildAt(motionIndex);
                 if (motionView != null) {
                     int motionViewRealTop = motionView.getTop();
                     // At an edge the move becomes scrollY at reduced strength. With scrollY 0 in
                     // TOUCH_MODE_SCROLL, the friction comes from factor 0, which is 0.48 when
                     // rows lie off screen, so a 30 px pull gives round(30 * 0.48) = 14 and
                     // scrollY becomes -14, the content pulled down past the top.
                     if (atEdge && incrementalDeltaY != 0) {
                         Log.i(TAG, "touch move deltay:" + incrementalDeltaY);
                         mDirection = 0;
                         int newScroll = -getElasticScrollY(incrementalDeltaY);
                         if (newScroll != 0) {
                             MySetScrollY(getScrollY() + newScroll);
                             invalidate();
                         }
                         MySetTouchMode(TOUCH_MODE_OVERSCROLL);
                         // The part of the move the rows did not absorb: a 30 px pull with no row
                         // movement gives -30.
                         int overscroll = -incrementalDeltaY -
                                 (motionViewRealTop - motionViewPrevTop);
                         
                         MyoverScrollBy(0, overscroll, 0, getScrollY(),
                                 0, 0, 0, mOverscrollDistance, true);
                         // From API 21 on, the release velocity is discarded when scrollY sits
                         // exactly at the overscroll distance, and the glow on the pulled edge is
                         // driven by the overscroll relative to the view height.
                         if (Build.VERSION.SDK_INT >= 21) {
                             if (Math.abs(mOverscrollDistance) ==
                                     Math.abs(getScrollY()) && mVelocityTracker != null) {
                                 // Break fling velocity if we impacted an edge
                                 mVelocityTracker.clear();
                             }
                             
                             final int overscrollMode = getOverScrollMode();
                             if (overscrollMode == OVER_SCROLL_ALWAYS ||
                                     (overscrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS &&
                                     !MycontentFits())) {
                                 mDirection = 0; // Reset when entering overscroll.
                                 MyGetTouchMode();
                                 MySetTouchMode(TOUCH_MODE_OVERSCROLL);
                                 // A finger moving down pulls the top glow and releases the bottom
                                 // one; only the strip the top glow can cover is invalidated.
                                 if (rawDeltaY > 0) {
                                     getEdgeGlowTop().onPull((float) overscroll / getHeight());
                                     if (!getEdgeGlowBottom().isFinished()) {
                                         getEdgeGlowBottom().onRelease();
                                     }
                                     invalidate(0, 0, getWidth(),
                                             getEdgeGlowTopMaxHeight() + getPaddingTop());
                                 } else if (rawDeltaY < 0) {
                                     getEdgeGlowBottom().onPull((float) overscroll / getHeight());
                                     if (!getEdgeGlowTop().isFinished()) {
                                         getEdgeGlowTop().onRelease();
                                     }
                                     invalidate(0, getHeight() - getPaddingBottom() -
                                             getEdgeGlowBottomMaxHeight(), getWidth(), getHeight());
                                 }
                             }
                         }
                     }
                     // The anchor moves forward only when the anchor row still exists, so the next
                     // deltaY starts from here.
                     mMotionY = y;
                 }
                 mLastY = y;
             }
         } else if (MyGetTouchMode() == TOUCH_MODE_OVERSCROLL) {
             if (y != mLastY) {
                 final int newDirection = y > mLastY ? 1 : -1;
                 if (mDirection == 0) {
                     mDirection = newDirection;
                 }

                 // First case: the finger moves back toward rest (upward while the top is pulled,
                 // or downward while the bottom is). With scrollY -40, a 10 px move up and
                 // friction 0.48, newScroll is 5 and incrementalDeltaY 0 from this step. If the
                 // damped move overshoots zero, scrollY is set to return to 0 and the leftover,
                 // divided by the friction, goes to the rows: scrollY -4 and a 20 px move give
                 // round(-9.6) = -10, and (-10 + 4) / 0.48 truncates to -12.
                 int oldScroll = getScrollY();
                 int newScroll = 0;
                 int overScrollDistance = -incrementalDeltaY;
                 if ((oldScroll <= 0 && incrementalDeltaY < 0) || (oldScroll >= 0 && incrementalDeltaY > 0)) {
                     newScroll = getElasticScrollY(incrementalDeltaY);
                     if(Math.abs(newScroll) >= Math.abs(oldScroll)) {
                         incrementalDeltaY = newScroll - oldScroll;
                         incrementalDeltaY = (int) (incrementalDeltaY/getElasticFriction());
                         newScroll = -oldScroll;
                     } else {
                         incrementalDeltaY = 0;
                         newScroll = -newScroll;
                     }
                 } else if ((getFirstVisiblePosition() == 0) && (oldScroll >= 0) && (incrementalDeltaY < 0)) {
                     Log.i(TAG, "liming move scrollifneed 顶部弹力上移");
                 } else if ((getLastVisiblePosition() == getCount() - 1) && (oldScroll <= 0) && (incrementalDeltaY > 0)) {
                     Log.i(TAG, "liming move scrollifneed 底部弹力下移");
                 } else {
                     newScroll = -getElasticScrollY(incrementalDeltaY);
                     incrementalDeltaY = 0;
                 }
                 // From API 21 on, a step whose newScroll points against oldScroll passes
                 // -oldScroll to the row scroll and to the glow pull; every other step drops the
                 // row scroll.
                 if (Build.VERSION.SDK_INT >= 21) {
                     if ((newScroll < 0 && oldScroll >= 0) || (newScroll > 0 && oldScroll <= 0)) {
                         overScrollDistance = -oldScroll;
                         incrementalDeltaY += overScrollDistance;
                     } else {
                         incrementalDeltaY = 0;
                     }
                     if (overScrollDistance != 0) {
                         MyoverScrollBy(0, overScrollDistance, 0, getScrollY(), 0, 0, 0, mOverscrollDistance, true);
                         final int overscrollMode_ = getOverScrollMode();
                         if (overscrollMode_ ==  OVER_SCROLL_ALWAYS
                                 || (overscrollMode_ == OVER_SCROLL_IF_CONTENT_SCROLLS && !MycontentFits())) {
                             if (rawDeltaY > 0) {
                                 getEdgeGlowTop().onPull((float) overScrollDistance / getHeight());
                                 if (!getEdgeGlowBottom().isFinished()) {
                                     getEdgeGlowBottom().onRelease();
                                 }
                                 invalidate(0, 0, getWidth(), getEdgeGlowTopMaxHeight() + getPaddingTop());
                             } else if (rawDeltaY < 0) {
                                 getEdgeGlowBottom().onPull((float) overScrollDistance / getHeight());
                                 if (!getEdgeGlowTop().isFinished()) {
                                     getEdgeGlowTop().onRelease();
                                 }
                                 invalidate(0, getHeight() - getPaddingBottom() - getEdgeGlowBottomMaxHeight(),
                                         getWidth(), getHeight());
                             }
                         }
                     }
                 }

                 // Any leftover move scrolls the rows, returns to TOUCH_MODE_SCROLL and re-anchors
                 // on the closest row so the next move starts from this position.
                 if (incrementalDeltaY != 0) {
                     trackMotionScroll(incrementalDeltaY, incrementalDeltaY);                       
                     MySetTouchMode(TOUCH_MODE_SCROLL);
                     final int motionPosition = MyfindClosestMotionRow(y);
                     mMotionCorrection = 0;
                     View motionView = this.getChildAt(motionPosition - getFirstVisiblePosition());
                     mMotionViewOriginalTop = motionView != null ? motionView.getTop() : 0;
                     mMotionY = y;
                     mMotionPosition = motionPosition;
                 }
                 if (newScroll != 0) {
                     MySetScrollY(newScroll + oldScroll);
                 }
                 // trackMotionScroll invalidates itself, so an explicit invalidate is only needed
                 // when only scrollY changed.
                 if (incrementalDeltaY == 0) {
                     invalidate();
                 }
                 mLastY = y;
                 mDirection = newDirection;
             }
         }
     }
    
    private void init() {
        long start;
        try {
            // Resolves each private field once by climbing a fixed number of steps from the
            // runtime class: one is ListView, two AbsListView, three AdapterView, four ViewGroup,
            // five View. The counts hold only when the runtime class is BaseListView itself,
            // because a subclass adds one step and every lookup lands one class too low. The
            // elapsed time is logged.
            start = System.currentTimeMillis();
            mTouchModeField = this.getClass().getSuperclass().getSuperclass().getDeclaredField("mTouchMode");
            mTouchModeField.setAccessible(true);
            
            mDataChangedField = this.getClass().getSuperclass().getSuperclass().getSuperclass().getDeclaredField("mDataChanged");
            mDataChangedField.setAccessible(true);
            
            mListPaddingField = this.getClass().getSuperclass().getSuperclass().getDeclaredField("mListPadding");
            mListPaddingField.setAccessible(true);
            
            mResurrectToPositionField = this.getClass().getSuperclass().getSuperclass().getDeclaredField("mResurrectToPosition");
            mResurrectToPositionField.setAccessible(true);
            
            mLayoutModeField = this.getClass().getSuperclass().getSuperclass().getDeclaredField("mLayoutMode");
            mLayoutModeField.setAccessible(true);
            
            mBlockLayoutRequestsField = this.getClass().getSuperclass().getSuperclass().getSuperclass().getDeclaredField("mBlockLayoutRequests");
            mBlockLayoutRequestsField.setAccessible(true);
            
            mSelectorRectField = this.getClass().getSuperclass().getSuperclass().getDeclaredField("mSelectorRect");
            mSelectorRectField.setAccessible(true);
            
            mGroupFlagsField = this.getClass().getSuperclass().getSuperclass().getSuperclass().getSuperclass().getDeclaredField("mGroupFlags");
            mGroupFlagsField.setAccessible(true);
            
            mFirstPositionDistanceGuessField = this.getClass().getSuperclass().getSuperclass().getDeclaredField("mFirstPositionDistanceGuess");
            mFirstPositionDistanceGuessField.setAccessible(true);
            
            mLastPositionDistanceGuessField = this.getClass().getSuperclass().getSuperclass().getDeclaredField("mLastPositionDistanceGuess");
            mLastPositionDistanceGuessField.setAccessible(true);
            
            mFirstPositionField = this.getClass().getSuperclass().getSuperclass().getSuperclass().getDeclaredField("mFirstPosition");
            mFirstPositionField.setAccessible(true);
            
            mSelectedPositionField = this.getClass().getSuperclass().getSuperclass().getSuperclass().getDeclaredField("mSelectedPosition");
            mSelectedPositionField.setAccessible(true);
            
            mSelectorPositionField = this.getClass().getSuperclass().getSuperclass().getDeclaredField("mSelectorPosition");
            mSelectorPositionField.setAccessible(true);
            
            mRecycleField = this.getClass().getSuperclass().getSuperclass().getDeclaredField("mRecycler");
            mRecycleField.setAccessible(true);
            
            mScrollYField = this.getClass().getSuperclass().getSuperclass().getSuperclass().getSuperclass().getSuperclass().getDeclaredField("mScrollY");
            mScrollYField.setAccessible(true);
            Log.e(TAG, "init used:" + (System.currentTimeMillis() - start));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "init e:" + e);
        }
        // The slop, velocity limits and overscroll distance come from ViewConfiguration for this
        // display's density.
        ViewConfiguration configuration = ViewConfiguration.get(mContext);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mOverscrollDistance = configuration.getScaledOverscrollDistance();
        mOverflingDistance = configuration.getScaledOverflingDistance();
        // With a maximum fling velocity of 8000 px/s, for example, the fling cap used near the
        // edges is 4800.
        mMaxFlingVelocity = (int) (mMaximumVelocity * 0.6f);
        // Edge glows and elastic overscroll then only appear when the content is taller than the
        // view.
        setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        initList();
    }
    
    /**
     * Decides when the list takes a gesture from its children: at once while content is pulled or
     * springing back, when a down lands during a fling, or when a move in TOUCH_MODE_DOWN starts a
     * scroll.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        boolean handled = false;
        if (!isAttachedToWindowCustom()) {
            return false;
        }
        
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        	int touchMode = MyGetTouchMode();
            // A down during overscroll or overfling is claimed at once so onTouchDown can stop the
            // spring; the anchor is kept as it is.
            if (touchMode == TOUCH_MODE_OVERFLING || touchMode == TOUCH_MODE_OVERSCROLL) {
                handled = true;
                // Don't reset the scroll position.
                mMotionCorrection =  0;
                break;
            }

            final int x = (int) ev.getX();
            final int y = (int) ev.getY();
            mActivePointerId = ev.getPointerId(0);
            // A down that stops a fling is not anchored here, and a down outside every row leaves
            // the previous anchor alone.
            int motionPosition = MyfindMotionRow(y);
            if (touchMode != TOUCH_MODE_FLING && motionPosition >= 0) {
                // User clicked on an actual view (and was not stopping an
                // ongoing fling). Start watching to see if we get a tap or scroll
                // gesture.
                final View v = getChildAt(motionPosition - getFirstVisiblePosition());
                mMotionViewOriginalTop = v.getTop();
                mMotionX = x;
                mMotionY = y;
                mMotionPosition = motionPosition;
                MySetTouchMode(TOUCH_MODE_DOWN);
                MyclearScrollingCache();
            }

            // The sentinel makes the first move's incremental delta fall back to the full
            // corrected delta in scrollIfNeeded.
            mLastY = Integer.MIN_VALUE;
            initOrResetVelocityTracker();
            mVelocityTracker.addMovement(ev);
            // Catching a running fling takes the gesture so the children never see the down that
            // stops it.
            if (touchMode == TOUCH_MODE_FLING) {
                return true;
            }
            break;

        case MotionEvent.ACTION_MOVE: {
            // Only TOUCH_MODE_DOWN can turn into a scroll during interception; the active pointer
            // falls back to index 0 when the event no longer contains it.
            switch (MyGetTouchMode()) {
            case TOUCH_MODE_DOWN:
                int pointerIndex = ev.findPointerIndex(mActivePointerId);
                if (pointerIndex == -1) {
                    pointerIndex = 0;
                    mActivePointerId = ev.getPointerId(pointerIndex);
                }
                final int yt = (int) ev.getY(pointerIndex);
                initVelocityTrackerIfNotExists();
                mVelocityTracker.addMovement(ev);
                if (startScrollIfNeeded(yt)) {
                    return true;
                }
                break;
            }
            break;
        }
        case MotionEvent.ACTION_CANCEL:
        // Up or cancel before the list claimed the gesture returns the list to rest and reports
        // the idle state.
        case MotionEvent.ACTION_UP: {
            MySetTouchMode(TOUCH_MODE_REST);
            mActivePointerId = INVALID_POINTER;
            recycleVelocityTracker();
            MyreportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
            break;
        }

        case MotionEvent.ACTION_POINTER_UP: {
            onSecondaryPointerUp(ev);
            break;
        }
        }
        return handled;
    }
    
    /**
     * 主要功能为实现快速动能，覆盖父类方法
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            // A disabled view that is clickable still consumes the touch
            // events, it just doesn't respond to them.
            return isClickable() || isLongClickable();
        }
        if (!isAttachedToWindowCustom()) {
            return false;
        }
        // Every event is fed to the tracker before dispatch, so the release velocity includes the
        // down and the final up.
        initVelocityTrackerIfNotExists();
        mVelocityTracker.addMovement(ev);

        final int action = ev.getActionMasked();

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            Log.i(TAG, "touch down");
            onTouchDown(ev);
            break;
        case MotionEvent.ACTION_UP:
            Log.i(TAG, "touch up");
            onTouchUp(ev);
            break;

        case MotionEvent.ACTION_CANCEL:
            Log.i(TAG, "touch cancel");
            onTouchCancel();
            break;
        case MotionEvent.ACTION_MOVE:
            Log.i(TAG, "touch up");
            onTouchMove(ev);
            break;

        // A new finger becomes the active pointer, and the anchor and mLastY move to its position
        // so the next move measures from there instead of jumping.
        case MotionEvent.ACTION_POINTER_DOWN: {
            Log.i(TAG, "touch 第二手指按下 当前mActivePointerId:" + mActivePointerId) ;
            final int index = ev.getActionIndex();
            final int id = ev.getPointerId(index);

            final int x = (int) ev.getX(index);
            final int y = (int) ev.getY(index);
            mMotionCorrection =  0;
            mActivePointerId = id;
            mMotionX = x;
            mMotionY = y;
            int motionPosition = pointToPosition(mMotionX, mMotionY);
            if (motionPosition >= 0) {
                final View child = getChildAt(motionPosition - getFirstVisiblePosition());
                mMotionViewOriginalTop = child.getTop();
                mMotionPosition = motionPosition;
            }
            mLastY = y; 
            break;
        }

        // After onSecondaryPointerUp re-anchors to the remaining finger, the anchor row is looked
        // up again; mLastY is kept only when a non-active finger lifts during an overscroll drag,
        // so that drag keeps measuring from its last y.
        case MotionEvent.ACTION_POINTER_UP: {
            Log.i(TAG, "touch 第二手指松开 当前mActivePointerId:" + mActivePointerId) ;
            boolean isActiveUp = onSecondaryPointerUp(ev);
            // Remember where the motion event started
            final int x = mMotionX;
            final int y = mMotionY;
            int motionPosition = pointToPosition(x, y);
            if (motionPosition >= 0) {
                // Remember where the motion event started
                final View child = getChildAt(motionPosition - getFirstVisiblePosition());
                mMotionViewOriginalTop = child.getTop();
                mMotionPosition = motionPosition;
            }
            if (isActiveUp || MyGetTouchMode() != TOUCH_MODE_OVERSCROLL) {
                mLastY = y;
            }
            break;
        }
        }

        // Every event is consumed, so the gesture never falls through to the parent's
        // onTouchEvent.
        return true;
    }
    
    /**
     * Starts a gesture: a down during overfling stops the spring and continues as an overscroll
     * drag from the current scrollY; otherwise it either catches a fling as a scroll or prepares
     * tap detection on an enabled row.
     */
    private void onTouchDown(MotionEvent ev) {
        mActivePointerId = ev.getPointerId(0);
        Log.i(TAG, "liming ontouchdown mode:" + MyGetTouchMode() + ",scrollY:" +getScrollY());
        if (MyGetTouchMode() == TOUCH_MODE_OVERFLING) {
            mFlingRunnable.endFling();
            MySetTouchMode(TOUCH_MODE_OVERSCROLL);
            mMotionX = (int) ev.getX();
            mMotionY = (int) ev.getY();
            // mLastY equals the anchor here, so the first move is measured as an increment from
            // the down point.
            mLastY = mMotionY;
            mMotionCorrection =  0;
            mDirection = 0;
        } else {
            final int x = (int) ev.getX();
            final int y = (int) ev.getY();
            int motionPosition = pointToPosition(x, y);
            if (!MyGetDataChanged()) {
                // A down during a fling is a scroll at once; flywheelTouch checks after 40 ms
                // whether the finger keeps pushing the same way.
                if ((MyGetTouchMode() == TOUCH_MODE_FLING)) {
                    // Stopped a fling. It is a scroll.
                    MycreateScrollingCache();
                    MySetTouchMode(TOUCH_MODE_SCROLL);
                    mMotionCorrection =  0;
                    motionPosition = MyfindMotionRow(y);
                    mFlingRunnable.flywheelTouch();
                } else if ((motionPosition >= 0) && getAdapter().isEnabled(motionPosition)) {
                    MySetTouchMode(TOUCH_MODE_DOWN);

                    // Time to wait for a tap
                    if (mPendingCheckForTap == null) {
                        mPendingCheckForTap = new CheckForTap();
                    }
                    postDelayed(mPendingCheckForTap, ViewConfiguration.getTapTimeout());
                }
            }
            if (motionPosition >= 0) {
                // Remember where the motion event started
                final View v = getChildAt(motionPosition - getFirstVisiblePosition());
                mMotionViewOriginalTop = v.getTop();
            }
            mMotionX = x;
            mMotionY = y;
            mMotionPosition = motionPosition;
            mLastY = Integer.MIN_VALUE;
        }

        // When the View-level button action consumes the down, the pending tap check is removed so
        // no pressed state or long press follows.
        if (MyGetTouchMode() == TOUCH_MODE_DOWN && mMotionPosition != INVALID_POSITION
                && MyperformButtonActionOnTouchDown(ev)) {
            removeCallbacks(mPendingCheckForTap);
        }
    }
    
    private void onTouchMove(MotionEvent ev) {
        try {
            // If the active pointer is gone from this event, the first pointer takes over.
            int pointerIndex = ev.findPointerIndex(mActivePointerId);
            if (pointerIndex == -1) {
                pointerIndex = 0;
                mActivePointerId = ev.getPointerId(pointerIndex);
            }
            

            // A data change is laid out before scrolling because the scroll may query the adapter
            // for new rows.
            if (MyGetDataChanged()) {
                // Re-sync everything if data has been changed
                // since the scroll operation can query the adapter.
                layoutChildren();
            }

            final int y = (int) ev.getY(pointerIndex);
            Log.i(TAG, "liming ontouchmove mode:" + MyGetTouchMode() + ",scrollY:" +getScrollY());
            switch (MyGetTouchMode()) {
            case TOUCH_MODE_OVERSCROLL:
                scrollIfNeeded(y);
                break;

            case TOUCH_MODE_OVERFLING:
                // Do nothing - let it play out.
                break;

            // Until a scroll starts, a finger that leaves the view plus the slop cancels the
            // press: in TOUCH_MODE_DOWN the tap check is pending, later the long press, and the
            // mode becomes TOUCH_MODE_DONE_WAITING.
            case TOUCH_MODE_DOWN:
            case TOUCH_MODE_TAP:
            case TOUCH_MODE_DONE_WAITING:
                if (!startScrollIfNeeded(y)) {
                    final float x = ev.getX(pointerIndex);
                    if (!pointInView(x, y, mTouchSlop)) {
                        setPressed(false);
                        final View motionView = getChildAt(mMotionPosition - getFirstVisiblePosition());
                        if (motionView != null) {
                            motionView.setPressed(false);
                        }
                        removeCallbacks(MyGetTouchMode() == TOUCH_MODE_DOWN ? mPendingCheckForTap : mPendingCheckForLongPress);
                        MySetTouchMode(TOUCH_MODE_DONE_WAITING);
                        MyupdateSelectorState();
                    }
                }
                break;
            case TOUCH_MODE_SCROLL:
                scrollIfNeeded(y);
                break;
            }
        } catch (Exception e) {
            Log.e(TAG, "onTouchMove error is ", e);
        } catch (Throwable e) {
            Log.e(TAG, "onTouchMove Throwable is ", e);
        }
    }
    
    /**
     * Ends a gesture according to the touch mode: overscroll springs back or flings back into the
     * content, a tap becomes a delayed or immediate click, and a scroll becomes a fling, a
     * springback or rest. The shared tail then clears pressed state, releases the glows, recycles
     * the tracker and clears the active pointer.
     */
    private void onTouchUp(MotionEvent ev) {
        switch (MyGetTouchMode()) {
        case TOUCH_MODE_OVERSCROLL: {
            if (mFlingRunnable == null) {
                mFlingRunnable = new FlingRunnable();
            }
            VelocityTracker velocityTracker = this.mVelocityTracker;
            // Velocity in pixels per second, capped at mMaximumVelocity; the sign follows the
            // finger, positive for a downward move.
            velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
            final int initialVelocity = (int) velocityTracker.getYVelocity(mActivePointerId);
            Log.i(TAG, "atEnd in up when overscroll:" + initialVelocity + ",scrolly:" + getScrollY());
            MyreportScrollStateChange(OnScrollListener.SCROLL_STATE_FLING);
            // A fast finger still moving away from rest (up while the bottom is pulled, or down
            // while the top is) springs straight back; a fast finger heading toward rest flings
            // back into the content, and a slow release springs back.
            if (Math.abs(initialVelocity) > mMinimumVelocity) {
                if ((initialVelocity < 0  && getScrollY() > 0) || 
                        (initialVelocity > 0 && getScrollY() < 0)) {
                    Log.i(TAG, "atEnd \u677e\u5f00\u624b\u6307\u65f6\ufffd?\u5ea6\u662f\u7528\u4e8e\u52a0\u5927overscroll\uff0c\u6b64\u65f6\ufffd?\u7387\u53ef\u4ee5\u5ffd\u7565\uff0c\u76f4\u63a5springback");
                    mFlingRunnable.startSpringbackAtOverFling();
                } else {
                    Log.i(TAG, "atEnd \u677e\u5f00\u624b\u6307\u65f6\ufffd?\u5ea6\u662f\u7528\u4e8e\u51cf\u5c0foverscroll");
                    mFlingRunnable.startAtOverScrollToFling(initialVelocity);
                }
            } else {
                mFlingRunnable.startSpringbackAtOverFling();
            }
            break;
        }
        // A tap ends in a click only when x lies strictly inside the list's horizontal padding and
        // the row holds no focusable views.
        case TOUCH_MODE_DOWN:
        case TOUCH_MODE_TAP:
        case TOUCH_MODE_DONE_WAITING:
            final int motionPosition = mMotionPosition;
            final View child = getChildAt(motionPosition - getFirstVisiblePosition());
            
            if (child != null) {
                if (MyGetTouchMode() != TOUCH_MODE_DOWN) {
                    child.setPressed(false);
                }
                
                final float x = ev.getX();
                final boolean inList = x > MyListPaddingLeft() && x < getWidth() - MyListPaddingRight();
                if (inList && !child.hasFocusable()) {
                    if (mPerformClick == null) {
                        mPerformClick = new PerformClick();
                    }
                    
                    final PerformClick performClick = mPerformClick;
                    performClick.mClickMotionPosition = motionPosition;
                    performClick.rememberWindowAttachCount();
                
                    MysetResurrectToPosition(motionPosition);
                    
                    // In TOUCH_MODE_DOWN or TOUCH_MODE_TAP the pressed state is shown now and the
                    // click runs after the pressed-state duration; this path returns early and
                    // skips the shared tail below, so the pressed state lasts until
                    // mTouchModeReset runs.
                    if (MyGetTouchMode() == TOUCH_MODE_DOWN || MyGetTouchMode() == TOUCH_MODE_TAP) {
                        removeCallbacks( MyGetTouchMode() == TOUCH_MODE_DOWN ? mPendingCheckForTap : mPendingCheckForLongPress);
                        MysetLayoutMode(LAYOUT_NORMAL);
                        if (!MyGetDataChanged() && getAdapter().isEnabled(motionPosition)) {
                            MySetTouchMode(TOUCH_MODE_TAP);
                            MysetSelectedPositionInt(mMotionPosition);
                            layoutChildren();
                            child.setPressed(true);
                            MypositionSelector(mMotionPosition, child);
                            setPressed(true);
                            
                            if (getSelector() != null) {
                                Drawable d = getSelector().getCurrent();
                                if (d != null && d instanceof TransitionDrawable) {
                                    ((TransitionDrawable)d).resetTransition();
                                }
                            }
                            
                            if (mTouchModeReset != null) {
                                removeCallbacks(mTouchModeReset);
                            }
                            
                            // The runnable captures this row and the shared PerformClick; it
                            // clears the pressed state and clicks only if the data has not changed
                            // meanwhile.
                            mTouchModeReset = new Runnable() {
                                @Override
                                public void run() {
                                    mTouchModeReset = null;
                                    MySetTouchMode(TOUCH_MODE_REST);
                                    child.setPressed(false);
                                    setPressed(false);
                                    if (!MyGetDataChanged()  && isAttachedToWindowCustom()) {
                                        performClick.run();
                                    }
                                }
                            };
                            postDelayed(mTouchModeReset, ViewConfiguration.getPressedStateDuration());
                        } else {
                            MySetTouchMode(TOUCH_MODE_REST);
                            MyupdateSelectorState();
                        }
                        return;
                    } else if (!MyGetDataChanged() && getAdapter().isEnabled(motionPosition)) {
                        performClick.run();
                    }
                }
            }
            MySetTouchMode(TOUCH_MODE_REST);
            MyupdateSelectorState();
            break;
        // Without children the list simply goes idle; otherwise a fast release flings, and a slow
        // one springs back if scrollY is nonzero.
        case TOUCH_MODE_SCROLL:
            final int childCount = getChildCount();
            
            if (childCount > 0) {
                final int firstChildTop = getChildAt(0).getTop();
                final int lastChildBottom = getChildAt(childCount - 1).getBottom();
                final int contentTop = MyListPaddingTop();
                final int contentBottom = getHeight() - MyListPaddingBottom();
                
                
                final boolean visibleP = getFirstVisiblePosition() == 0;
                final boolean contenttop =  firstChildTop == contentTop;
                final boolean atEnd = visibleP && firstChildTop >= contentTop
                        && (getFirstVisiblePosition() + childCount) < getCount() && lastChildBottom <= getHeight() - contentBottom;
                if (atEnd) {
                    MySetTouchMode(TOUCH_MODE_REST);
                    MyreportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
                } else {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    // The velocity is computed over units of 1200 ms, that is pixels per 1.2 s,
                    // before it is compared with the minimum fling velocity.
                    velocityTracker.computeCurrentVelocity(1200, mMaximumVelocity);
                    final int initialVelocity = (int) (velocityTracker.getYVelocity(mActivePointerId) * mVelocityScale);
                    Log.i(TAG, "atEnd startAtFlingToOverFling start0 v:" + initialVelocity + ",max:" + mMaximumVelocity + ",min:" + mMinimumVelocity);
                    if (Math.abs(initialVelocity) <= mMinimumVelocity) {
                        Log.i(TAG, "atEnd startAtFlingToOverFling start1 v:" + initialVelocity + ",getScrollY:" + getScrollY());
                         if (getScrollY() != 0) {
                             if (mFlingRunnable == null) {
                                 mFlingRunnable = new FlingRunnable();
                             }
                             MySetTouchMode(TOUCH_MODE_OVERFLING);
                             MyreportScrollStateChange(OnScrollListener.SCROLL_STATE_FLING);
                             mFlingRunnable.startSpringbackAtOverFling();
                         } else {
                             MySetTouchMode(TOUCH_MODE_REST);
                             MyreportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
                             if (mFlingRunnable != null) {
                                 mFlingRunnable.endFling();
                             }
                         }
                         
                    } else {
                        if (mFlingRunnable == null) {
                            mFlingRunnable = new FlingRunnable();
                        }
                        
                        MyreportScrollStateChange(OnScrollListener.SCROLL_STATE_FLING);
                        Log.i("testlist", "visibleP:" + (getFirstVisiblePosition()) + 
                                "  contenttop:" + contenttop + "  initialVelocity:" + initialVelocity);
                        // A fast downward release while the first row sits flush with the top
                        // padding has nowhere to fling, so the elastic offset springs back; the
                        // mode is set to TOUCH_MODE_OVERFLING first because
                        // startSpringbackAtOverFling only starts in that mode or in overscroll.
                        if (visibleP && contenttop && (initialVelocity > 0)) {
                            Log.i("testlist", "\u5728\u9876\u90e8\u677e\ufffd?" + atEnd + "----------" + logCounter++);
                            MySetTouchMode(TOUCH_MODE_OVERFLING);
                            Log.i(TAG, "fling to startAtScrollToOverFling");
                            mFlingRunnable.startSpringbackAtOverFling();
                        } else if ((getFirstVisiblePosition() + childCount ) == (getCount())
                                && (lastChildBottom == contentBottom) && (initialVelocity < 0)) {
                            Log.i("testlist", "\u5728\u4e2d\u90e8\u677e\ufffd?:" + atEnd + "----------" + logCounter++);
                            MySetTouchMode(TOUCH_MODE_OVERFLING);
                            Log.i(TAG, "fling to startAtScrollToOverFling");
                            mFlingRunnable.startSpringbackAtOverFling();
                        } else {
                            Log.i("testlist", "\u5728\u5e95\u7aef\u677e\ufffd?:" + atEnd + "----------" + logCounter++);
                            MySetTouchMode(TOUCH_MODE_FLING);
                            Log.i(TAG, "fling to fling");
                            // The velocity is negated because a finger moving down scrolls the
                            // list toward its first rows.
                            mFlingRunnable.start(-initialVelocity);
                        }
                        
                        
                    }
                }
            } else {
                MySetTouchMode(TOUCH_MODE_REST);
                MyreportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
            }
            break;
        }
        
        // Runs for every release except the tap path that returned early above.
        setPressed(false);
        
        if (getEdgeGlowTop() != null) {
            getEdgeGlowTop().onRelease();
            getEdgeGlowBottom().onRelease();
        }
        invalidate();
        removeCallbacks(mPendingCheckForLongPress);
        recycleVelocityTracker();
        
        mActivePointerId = INVALID_POINTER;
    }
    
    /**
     * Only appended to log messages in onTouchUp.
     */
    int logCounter = 0;
    
    /**
     * A cancel during an overscroll drag still springs back, a running overfling is left to
     * finish, and every other mode returns to rest with the press, scrolling cache, long press and
     * tracker cleared.
     */
    private void onTouchCancel() {
        switch (MyGetTouchMode()) {
        case TOUCH_MODE_OVERSCROLL: {
            if (mFlingRunnable == null) {
                mFlingRunnable = new FlingRunnable();
            }
            mFlingRunnable.startSpringbackAtOverFling();
            break;
        }
        case TOUCH_MODE_OVERFLING:
            break;
        default:
            MySetTouchMode(TOUCH_MODE_REST);
            setPressed(false);
            View motionView = this.getChildAt(mMotionPosition - getFirstVisiblePosition());
            if (motionView != null) {
                motionView.setPressed(false);
            }
            MyclearScrollingCache();
            removeCallbacks(mPendingCheckForLongPress);
            recycleVelocityTracker();
            break;
        }
        mActivePointerId = INVALID_POINTER;
    }
    
    /**
     * Maps how far the content is pulled, as a fraction of the content height, to the share of
     * finger movement that still moves it, so pulling gets stiffer as the offset grows. The two
     * tables differ only below 0.40: 0.68 and 0.5 when every item is on screen, 0.48 and 0.42
     * otherwise. A factor of 0.62 gives 0.106 in both, and 1.05 or more gives 0, so further
     * pulling adds nothing.
     */
    private float getCommonFriction(float factor) {
        float friction = 0.5f;
        if (getChildCount() == getCount()) {
            if (factor < 0.36f) {
                friction = 0.68f;
            } else if (factor < 0.40f) {
                friction = 0.5f;
            } else if (factor < 0.45f) {
                friction = 0.35f;
            } else if (factor < 0.50f) {
                friction = 0.30f;
            } else if (factor < 0.55f) {
                friction = 0.234f;
            } else if (factor < 0.60f) {
                friction = 0.185f;
            } else if (factor < 0.65f) {
                friction = 0.106f;
            } else if (factor < 0.70f) {
                friction = 0.085f;
            } else if (factor < 0.75f) {
                friction = 0.072f;
            } else if (factor < 0.80f) {
                friction = 0.056f;
            } else if (factor < 0.90f) {
                friction = 0.040f;
            } else if (factor < 1.0f) {
                friction = 0.025f;
            } else if (factor < 1.05f) {
                friction = 0.007f;
            } else {
                friction = 0f;
            }
        } else {
            if (factor < 0.36f) {
                friction = 0.48f;
            } else if (factor < 0.40f) {
                friction = 0.42f;
            } else if (factor < 0.45f) {
                friction = 0.35f;
            } else if (factor < 0.50f) {
                friction = 0.30f;
            } else if (factor < 0.55f) {
                friction = 0.234f;
            } else if (factor < 0.60f) {
                friction = 0.185f;
            } else if (factor < 0.65f) {
                friction = 0.106f;
            } else if (factor < 0.70f) {
                friction = 0.085f;
            } else if (factor < 0.75f) {
                friction = 0.072f;
            } else if (factor < 0.80f) {
                friction = 0.056f;
            } else if (factor < 0.90f) {
                friction = 0.040f;
            } else if (factor < 1.0f) {
                friction = 0.025f;
            } else if (factor < 1.05f) {
                friction = 0.007f;
            } else {
                friction = 0f;
            }
        }
        return friction;
    }
    
    /**
     * Used as the divisor for the friction factor and as the scale of MySetScrollY's limit; a
     * content height of 0 makes the factor NaN or infinite, and those fall through the table to a
     * friction of 0.
     */
    private int getContentHeight() {
        return (int) (getHeight() - MyListPaddingBottom() - MyListPaddingTop());
    }
    /**
     * Friction is 1.0 only while dragging in overscroll with scrollY at 0; otherwise it comes from
     * the table. With a content height of 1000 and scrollY -200 the factor is 0.2, so the friction
     * is 0.48 when rows lie off screen.
     */
    private float getElasticFriction() {
        float friction = 1.0f;
        int scrollY = Math.abs((int) getScrollY());
        if (MyGetTouchMode() == TOUCH_MODE_OVERSCROLL && 
                scrollY == 0){
        } else {
            Log.i(TAG, "atEnd getElasticFriction scrollY:" + scrollY + ",h:" + getContentHeight());
            float factor = (scrollY * 1.0f) / (getContentHeight());
            friction = getCommonFriction(factor);
        }
        return friction;
    }
    
    /**
     * Rounds the damped move, keeping the sign of the input: 25 px at friction 0.234 is 5.85,
     * which rounds to 6.
     */
    private int getElasticScrollY(int incrementalDeltaY) {
        float friction = getElasticFriction();
        Log.i(TAG, "atEnd friction:" + friction + ",value:" + incrementalDeltaY);
        int ret = Math.round(incrementalDeltaY * friction);
        return ret;
    }
    
    /**
     * Maps the springback distance to a duration in milliseconds: under 400 px it takes 420 ms,
     * over 600 px 700 ms, and in between the distance itself, so 500 px takes 500 ms.
     */
    private int getScrollDuration(int mDistance) {
        int abs = Math.abs(mDistance);
        int ret = abs;
        Log.i(TAG, "atEnd getScrollDuration mDistance:" + mDistance);
        if (ret < 400) {
            ret = 420;
        } else if (ret > 600) {
            ret = 700;
        }
        return ret;
    }
    
    /**
     * Offsets the children by incrementalDeltaY and recycles the views that leave the list.
     * @return true if the list could not scroll any further in that direction
     */
    boolean trackMotionScroll(int deltaY, int incrementalDeltaY) {  
        // An empty list reports an edge, so callers treat any move as running into the limit.
        final int childCount = getChildCount();
        
        if (childCount == 0) {
            return true;
        }

        Log.i(TAG, "trackMotionScroll deltaY:" + deltaY + ",incrementalDeltaY:" + incrementalDeltaY);
        final int firstTop = getChildAt(0).getTop();
        final int lastBottom = getChildAt(childCount - 1).getBottom();
        
        final Rect listPadding = MyListPaddingRECT();
        final int effectivePaddingTop;
        final int effectivePaddingBottom;
        // 0x22: ViewGroup's clip-to-padding and padding-not-null flags
        if ((MyGetViewGroupFlag() & 0x22) == 0x22 && listPadding != null) {
            effectivePaddingTop = listPadding.top;
            effectivePaddingBottom = listPadding.bottom;
        } else {
            effectivePaddingTop = 0;
            effectivePaddingBottom = 0;
        }
        // listpadding用于处理带padding的情况
        final int spaceAbove = effectivePaddingTop - firstTop;
        final int end = getHeight() - effectivePaddingBottom;
        final int spaceBelow = lastBottom - end;

        // Both deltas are clamped to one content height minus one: with a content height of 1000,
        // a move of -1500 becomes -999.
        final int height = getHeight() - MyListPaddingBottom() - MyListPaddingTop();
        if (deltaY < 0) {
            deltaY = Math.max(-(height - 1), deltaY);
        } else {
            deltaY = Math.min(height - 1, deltaY);
        }
        
        if (incrementalDeltaY < 0) {
            incrementalDeltaY = Math.max(-(height - 1), incrementalDeltaY);
        } else {
            incrementalDeltaY = Math.min(height - 1, incrementalDeltaY);
        }
        
        final int firstPosition = getFirstVisiblePosition();
        
        // Keep guessed range up to date
        if (firstPosition == 0) {
            MySetFirstPositionDistanceGuess(firstTop - MyListPaddingTop());
        } else {
            MySetFirstPositionDistanceGuess(MyGetFirstPositionDistanceGuess() + incrementalDeltaY);
        }
        
        if (firstPosition + childCount == getCount()) {
            MySetLastPositionDistanceGuess(lastBottom + MyListPaddingBottom());
        } else {
            MySetLastPositionDistanceGuess(MyGetLastPositionDistanceGuess() + incrementalDeltaY);
        }
        
        // At the top with the first row at or below the padding and a downward move, or at the
        // bottom with the last row at or above it and an upward move, nothing moves; the result is
        // true unless the increment is 0.
        final boolean cannotScrollDown = (firstPosition == 0 &&
                firstTop >= listPadding.top && incrementalDeltaY >= 0);
        final boolean cannotScrollUp = (firstPosition + childCount == getCount() &&
                lastBottom <= getHeight() - listPadding.bottom && incrementalDeltaY <= 0);

        if (cannotScrollDown || cannotScrollUp) {
            return incrementalDeltaY != 0;
        }
        
        // down means the rows move up and children leave at the top.
        final boolean down = incrementalDeltaY < 0;

        final boolean inTouchMode = isInTouchMode();
        if (inTouchMode) {
            MyhideSelector();
        }

        final int headerViewsCount = getHeaderViewsCount();
        final int footerViewsStart = getCount() - getFooterViewsCount();

        int start = 0;
        int count = 0;

        // Counts the children whose bottom lies above the new top edge: with an increment of -120
        // and no padding, every child whose bottom is under 120 leaves the screen. Rows outside
        // the header and footer ranges go to the recycler, while headers and footers are only
        // detached.
        if (down) {
            int top = -incrementalDeltaY;
            if ((MyGetViewGroupFlag() & 0x22) == 0x22) {
                top += listPadding.top;
            }
            for (int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);
                if (child.getBottom() >= top) {
                    break;
                } else {
                    count++;
                    int position = firstPosition + i;
                    if (position >= headerViewsCount && position < footerViewsStart) {
                        // The view will be rebound to new data, clear any
                        // system-managed transient state.
                        if (MyisAccessibilityFocused(child)) {
                            MyclearAccessibilityFocus(child);
                        }
                        
                        MyaddScrapView(MyGetRecycler(),child, position);
                    }
                }
            }
        } else {
            int bottom = getHeight() - incrementalDeltaY;
            if ((MyGetViewGroupFlag() & 0x22) == 0x22) {
                bottom -= listPadding.bottom;
            }
            for (int i = childCount - 1; i >= 0; i--) {
                final View child = getChildAt(i);
                if (child.getTop() <= bottom) {
                    break;
                } else {
                    start = i;
                    count++;
                    int position = firstPosition + i;
                    if (position >= headerViewsCount && position < footerViewsStart) {
                        // The view will be rebound to new data, clear any
                        // system-managed transient state.
                        if (MyisAccessibilityFocused(child)) {
                            MyclearAccessibilityFocus(child);
                        }
                        MyaddScrapView(MyGetRecycler(),child, position);
                    }
                }
            }
        }

        final int absIncrementalDeltaY = Math.abs(incrementalDeltaY);
        
        @SuppressWarnings("unused")
        final int motionViewNewTop = mMotionViewOriginalTop + deltaY;
        
        // Layout requests are blocked while children are detached and shifted, and unblocked near
        // the end.
        MySetBlockLayoutRequests(true);
        
        if (count > 0) {
            // Detaching keeps the views available for the recycler; removeSkippedScrap then drops
            // the scrap views the recycler set aside.
            detachViewsFromParent(start, count);
            MyremoveSkippedScrap(MyGetRecycler());
        }
       
        // awakenScrollBars invalidates when it shows the bars; otherwise the list invalidates
        // itself.
        if (!awakenScrollBars()) {
            invalidate();
        }

        // 实质性的直接调用ViewGroup的子View重新布置
        MyoffsetChildrenTopAndBottom(incrementalDeltaY);
       
        // Children removed at the top advance the first position by their count, so positions stay
        // aligned with the children that remain.
        if (down) {
            MySetFirstPosition(getFirstVisiblePosition() + count);
        }
        
        if (spaceAbove < absIncrementalDeltaY || spaceBelow < absIncrementalDeltaY) {
            MyfillGap(down);
        }
        
        // Outside touch mode the selector follows the selected row; in touch mode it stays on the
        // selector's row if that row is still attached, and otherwise its rect is cleared.
        if (!inTouchMode && MyGetSelectedPosition() != INVALID_POSITION) {
            final int childIndex = MyGetSelectedPosition() - getFirstVisiblePosition();
            if (childIndex >= 0 && childIndex < getChildCount()) {
                MypositionSelector(MyGetSelectedPosition(), getChildAt(childIndex));
            }
        } else if (MyGetSelectorPosition() != INVALID_POSITION) {
            final int childIndex = MyGetSelectorPosition() - getFirstVisiblePosition();
            if (childIndex >= 0 && childIndex < getChildCount()) {
                MypositionSelector(INVALID_POSITION, getChildAt(childIndex));
            }
        } else {
            MyGetSelectorRect().setEmpty();
        }

        MySetBlockLayoutRequests(false);
        // After layout requests are unblocked, the framework's scroll listener dispatch runs, and
        // false reports that the list moved freely.
        MyinvokeOnItemScrollListener();
        return false;
    }
    
    /**
     * Sets the list's look and behaviour: focus, a cache color hint of 0, a 1 px divider from the
     * app's drawable, and long clicks enabled.
     */
    protected void initList(){
        requestFocus();
        setCacheColorHint(0);
        setDivider(getResources().getDrawable(R.drawable.coolcloud_netdisk_list_line));
        setDividerHeight(1);
        setLongClickable(true);

        // The View.OnKeyListener argument selects View.setOnKeyListener rather than this class's
        // overload. The wrapper forwards to onKeyListener but returns false in every case, so the
        // framework's own key handling still runs.
        setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean b = false;
                if (onKeyListener != null) {
                    onKeyListener.onKey(v, keyCode, event);
                }
                return b;
            }
        });
    }
    
    /**
     * The adapter must be a non-null BaseListViewAdapter: the cast rejects other types and getData
     * is called on the result. The data list is captured before the framework sees the adapter.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        mListAdapter = (BaseListViewAdapter) adapter;
        data = mListAdapter.getData();
        super.setAdapter(adapter);
    }
    
    private BaseListViewAdapter mListAdapter;
    
    public void setOnDeleteItemListener(OnDeleteItemListener listener) {
        onDeleteItemListener = listener;
    }
    
    public void setMultiChoiceModeListener(MultiChoiceModeListener listener){
    	multiChoiceModeListener = listener;
    }
    
    /**
     * An overload using this class's own listener type, separate from AdapterView's; it only
     * stores the listener, and enabling long clicks lets CheckForTap schedule the long-press
     * check.
     */
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        if (!this.isLongClickable()) {
            setLongClickable(true);
        }
        onItemLongClickListener = listener;
    }
    
    /**
     * An overload of View.setOnKeyListener taking this class's interface; the listener is stored
     * for the wrapper that initList installs.
     */
    public void setOnKeyListener(OnKeyListener listener) {
        onKeyListener = listener;
    }
    
    public void setOnExitMultiChoiceModeListener(
            OnExitMultiChoiceModeListener listener) {
        onExitMultiChoiceModeListener = listener;
    }
    
    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    @Override
    public int getChoiceMode() {
        return choiceMode;
    }

    /**
     * Stores the mode in this class's field only; the framework's own choice mode is not changed.
     */
    @Override
    public void setChoiceMode(int choiceMode) {
        this.choiceMode = choiceMode;
        if (mListAdapter != null) {
        }
    }
    
    public boolean isItemLongClick() {
        return isItemLongClick;
    }
    
    public void setItemLongClick(boolean isItemLongClick) {
        this.isItemLongClick = isItemLongClick;
    }
    
    public void setCanExitEditMode(boolean isCanExitEditMode) {
        this.isCanExitEditMode = isCanExitEditMode;
    }

    public void notifyDataSetChanged() {
        if (mListAdapter != null) {
           mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the entry from the list captured in setAdapter, then refreshes; a position outside
     * the list throws from List.remove.
     */
    public void removeItem(int position) {
        if (mListAdapter != null) {
            data.remove(position);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Scroll listener interface.
     * 
     */
    public interface OnScrollListener {

        /**
         * The three states have the same values as AbsListView's, which lets
         * MyreportScrollStateChange pass them straight to the framework.
         */
        public final static int SCROLL_STATE_IDLE = 0;

        public final static int SCROLL_STATE_TOUCH_SCROLL = 1;

        public final static int SCROLL_STATE_FLING = 2;

        public void onScrollStateChanged(AbsListView view, int scrollState);

        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount);
    }
    
    public interface OnItemLongClickListener {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id);
    }
    
    public interface OnKeyListener {
        public boolean onKey(View v, int keyCode, KeyEvent event);
    }
    
    public interface OnDeleteItemListener {
        public void onDelete(AdapterView<?> parent, View view, int position, long id);
    }
    
    public interface MultiChoiceModeListener{
    	/**
         * Called when an item is checked or unchecked during selection mode.
         *
         * @param position The position of the item which has been checked
         *                 or unchecked.
         * @param id The id of the item which has been checked or unchecked
         * @param checked <code>true</code> if the item is now checked, <code>false</code>
         *                if the item is now unchecked.
         */
        public void onItemCheckedStateChanged(AdapterView<?> parent, View view, int position, long id,
                boolean checked);
    }
    
    public interface OnExitMultiChoiceModeListener {

        /**
         * Notifies that the multi choice mode has been exited.
         */
        public boolean onExit();
    }

    /**
     * Runs after the long-press timeout that CheckForTap schedules. When the window is unchanged
     * and the data in sync, it invokes the framework's performLongPress; a handled press returns
     * the list to rest and clears the pressed state, an unhandled one leaves
     * TOUCH_MODE_DONE_WAITING, so the release still performs the click.
     */
    private class CheckForLongPress extends WindowRunnnable implements Runnable {
        public void run() {
            final int motionPosition = mMotionPosition;
            final View child = getChildAt(motionPosition - getFirstVisiblePosition());
            if (child != null) {
                final int longPressPosition = mMotionPosition;
                final long longPressId = getAdapter().getItemId(mMotionPosition);
                
                boolean handled = false;
                if (sameWindow() && !MyGetDataChanged()) {
                    handled = MyperformLongPress(child, longPressPosition, longPressId);
                }
                if (handled) {
                    MySetTouchMode(TOUCH_MODE_REST);
                    setPressed(false);
                    child.setPressed(false);
                } else {
                    MySetTouchMode(TOUCH_MODE_DONE_WAITING);
                }
            }
        }
    }
    
    /**
     * Clicks the remembered row only if the data is unchanged, the position is within the adapter,
     * the window is the same, and the row is still attached.
     */
    private class PerformClick extends WindowRunnnable implements Runnable {
        int mClickMotionPosition;

        public void run() {
            // The data has changed since we posted this action in the event queue,
            // bail out before bad things happen
            if (MyGetDataChanged()) return;

            final ListAdapter adapter = getAdapter();
            final int motionPosition = mClickMotionPosition;
            if (adapter != null && getCount() > 0 && motionPosition != INVALID_POSITION &&
                    motionPosition < adapter.getCount() && sameWindow()) {
                final View view = getChildAt(motionPosition - getFirstVisiblePosition());
                // If there is no view, something bad happened (the view scrolled off the
                // screen, etc.) and we should cancel the click
                if (view != null) {
                    performItemClick(view, motionPosition, adapter.getItemId(motionPosition));
                }
            }
        }
    }
    
    /**
     * Records the window attach count when posted; sameWindow is false once the view has been
     * detached and attached again, so a runnable posted before that does nothing.
     */
    private class WindowRunnnable {
        private int mOriginalAttachCount;

        public void rememberWindowAttachCount() {
            mOriginalAttachCount = getWindowAttachCount();
        }

        public boolean sameWindow() {
            return getWindowAttachCount() == mOriginalAttachCount;
        }
    }
    
    /**
     * Fires after the tap timeout. If the touch is still TOUCH_MODE_DOWN and the row has no
     * focusable views, it becomes a tap: the row is pressed and selected, a TransitionDrawable
     * selector animates over the long-press timeout, and a long-click check is posted. A changed
     * data set, or a list that is not long-clickable, moves the mode to TOUCH_MODE_DONE_WAITING
     * instead.
     */
    final class CheckForTap implements Runnable {
        public void run() {
            if (MyGetTouchMode() == TOUCH_MODE_DOWN) {
                MySetTouchMode(TOUCH_MODE_TAP);
                final View child = getChildAt(mMotionPosition - getFirstVisiblePosition());
                if (child != null && !child.hasFocusable()) {
                    
                    MysetLayoutMode(LAYOUT_NORMAL);
                    
                    if (!MyGetDataChanged()) {
                        child.setPressed(true);
                        setPressed(true);                       
                        layoutChildren();
                        
                        MypositionSelector(mMotionPosition, child);
                        refreshDrawableState();
                        
                        final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
                        final boolean longClickable = isLongClickable();

                        if (getSelector() != null) {
                            Drawable d = getSelector().getCurrent();
                            if (d != null && d instanceof TransitionDrawable) {
                                if (longClickable) {
                                    ((TransitionDrawable) d).startTransition(longPressTimeout);
                                } else {
                                    ((TransitionDrawable) d).resetTransition();
                                }
                            }
                        }
                        
                        if (longClickable) {
                            if (mPendingCheckForLongPress == null) {
                                mPendingCheckForLongPress = new CheckForLongPress();
                            }
                            mPendingCheckForLongPress.rememberWindowAttachCount();
                            postDelayed(mPendingCheckForLongPress, longPressTimeout);
                        } else {
                           MySetTouchMode(TOUCH_MODE_DONE_WAITING);
                        }
                    } else {
                        MySetTouchMode(TOUCH_MODE_DONE_WAITING);
                    }
                }
            }
        }
    }
    
    /** 
     * A fling translate scrollY implement class
     */
    private class FlingRunnable implements Runnable {

        /**
         * Tracks the decay of a fling scroll
         */
        private final OverScroller mScroller;

        /**
         * 0 for a plain fling, 1 when a fling has run into overscroll,
         * 2 when springing back or flinging out of overscroll.
         */
        private int mFlingDirection = 0;

        /**
         * The acceleration applied to a fling.
         */
        private final float mFriction;

        /**
         * The delay, in milliseconds, before a 'flywheel' effect takes over.
         */
        private static final int FLYWHEEL_TIMEOUT = 40;

        /**
         * Scroller y of the previous frame; each frame's row movement is this minus the scroller's
         * new y.
         */
        private int mLastFlingY;

        /**
         * The friction is 97 percent of the system scroll friction, and later calls set it back
         * after overriding it temporarily.
         */
        private FlingRunnable() {
            mScroller = new OverScroller(getContext());
            mFriction = ViewConfiguration.getScrollFriction() * 0.97f;
            mScroller.setFriction(mFriction);
        }

        int getFlingDirection() {
            return mFlingDirection;
        }

        /**
         * Turns a fling that reached an edge into an elastic overshoot. The current velocity, or
         * 12000 when it is 0, is capped at mMaxFlingVelocity and signed toward the side scrollY is
         * already on. A fling with friction 1.0 only computes a landing point within 45 percent of
         * the height either way (plus or minus 450 for a 1000 px tall view); a decelerating 160 ms
         * scroll then moves there, after which run() springs back.
         */
        void startAtFlingToOverFling() {
            if (MyGetTouchMode() == TOUCH_MODE_FLING) {
                mScroller.abortAnimation();
                removeCallbacks(this);
                int maxY = (int) (0.45f * (float) getHeight());
                
                int mCurrentV = (int) mScroller.getCurrVelocity();
                if (Math.abs(mCurrentV) == 0 ) {
                    if (mCurrentV < 0) {
                        mCurrentV = -defaultVelocity;
                    } else {
                        mCurrentV = defaultVelocity;
                    }
                }
                Log.i(TAG, "atEnd startAtFlingToOverFling start v:" + mCurrentV);
                int v;
                if (mCurrentV < 0) {
                    v = Math.max(mCurrentV, -mMaxFlingVelocity);
                } else {
                    v = Math.min(mCurrentV, mMaxFlingVelocity);
                }
                if (getScrollY() < 0) {
                    v = 0 - Math.abs(v);
                } else {
                    v = Math.abs(v);
                }
                Log.i(TAG, "atEnd startAtFlingToOverFling startY:" + getScrollY() + 
                        ",v:" + v + ",maxY:" + maxY);
                // The fling is only used to read getFinalY; the normal friction is restored right
                // after, and startScroll below replaces that motion.
                MysetInterpolator(mScroller, null);
                mScroller.setFriction(1.0f);
                mScroller.fling(0, getScrollY(), 0, v, 0, 0, -Math.abs(maxY), Math.abs(maxY));
                mScroller.setFriction(mFriction);
                
                int delt = mScroller.getFinalY() - getScrollY();
                
                MysetInterpolator(mScroller, new DecelerateInterpolator(1f));
                mScroller.startScroll(0, getScrollY(), 0, delt, 160);
                Log.i(TAG, "atEnd startAtFlingToOverFling calulate v:" + v + ",getScrollY:" 
                        + getScrollY() + ",getFinalY:" + mScroller.getFinalY() + 
                        ",delt:" + (mScroller.getFinalY() - getScrollY() ) );
                Log.i(TAG, "atEnd startAtFlingToOverFling afterset finay:" + mScroller.getFinalY());
                mFlingDirection = 1;
                MySetTouchMode(TOUCH_MODE_OVERFLING);
                postOnAnimationEx(this);
                
            }
        }
        
        /**
         * 松手时带着速度离开overscroll：按该速度fling，若fling终点仍在同一侧则直接springback
         */
        void startAtOverScrollToFling(int initialVelocity) {
            // Only acts during an overscroll drag; the velocity comes from onTouchUp with the
            // finger moving toward rest.
            if (MyGetTouchMode() == TOUCH_MODE_OVERSCROLL ) {
                Log.i(TAG, "atEnd startAtOverScrollToFling first springback v:" + 
                        initialVelocity + ",getScrollY:" + getScrollY());
                mScroller.abortAnimation();
                removeCallbacks(this);
                int v;
                // The capped velocity is negated into scroll direction and flung without bounds.
                // If the landing point stays on the same side of zero as scrollY, the release
                // cannot bring the content back, so it springs back; with scrollY -100 and a
                // finger velocity of -3000, the landing point is positive, so the fling runs as
                // TOUCH_MODE_OVERFLING with direction 2, and run() switches to a row fling when it
                // crosses zero.
                if (initialVelocity < 0) {
                    v = Math.max(initialVelocity, -mMaxFlingVelocity);
                } else {
                    v = Math.min(initialVelocity, mMaxFlingVelocity);
                }
                MysetInterpolator(mScroller, null);
                mScroller.setFriction(mFriction);
                mScroller.fling(0, getScrollY(), 0, -v, 0, 0, Integer.MIN_VALUE, 
                        Integer.MAX_VALUE);
                Log.i(TAG, "atEnd startAtOverScrollToFling after calcutate finalY:" + 
                        mScroller.getFinalY() + ",before getScrollY:" + getScrollY());
                if (Math.signum(mScroller.getFinalY()) == Math.signum(getScrollY())) {
                    // 如果当前滚动位置靠近顶端，finaly应该小于0,如果是底端，finaly应该大于0
                    startSpringbackAtOverFling();
                } else {
                    mFlingDirection = 2;
                    MySetTouchMode(TOUCH_MODE_OVERFLING);
                    postOnAnimationEx(this);
                }
            }
        }
        
        /**
         * Animates scrollY back to 0 with an OvershootInterpolator of tension 2 and a duration
         * from getScrollDuration: scrollY -150 returns in 420 ms. It starts only in overfling or
         * overscroll, returning true then and false otherwise, which is why callers set
         * TOUCH_MODE_OVERFLING first.
         */
        boolean startSpringbackAtOverFling() {
            boolean ret = true;
            final int touchMode = MyGetTouchMode();
            if (touchMode == TOUCH_MODE_OVERFLING || touchMode == TOUCH_MODE_OVERSCROLL) {
                mScroller.abortAnimation();
                removeCallbacks(this);
                int oldScroll = getScrollY();
                Log.i(TAG, "atEnd startSpringbackAtOverFling kkkk oldScroll:" + oldScroll);
                mScroller.fling(0, oldScroll, 0, 0, 0, 0, 1, 1);
                MysetInterpolator(mScroller, new OvershootInterpolator(2));
                
                Log.i(TAG, "atEnd startSpringbackAtOverFling scrolly:" + getScrollY());
                mScroller.startScroll(0, oldScroll, 0, -oldScroll,
                       getScrollDuration(getScrollY()));
                Log.i(TAG, "atEnd startSpringbackAtOverFling afterset finay:" + mScroller.getFinalY());
                if (ret) {
                    mFlingDirection = 2;
                    MySetTouchMode(TOUCH_MODE_OVERFLING);
                    postOnAnimationEx(this);
                } else {
                    MySetTouchMode(TOUCH_MODE_REST);
                    MyreportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
                }
                return ret;
            }
            return false;
        }

        /**
         * Starts a row fling with the velocity capped at mMaximumVelocity. The scroller starts at
         * Integer.MAX_VALUE for a negative velocity and at 0 for a positive one, so it never meets
         * its bounds of 0 to MAX_VALUE; the touch mode is left for the caller to set.
         */
        void start(int initialVelocity) {
            Log.i(TAG, "atEnd start v:" + initialVelocity);
            int v;
            if (initialVelocity < 0) {
                v = Math.max(initialVelocity, -mMaximumVelocity);
            } else {
                v = Math.min(initialVelocity, mMaximumVelocity);
            }
            MysetInterpolator(mScroller, null);
            final int initialY = v < 0 ? Integer.MAX_VALUE : 0;
            mLastFlingY = initialY;
            mScroller.setFriction(mFriction);
            mScroller.fling(0, initialY, 0, v, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
            mFlingDirection = 0;
            postOnAnimationEx(this);
        }

        /**
         * Stops everything a fling may have running: posted frames, the flywheel check and the
         * scroller, then reports idle.
         */
        void endFling() {
            MySetTouchMode(TOUCH_MODE_REST);
            mFlingDirection = 0;
            removeCallbacks(this);
            removeCallbacks(mCheckFlywheel);
            MyreportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
            MyclearScrollingCache();
            mScroller.abortAnimation();
        }

        /**
         * Gives a touch that caught a fling 40 ms to show whether the finger keeps pushing the
         * same way.
         */
        void flywheelTouch() {
            postDelayed(mCheckFlywheel, FLYWHEEL_TIMEOUT);
        }

        /**
         * If the finger's velocity, negated into scroll direction, is at least the minimum and
         * matches the scroller's direction, the fling keeps running and the check repeats;
         * otherwise the fling ends and the touch becomes a plain scroll.
         */
        private final Runnable mCheckFlywheel = new Runnable() {
            public void run() {
                final int activeId = mActivePointerId;
                final VelocityTracker vt = mVelocityTracker;
                final OverScroller scroller = mScroller;
                if (vt == null || activeId == INVALID_POINTER) {
                    return;
                }

                vt.computeCurrentVelocity(1000, mMaximumVelocity);
                final float yvel = -vt.getYVelocity(activeId);

                if (Math.abs(yvel) >= mMinimumVelocity && MyisScrollingInDirection(scroller, 0, yvel)) {
                    // Keep the fling alive a little longer
                    postDelayed(this, FLYWHEEL_TIMEOUT);
                } else {
                    endFling();
                    MySetTouchMode(TOUCH_MODE_SCROLL);
                    MyreportScrollStateChange(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                }
            }
        };
        
        //各个状态下处理
        public void run() {
            // Advances one animation frame according to the touch mode; each branch posts the next
            // frame itself while motion continues.
            switch (MyGetTouchMode()) {
            // Any mode without its own case ends the fling.
            default: {
                endFling();
                return;
            }

            // In scroll mode frames continue only while a fling caught by the flywheel check is
            // unfinished; they are then handled like a fling.
            case TOUCH_MODE_SCROLL:
                if (mScroller.isFinished()) {
                    return;
                }
                // Fall through
            case TOUCH_MODE_FLING: {
                if (MyGetDataChanged()) {
                    layoutChildren();
                }

                // With no items or no attached children there is nothing to move, so the fling
                // ends.
                if (getCount() == 0 || getChildCount() == 0) {
                    endFling();
                    return;
                }

                final OverScroller scroller = mScroller;
                boolean more = scroller.computeScrollOffset();
                final int y = scroller.getCurrY();

                // Flip sign to convert finger direction to list items direction
                // (e.g. finger moving down means list is moving towards the top)
                int delta = mLastFlingY - y;

                // Pretend that each frame of a fling scroll is a touch scroll
                if (delta > 0) {
                    // List is moving towards the top. Use first view as mMotionPosition
                    mMotionPosition = getFirstVisiblePosition();
                    // The anchor row is the first child when the rows move up and the last child
                    // otherwise, as a touch scroll would use.
                    final View firstView = getChildAt(0);
                    mMotionViewOriginalTop = firstView.getTop();
                } else {
                    // List is moving towards the bottom. Use last view as mMotionPosition
                    int offsetToLast = getChildCount() - 1;
                    mMotionPosition = getFirstVisiblePosition() + offsetToLast;

                    final View lastView = getChildAt(offsetToLast);
                    mMotionViewOriginalTop = lastView.getTop();
                }
                // 每帧最多滚动约0.8屏
                final int contentH = (int)(0.8f * (float)(getHeight() - getPaddingBottom() - getPaddingTop() - 1));
                // Caps one frame's movement: for a 1000 px tall view without padding the cap is
                // 799.
                delta = Math.min(Math.max(delta, -contentH), contentH);
                
                View motionView = getChildAt(mMotionPosition - getFirstVisiblePosition());
                int oldTop = 0;
                if (motionView != null) {
                    oldTop = motionView.getTop();
                }

                // Check to see if we have bumped into the scroll limit
                final boolean atEdge = trackMotionScroll(delta, delta);
         
                final boolean atEnd = atEdge && (delta != 0);
                if (atEnd) { // 进入到overscroll状态				
                    // At an edge, if the scroller still had motion, part of the frame's delta goes
                    // into scrollY with friction, and startAtFlingToOverFling begins the overshoot
                    // while the mode is still TOUCH_MODE_FLING.
                    if (more) {
                        scroller.notifyVerticalEdgeReached(getScrollY(), 0, getHeight());
                        
                        int newScroll = -getElasticScrollY(delta);
                        if (newScroll != 0) {
                            MySetScrollY(getScrollY()+newScroll);
                        }
                        startAtFlingToOverFling();
                        Log.i(TAG, "atEnd fling to overfling");
                    }
                } else {
                    // Away from the edges the fling keeps posting frames until the scroller
                    // finishes, and then ends.
                    if (more) {
                        
                        if (atEdge) {
                            invalidate();
                        } 
                        
                        mLastFlingY = y;
                        postOnAnimationEx(this);
                        
                    } else {
                        endFling();
                    }
                }
                
                break;
                            
            }
            // 用于弹簧的springback和springback到overfling之间的动画
            case TOUCH_MODE_OVERFLING: 
            {
                final OverScroller scroller = mScroller;
                if (scroller.computeScrollOffset()) {
                    int scrollY = getScrollY();
                    int currY = scroller.getCurrY();
                    int deltaY = currY - scrollY;
                    Log.i(TAG, "atEnd  in run overfling scrollY:" + scrollY + 
                            ",currY:" + currY + ",deltaY:" + deltaY);
                    
                    // While scrollY is at or above 1.1 times the height, this frame only schedules
                    // the next one and leaves scrollY unchanged.
                    int maxScrollY = (int) (1.1f * getHeight());
                    if (getScrollY() >= maxScrollY) {
                        Log.i(TAG, "atEnd  in run overfling getScrollY is too large,we ingnore it:"
                                    + getScrollY());
                        postOnAnimationEx(this);
                        break;
                    }
                
                
                    // Crossing means scrollY and the scroller's new y lie on opposite sides of 0,
                    // that is, the spring passed the resting place.
                    final boolean crossDown = scrollY <= 0 && currY > 0;
                    final boolean crossUp = scrollY >= 0 && currY < 0;

                    Log.i(TAG, "atEnd in run overfling " + "crossDown:" + crossDown + ",crossUp:"
                                + crossUp);
                    
                    int newScroll = currY;
                    if (mFlingDirection == 2 && (crossDown || crossUp) ) {
                        // 回弹越过原点时若速度足够，直接转为一次新的fling
                        int v = crossUp ? -(int) scroller.getCurrVelocity() : (int) scroller.getCurrVelocity();
                        Log.i(TAG, "atEnd 减小overfling的过程中crossDown或crossUp为真, current v:" + v 
                                 + ",newScroll:" + newScroll);
                        if (Math.abs(v) > mMinimumVelocity ) {
                            scroller.abortAnimation();
                            MySetScrollY(0);
                            start(v);
                            MySetTouchMode(TOUCH_MODE_FLING);
                            invalidate();
                            break;
                        }
                    }
                    
                    Log.i(TAG, "atEnd newScroll:" + newScroll);
                    if (mFlingDirection == 1
                            && Math.abs(newScroll) <= 2) {
                    }
                    // Continue to scroll. Update once and start next animation frame.
                    MySetScrollY(newScroll);
                    invalidate();
                    postOnAnimationEx(this);
                    break;
                } else {
                    // 走到这里，说明弹性动画已经停止；如果尚未回到原位，则启动回弹
                    if (mFlingDirection == 1 || getScrollY() != 0) {
                        if (startSpringbackAtOverFling()) {
                            break;
                        }	
                    }

                    // 走到这里，说明弹性已经回到原有位置
                    endFling();
                    Log.i(TAG, "atEnd this overfling end");
                    invalidate();
                    break;
                }
            }
            }
        }
        
        
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
    
    /**
     * @return the list's top edge glow.
     */
    public EdgeEffect getEdgeGlowTop() {
        // Reads AbsListView's mEdgeGlowTop on every call; null when the field cannot be found or
        // read.
        EdgeEffect edgeglowtop = null;
        try {
            final Field fieldPassword = AbsListView.class.getDeclaredField("mEdgeGlowTop");
            fieldPassword.setAccessible(true);
            edgeglowtop = (EdgeEffect) fieldPassword.get(this);
        } catch (NoSuchFieldException e) {
            // field not present on this platform
        } catch (IllegalAccessException e) {
        e.printStackTrace();
            edgeglowtop = null;
        } catch (IllegalArgumentException e) {
        e.printStackTrace();
            edgeglowtop = null;
        }
        return edgeglowtop;
    }
    /**
     * @return the list's bottom edge glow.
     */
    public EdgeEffect getEdgeGlowBottom() {
        // Same lookup as getEdgeGlowTop for the bottom glow.
        EdgeEffect edgeglowbottom = null;
        try {
            final Field fieldPassword = AbsListView.class.getDeclaredField("mEdgeGlowBottom");
            fieldPassword.setAccessible(true);
            edgeglowbottom = (EdgeEffect) fieldPassword.get(this);
        } catch (NoSuchFieldException e) {
            // field not present on this platform
        } catch (IllegalAccessException e) {
        e.printStackTrace();
            edgeglowbottom = null;
        } catch (IllegalArgumentException e) {
        e.printStackTrace();
            edgeglowbottom = null;
        }
        return edgeglowbottom;
    }
    /**
     * @return Max glow top height.
     */
    public int getEdgeGlowTopMaxHeight() {
        // Invokes EdgeEffect's getMaxHeight on the top glow; any failure gives 0, so the
        // invalidated strip then covers only the top padding.
        try {
            Method m3 = EdgeEffect.class.getDeclaredMethod("getMaxHeight");
            return ((Integer)m3.invoke(getEdgeGlowTop())).intValue();
        } catch (NoSuchMethodException e) {
        e.printStackTrace();
        } catch (IllegalAccessException e) {
        e.printStackTrace();
        } catch (IllegalArgumentException e) {
        e.printStackTrace();
        } catch (InvocationTargetException e) {
        e.printStackTrace();
        }
        return 0;
    }
    /**
     * @return Max glow bottom height.
     */
    public int getEdgeGlowBottomMaxHeight() {
        // Same as getEdgeGlowTopMaxHeight for the bottom glow; 0 on failure.
        try {
            Method m3 = EdgeEffect.class.getDeclaredMethod("getMaxHeight");
            return ((Integer)m3.invoke(getEdgeGlowBottom())).intValue();
        } catch (NoSuchMethodException e) {
        e.printStackTrace();
        } catch (IllegalAccessException e) {
        e.printStackTrace();
        } catch (IllegalArgumentException e) {
        e.printStackTrace();
        } catch (InvocationTargetException e) {
        e.printStackTrace();
        }
        return 0;
    }
    
    /**
     * From API 16 on, the runnable runs on the next animation frame; earlier versions wait 100 ms,
     * so fling and springback there advance about ten times per second.
     */
    public void postOnAnimationEx(Runnable runnable) {
        if (Build.VERSION.SDK_INT >= 16) {
            postOnAnimation(runnable);
        } else {
            postDelayed(runnable, 100);
        }
    }
}
