/*
 * Lists contacts that have a non-empty display name and at least one phone number, loaded by a
 * CursorLoader in localized name order, and lets the user tick rows. Ticks are stored in the
 * adapter by contact row id, not by position, so they still apply after the loader delivers a new
 * cursor. getCheckedList walks the current cursor and returns one ResourceInfo for each ticked
 * contact, named after the contact with ".vcf" appended.
 */
package com.qihoo360.groupshare.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbemex.wifi.dao.ResourceInfo;
import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.compat.ListViewCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    
    private ContactCursorAdapter mAdapter;
    
    /**
     * _ID must be in the projection because CursorAdapter needs an "_id" column to find row ids.
     */
    private static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
        ContactsContract.Contacts._ID,
        ContactsContract.Contacts.DISPLAY_NAME,
        ContactsContract.Contacts.CONTACT_STATUS,
        ContactsContract.Contacts.CONTACT_PRESENCE,
        ContactsContract.Contacts.PHOTO_ID,
        ContactsContract.Contacts.LOOKUP_KEY,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts with no cursor; onLoadFinished gives it one.
        mAdapter = new ContactCursorAdapter(getActivity(), null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText("No phone numbers!");
        setListAdapter(mAdapter);
        ListViewCompat.setOverscrollFooter(getListView(), null);
        // Shows the progress state until onLoadFinished calls setListShown(true).
        setListShown(false);
        // Loader id 0 is the only loader this fragment uses.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
        // Leaves out contacts whose name is null or empty, and those without a phone number.
        final String filter = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
                + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND ("
                + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";
        return new CursorLoader(getActivity(), ContactsContract.Contacts.CONTENT_URI,
                CONTACTS_SUMMARY_PROJECTION, filter, null,
                ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        mAdapter.changeCursor(cursor);
        // Animates only when the fragment is resumed; otherwise the list is shown at once.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Drops the adapter's reference to the cursor before the loader releases it.
        mAdapter.changeCursor(null);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Updates only the clicked row's view, so no full rebind is needed.
        mAdapter.clickedItem(v, position, id);
    }
    
    public List<ResourceInfo> getCheckedList() {
        return mAdapter.getCheckedList();
    }


    private static class ContactCursorAdapter extends CursorAdapter {

        private final LayoutInflater mInflater;
        /**
         * Tick state for row ids within int range; ids outside that range go in mCheckedMap under
         * their decimal string.
         */
        private SparseBooleanArray mCheckedArray = new SparseBooleanArray();
        private Map<String, Boolean> mCheckedMap = new HashMap<String, Boolean>();
        
        public ContactCursorAdapter(Context context, Cursor c) {
            super(context, c, true);
            mInflater = LayoutInflater.from(context);
        }
        
        @Override
        public void bindView(View view, Context ctx, Cursor cursor) {
            TextView nameTextView = (TextView) view.findViewById(R.id.qihoo_fc_contact_name);
            nameTextView.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
            ImageView checkImageView = (ImageView) view.findViewById(R.id.qihoo_fc_contact_is_checked);
            // mRowIDColumn is CursorAdapter's index of the "_id" column, so the tick state is
            // looked up by contact id.
            long rowId = cursor.getLong(mRowIDColumn);
            checkImageView.setVisibility(isChecked(rowId) ? View.VISIBLE : View.INVISIBLE);
        }
        
        @Override
        public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
            final View rootView = mInflater.inflate(R.layout.qihoo_fc_contact_list_item, parent, false);
            
            return rootView;
        }
        
        @Override
        public void changeCursor(Cursor cursor) {
            // swapCursor returns the old cursor without closing it, so it is closed here to
            // release it.
            final Cursor old = swapCursor(cursor);
            if (old != null) {
                old.close();
            }
        }
        
        public void clickedItem(View view ,int position, long id) {
            // Toggles first, then shows the check mark from the new state.
            boolean ischecked = toggleChecked(id);
            ImageView checkImageView = (ImageView)view.findViewById(R.id.qihoo_fc_contact_is_checked);
            checkImageView.setVisibility(ischecked ? View.VISIBLE : View.INVISIBLE);
        }
        
        // Ids that fit in an int are kept in the sparse array, larger ones in the map
        private boolean isChecked(long rowId) {
            // Example: id 42 is stored under key 42 in the sparse array, and id 3000000000 under
            // the string "3000000000" in the map.
            if (rowId <= Integer.MAX_VALUE && rowId >= Integer.MIN_VALUE) {
                return mCheckedArray.get((int) rowId, false);
            } else {
                Boolean value = mCheckedMap.get(String.valueOf(rowId));
                return value != null ? value : false;
            }
        }

        private boolean toggleChecked(long rowId) {
            // Unticking stores false instead of removing the entry, and isChecked reads a stored
            // false the same as a missing entry.
            boolean ischecked = !isChecked(rowId);
            
            if (rowId <= Integer.MAX_VALUE && rowId >= Integer.MIN_VALUE) {
                mCheckedArray.put((int) rowId, ischecked);
            } else {
                mCheckedMap.put(String.valueOf(rowId), ischecked);
            }

            return ischecked;
        }
        
        public List<ResourceInfo> getCheckedList() {
            List<ResourceInfo> list = new ArrayList<ResourceInfo>();
            // Only rows in the current cursor are examined, so ticks on contacts no longer in it
            // are not returned.
            int count= getCount();
            Cursor cursor = null;
            for (int i = 0; i < count; i++) {
                // getItem moves the adapter's cursor to row i and returns that same cursor.
                cursor = (Cursor) getItem(i);
                long rowId = cursor.getLong(mRowIDColumn);
                if (isChecked(rowId)) {
                    ResourceInfo resourceInfo = new ResourceInfo();
                    // Only the name is set on each entry, as the display name followed by ".vcf".
                    resourceInfo.setName(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)) + ".vcf");
                    list.add(resourceInfo);
                }
            }
            return list;
        }
        
    }
}
