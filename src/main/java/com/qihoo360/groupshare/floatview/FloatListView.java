/*
 * List for the floating panel, with a centered text header and no selector highlight or dividers.
 * It leaves touch gestures to its parent and instead receives clicks as coordinates, which it
 * hit-tests against its visible rows.
 */
package com.qihoo360.groupshare.floatview;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo360.groupshare.R;

public class FloatListView extends ListView {

    public FloatListView(Context context) {
        super(context);
        Resources res = getResources();
        TextView header = new TextView(context);
        header.setTextSize(14);
        header.setTextColor(res.getColor(R.color.qihoo_fc_float_listview_header_text_color));
        header.setText(R.string.qihoo_fc_float_list_view_header);
        header.setGravity(Gravity.CENTER);
        header.setBackgroundColor(res.getColor(android.R.color.transparent));
        header.setPadding(0,
                res.getDimensionPixelSize(R.dimen.qihoo_fc_float_list_view_header_top_padding),
                0,
                res.getDimensionPixelSize(R.dimen.qihoo_fc_float_list_view_header_bottom_padding));
        addHeaderView(header);
        setSelector(R.drawable.qihoo_fc_transparent);
        setCacheColorHint(res.getColor(android.R.color.transparent));
        setDividerHeight(0);
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The list still sees each event, but returning false on a down event lets the parent
        // FloatBaseView take the gesture for dragging, so item clicks arrive through onClick
        // instead.
        super.onTouchEvent(ev);
        return false;
    }

    public void onClick(float x, float y) {
        int count = getChildCount();
        // Child index is offset by the first visible position; header rows are skipped.
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            int position = getFirstVisiblePosition() + i;
            if (v != null && position >= getHeaderViewsCount()) {
                int top = v.getTop();
                int bottom = v.getBottom();
                int left = v.getLeft();
                int right = v.getRight();
                // Bounds are compared strictly in this list's coordinates, so a point exactly on a
                // row's edge matches nothing; e.g. child 2 with first visible position 3 clicks
                // position 5.
                if (x > left && x < right && y > top && y < bottom) {
                    performItemClick(v, position, 0);
                    break;
                }
            }
        }
    }
}
