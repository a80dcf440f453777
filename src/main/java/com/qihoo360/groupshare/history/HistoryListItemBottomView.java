/*
 * A horizontal bar of open, forward and delete buttons that can be moved between container views.
 * Both constructors inflate the same layout into the bar and size it from dimension resources. The
 * bar remembers the last container it was added to, so it can detach itself from there before it
 * is added elsewhere or removed.
 */
package com.qihoo360.groupshare.history;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo360.groupshare.R;

public class HistoryListItemBottomView extends LinearLayout  {

    public TextView mOpen;
    public TextView mZhuanFa;
    public TextView mDelete;
    private ViewGroup parent = null;

    public HistoryListItemBottomView(Context context) {
        super(context);
        init(context);
    }

    public HistoryListItemBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflating with this bar as root attaches the layout's children directly, which lets the
        // findViewById calls below find the buttons.
        LayoutInflater.from(context).inflate(R.layout.qihoo_fc_history_list_item_bottom,
                this);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) getResources()
                .getDimension(R.dimen.qihoo_fc_history_list_item_bottom_height));
        setOrientation(LinearLayout.HORIZONTAL);
        int margin = context.getResources().getDimensionPixelOffset(R.dimen.qihoo_fc_history_list_margin);
        // The same margin is applied left and right, with none above or below.
        layoutParams.setMargins(margin, 0, margin, 0);
        setLayoutParams(layoutParams);
        setGravity(Gravity.CENTER);
        // Gets a fixed id so a containing view can look the bar up.
        setId(R.id.qihoo_fc_group_list_bottom_view);
        setClickable(true);
        mOpen = (TextView) findViewById(R.id.qihoo_fc_share_by_open);
        mZhuanFa = (TextView) findViewById(R.id.qihoo_fc_share_by_forward);
        mDelete = (TextView) findViewById(R.id.qihoo_fc_share_by_delete);
    }

    /**
     * A view that still has a parent cannot be added to another ViewGroup, so it is detached
     * first. Adding it to the same group again moves it to the end.
     */
    public void addSelfToViewGroup(ViewGroup viewGroup) {
        if (parent != null) {
            parent.removeView(this);
        }
        viewGroup.addView(this);
        parent = viewGroup;
    }

    /**
     * parent is not cleared here, so it still points to the old group afterwards.
     */
    public void removeSelfFromViewGroup() {
        if (parent != null) {
            parent.removeView(this);
        }
    }
}
