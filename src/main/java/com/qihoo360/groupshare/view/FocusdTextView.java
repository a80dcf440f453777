/*
 * A TextView that reports itself as focused at all times; the two shorter constructors chain to
 * the three-argument one with null attributes and style 0.
 */
package com.qihoo360.groupshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewDebug;
import android.widget.TextView;

public class FocusdTextView extends TextView {

    public FocusdTextView(Context context) {
        this(context, null);
    }

    public FocusdTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FocusdTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    @ViewDebug.ExportedProperty(category = "focus")
    public boolean isFocused() {
        // The superclass result is discarded.
        super.isFocused();
        return true;
    }
}
