/*
 * Returns each input fraction unchanged, so animation progress tracks elapsed time.
 */
package com.qihoo360.groupshare.widget;

import android.view.animation.Interpolator;

/**
 * Simple linear interpolator
 * 
 */
public class SimpleInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float x) {
        return x;
    }

}
