/*
 * Renders a contact list grouped under pinned letter headers and tracks which contacts the user
 * has ticked, capped at 50 new picks. Phone numbers handed in through setSelectedItems seed the
 * selection: matching contacts join mSelected at once, and others join lazily when their row is
 * bound. Every tap on a row, its check box or its content area goes through changeSelectState,
 * which toggles membership and then reports the new count to the hosting Context if it implements
 * ISelectCountCallback. The selection is a TreeSet, so it is ordered and de-duplicated by
 * ContactInfo.compareTo (contact id).
 */
package com.qihoo360.groupshare.sharenearby;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.sharenearby.ContactSelectFragment.ContactInfo;
import com.qihoo360.groupshare.utils.UIUtils;
import com.qihoo360.groupshare.widget.CheckedTextView;
import com.qihoo360.groupshare.widget.PinnedHeaderSectionAdapter;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ContactSelectAdapter extends PinnedHeaderSectionAdapter<ContactInfo> {

    /**
     * Implemented by the Context passed to the constructor to receive the selected-contact count
     * after each change.
     */
    public interface ISelectCountCallback {
        public void updateSelectCount(int count);
    }

    /**
     * Puts "#" ahead of every other section; any other pair uses plain String order, for example
     * "#" < "A" < "B".
     */
    private static class SectionComparator implements Comparator<String> {
        @Override
        public int compare(String lhs, String rhs) {
            if (lhs.equals("#") && !rhs.equals("#")) {
                return -1;
            } else if (rhs.equals("#") && !lhs.equals("#")) {
                return 1;
            } else {
                return lhs.compareTo(rhs);
            }
        }
    }

    private LayoutInflater mInflater;

    private Context mContext;

    /**
     * Contacts currently ticked, ordered and de-duplicated by id; getSelectedItems hands out this
     * same set.
     */
    private TreeSet<ContactInfo> mSelected;
    /**
     * Phone numbers that arrived as preselected; a number is dropped from here once its contact is
     * toggled by the user.
     */
    private Set<String> mSelectedFromEditor;

    private ISelectCountCallback mISelectCountCallback;

    public ContactSelectAdapter(Context context) {
        super(context, new SectionComparator());
        mSelected = new TreeSet<ContactInfo>();
        mISelectCountCallback = null;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // The count callback is found only by checking the Context's type; otherwise count changes
        // are not reported, though getUpdateSelectCount still works.
        if (context instanceof ISelectCountCallback) {
            mISelectCountCallback = (ISelectCountCallback) context;
        }
    }

    /**
     * Redraws all visible rows so their check marks and dimming match mSelected.
     */
    private void onSelectChanged(ContactInfo ci) {
        this.notifyDataSetChanged();
    }

    @Override
    public View getPinnedHeaderView(int partition, View convertView, ViewGroup parent) {
        // Turns the header's section index into the position the base adapter reports for it, then
        // draws it with the ordinary section view.
        int section = this.getPositionForSection(partition);
        return getSectionView(section, convertView, parent);
    }

    private void changeSelectState(ContactInfo ci) {
        // Blocks only additions: a contact that is neither selected nor preselected is refused
        // once 50 are already selected (size 50 > 49), and an alert is shown instead; deselecting
        // is always allowed.
        if (!mSelected.contains(ci)
                && !mSelectedFromEditor.contains(ci.mPhoneNum) && mSelected.size() > 49) {
            AlertDialog.Builder ad = new AlertDialog.Builder(getContext())
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.qihoo_fc_invite_too_many_recipients_title)
            .setMessage(R.string.qihoo_fc_invite_too_many_recipients_msg)
            .setPositiveButton(R.string.qihoo_fc_ok,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,  int which) {
                    dialog.dismiss();
                }
            });
            ad.create().show();
            return;
        }
        // Dropping the number from the preselected set keeps getNormalView from adding the contact
        // back to mSelected after the user unticks it.
        mSelectedFromEditor.remove(ci.mPhoneNum);
        // remove returns false when the contact was absent, so the same call both unticks a
        // selected contact and ticks an unselected one.
        if (!mSelected.remove(ci)) {
            mSelected.add(ci);
        }
        updateSelectCount();
        onSelectChanged(ci);
    }

    @Override
    protected View getNormalView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final ContactInfo ci = (ContactInfo) getItem(position);
        // Click listeners are attached only when a row is inflated; because they read the contact
        // from the holder's mInfo, which is rewritten on every bind, a recycled row always toggles
        // the contact it currently shows.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.qihoo_fc_share_sms_contact_list_item, null);
            holder = new ViewHolder();
            holder.mName = (TextView) convertView.findViewById(R.id.qihoo_fc_contact_name);
            holder.mAvstar = (ImageView) convertView.findViewById(R.id.qihoo_fc_contact_avatar);
            holder.mPhoneNum = (TextView) convertView.findViewById(R.id.qihoo_fc_phone_number);
            holder.mCheckedTV = (CheckedTextView) convertView.findViewById(R.id.qihoo_fc_contact_check);
            holder.mContentView = convertView.findViewById(R.id.qihoo_fc_share_sms_content);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ContactInfo itemInfo = ((ViewHolder) v.getTag()).mInfo;
                    changeSelectState(itemInfo);
                }
            });

            holder.mCheckedTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ContactInfo item = ((ViewHolder) v.getTag()).mInfo;
                    changeSelectState(item);
                }
            });

            holder.mContentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ContactInfo item = ((ViewHolder) v.getTag()).mInfo;
                    changeSelectState(item);
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The check box and content view carry the holder as their tag so their listeners can
        // reach mInfo too.
        holder.mCheckedTV.setTag(holder);
        holder.mContentView.setTag(holder);
        holder.mName.setText(ci.mFullName);
        holder.mPhoneNum.setText(ci.mPhoneNum);
        holder.mInfo = ci;
        // Resets full alpha and white text first, since a recycled row may still be dimmed from an
        // unselected contact.
        UIUtils.setImageFullAlpha(holder.mAvstar);
        holder.mName.setTextColor(mContext.getResources().getColor(R.color.qihoo_fc_white));
        holder.mPhoneNum.setTextColor(mContext.getResources().getColor(R.color.qihoo_fc_white));

        if (mSelected.contains(ci)) {
            holder.mCheckedTV.setChecked(true);
        } else if (mSelectedFromEditor.contains(ci.mPhoneNum)) {
            mSelected.add(ci);
            holder.mCheckedTV.setChecked(true);
        } else {
            // Unselected rows get a faded avatar and 80% white text.
            UIUtils.setImageSmallAlpha(holder.mAvstar);
            holder.mName.setTextColor(mContext.getResources().getColor(R.color.qihoo_fc_white_80));
            holder.mPhoneNum.setTextColor(mContext.getResources().getColor(R.color.qihoo_fc_white_80));
            holder.mCheckedTV.setChecked(false);
        }
        return convertView;
    }

    @Override
    protected View getSectionView(int position, View convertView, ViewGroup parent) {
        String text = getSectionItem(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.qihoo_fc_item_group_header, parent, false);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.qihoo_fc_group_header);
        // Section keys are shown in upper case whatever case they are stored in.
        tv.setText(text.toUpperCase());
        return convertView;
    }

    /**
     * Needs the items already loaded, since it scans getAllItems; keeps a reference to the given
     * set rather than copying it, and counts as selected every contact whose phone number is in
     * it.
     */
    public void setSelectedItems(Set<String> ids) {
        mSelectedFromEditor = ids;

        List<ContactInfo> list = this.getAllItems();
        for (ContactInfo info : list) {
            if (mSelectedFromEditor.contains(info.mPhoneNum)) {
                mSelected.add(info);
            }
        }
        updateSelectCount();
    }

    private void updateSelectCount() {
        if (mISelectCountCallback != null) {
            mISelectCountCallback.updateSelectCount(mSelected.size());
        }
    }

    public int getUpdateSelectCount() {
        return mSelected.size();
    }

    @Override
    protected String getSectionByItem(ContactInfo param) {
        String result = "#";
        if (param != null && !TextUtils.isEmpty(param.mFirstChar)) {
            char ch = Character.toUpperCase(param.mFirstChar.charAt(0));
            if (ch >= 'A' && ch <= 'Z') {
                result = String.valueOf(ch);
            }
        }
        return result;
    }

    /**
     * Returns the live selection set, so callers see later changes and can alter it.
     */
    public TreeSet<ContactInfo> getSelectedItems() {
        return mSelected;
    }

    private class ViewHolder {
        public TextView mName;
        public TextView mPhoneNum;
        public ImageView mAvstar;
        public CheckedTextView mCheckedTV;
        public View mContentView;
        public ContactInfo mInfo;
    }
}
