/*
 * Hosts the contact picker: it loads the contact map from ShareSMSUtils, fills a
 * ContactSelectAdapter and preselects the numbers passed in the Activity intent under
 * "selected_phone". Contacts arrive either at once from the returned map or later through
 * ContactRetrieveCallback; both paths end in propogateContact, which hides the loading view. A
 * search box refilters the list with PinyinOrderUtils, and a floating overlay added to the
 * WindowManager shows the current section letter while the list scrolls or the side letter bar is
 * touched. The overlay is hidden 300 ms after scrolling or touching stops, through the shared
 * OverlayThread runnable posted on mHandler. The selected contacts' numbers can then be sent an
 * SMS.
 */
package com.qihoo360.groupshare.sharenearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.utils.MyLog;
import com.qihoo360.groupshare.utils.ShareSMSUtils;
import com.qihoo360.groupshare.widget.PinnedHeaderListView;
import com.qihoo360.weather.common.pinyin.order.PinyinOrderData;
import com.qihoo360.weather.common.pinyin.order.PinyinOrderUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public class ContactSelectFragment extends Fragment implements RightSideLetterBar.IRightSideLetterBar {
    private static final String TAG = ContactSelectFragment.class.getSimpleName();
    private Handler mHandler = new Handler();
    private OverlayThread mOverlayThread;
    private PinnedHeaderListView mListView;

    private ContactSelectAdapter mAdapter;
    private TextView mOverlay;
    private RightSideLetterBar mRightSideLetterBar;

    private EditText mSearchEditText;
    private View mEmptyView;
    private View mLoadingView;

    /**
     * Runs on the main thread via mHandler to hide the letter overlay; pending runs are cancelled
     * whenever the overlay must stay up.
     */
    private class OverlayThread implements Runnable {

        @Override
        public void run() {
            mOverlay.setVisibility(View.GONE);
        }

    }

    /**
     * Adds a 60 dp square overlay, placed 60 dp right and 150 dp up from the window centre; at
     * density 2 this is 120 px square with y = -300. Not-focusable and not-touchable flags let
     * touches pass through to the list below.
     */
    private void initOverlay() {
        LayoutInflater inflate = LayoutInflater.from(getActivity());
        mOverlay = (TextView) inflate.inflate(R.layout.qihoo_fc_overlay, null);
        float scale = getActivity().getResources().getDisplayMetrics().density;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams((int) (60 * scale),
                (int) (60 * scale), (int) (60 * scale), -(int) (150 * scale),
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
        WindowManager windowManager = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(mOverlay, lp);
        mOverlay.setVisibility(View.GONE);
        mOverlayThread = new OverlayThread();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        WindowManager windowManager = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        // Takes down the overlay window that initOverlay added at the end of onCreateView.
        windowManager.removeView(mOverlay);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.qihoo_fc_contact_select_fragment_layout, container, false);
        mListView = (PinnedHeaderListView) v.findViewById(R.id.qihoo_fc_contact_list);
        mEmptyView = inflater.inflate(R.layout.qihoo_fc_contact_select_empty_view, null, false);

        // The empty view is attached to the Activity's content rather than to this fragment's
        // layout, covering the whole screen when shown.
        getActivity().addContentView(mEmptyView
                , new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mEmptyView.setVisibility(View.GONE);
        mRightSideLetterBar = (RightSideLetterBar) v.findViewById(R.id.qihoo_fc_letter_select_bar);
        mRightSideLetterBar.setRightSideLetterBarListener(this);
        // The letter bar stays hidden until propogateContact receives a non-empty contact map.
        mRightSideLetterBar.setVisibility(View.GONE);
        mLoadingView = v.findViewById(R.id.qihoo_fc_RefreshLayout);

        mAdapter = new ContactSelectAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener () {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                if (totalItemCount > 0) {
                    // Uses the row after the first visible one to choose the letter, falling back
                    // to the first row when that lookup returns null; a ContactInfo gives the
                    // first letter of its full name and a String item gives its own first
                    // character.
                    Object obj = mAdapter.getItem(mListView.getFirstVisiblePosition() + 1);
                    if (obj == null) {
                        obj = mAdapter.getItem(mListView.getFirstVisiblePosition());
                    }
                    char s = '#';
                    if (obj instanceof ContactInfo) {
                        ContactInfo item = (ContactInfo) obj;
                        s = item.mFullName.charAt(0);
                    } else if (obj instanceof String) {
                        s = ((String)obj).charAt(0);
                    }
                    // Any digit is shown as "#", matching the section that non-letters fall into.
                    if (s >= '0' && s <= '9') {
                        s = '#';
                    }
                    MyLog.i(TAG, "section = " + s);
                    mOverlay.setText(("" + s).toUpperCase(Locale.getDefault()));
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops the overlay hides after 300 ms; any other scroll state
                // cancels a pending hide and shows it again.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    mHandler.postDelayed(mOverlayThread, 300);
                } else {
                    mHandler.removeCallbacks(mOverlayThread);
                    mOverlay.setVisibility(View.VISIBLE);
                }
            }

        });

        mSearchEditText = (EditText) v.findViewById(R.id.qihoo_fc_search);

        mSearchEditText.addTextChangedListener(new TextWatcher(){

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Context context = getActivity();
                // Text changes can arrive after the fragment has lost its Activity, so nothing is
                // done without one.
                if (mAdapter == null || context == null) {
                    return;
                }
                Map<String, List<ContactInfo>> searchMap = ShareSMSUtils.getInstance(context).mContactList;
                if (searchMap != null && !searchMap.isEmpty()) {
                    // An empty query restores the full cached map; otherwise
                    // PinyinOrderUtils.searchData writes the matching contacts into a fresh map
                    // that replaces the list.
                    if (TextUtils.isEmpty(s.toString())) {
                        mAdapter.addAllGroupBySection(searchMap, true, false);
                    } else {
                        Map<String, List<ContactInfo>> resultMap = new HashMap<String, List<ContactInfo>>();
                        PinyinOrderUtils.searchData(searchMap, s.toString(), resultMap);
                        mAdapter.addAllGroupBySection(resultMap, true, true);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
         });
        // A non-empty map here means contacts are available at once; otherwise the loading view
        // stays up until completeRetrieve delivers them.
        Map<String, List<ContactInfo>> list = ShareSMSUtils.getInstance(getActivity()).getContactList(new ShareSMSUtils.ContactRetrieveCallback() {

            @Override
            public void cancelledRetrieve() {

            }

            @Override
            public void completeRetrieve(Map<String, List<ContactInfo>> list) {
                propogateContact(list);
            }

            @Override
            public void startRetrieve() {
                mLoadingView.setVisibility(View.VISIBLE);
            }
        });

        if (list != null && !list.isEmpty()) {
            propogateContact(list);
        } else {
            mLoadingView.setVisibility(View.VISIBLE);
        }
        // The overlay is created last, after the list and its scroll listener exist; onDetach
        // removes it again.
        initOverlay();
        return v;
    }

    /**
     * Callbacks can land after the fragment is detached, hence the null-Activity check before
     * touching views.
     */
    private void propogateContact(Map<String, List<ContactInfo>> contactsMap) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        mLoadingView.setVisibility(View.GONE);
        HashSet<String> selected = new HashSet<String>();
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            // Numbers passed in by the caller become the adapter's preselected set; a missing
            // extra leaves the set empty.
            String[] phoneList = intent.getStringArrayExtra("selected_phone");
            if (phoneList != null && phoneList.length > 0) {
                for (int i = 0; i < phoneList.length; i++) {
                    selected.add(phoneList[i]);
                }
            }
        }
        // With contacts, the letter bar is shown and no empty view is used; an empty or null map
        // shows the full-screen empty view instead.
        if (contactsMap != null && contactsMap.size() > 0) {
            mRightSideLetterBar.setVisibility(View.VISIBLE);
            mListView.setEmptyView(null);
        } else {
            mListView.setEmptyView(mEmptyView);
        }
        mAdapter.addAllGroupBySection(contactsMap, false, false);
        mAdapter.setSelectedItems(selected);
        // From here sections sort by plain String order; "#" (code 35) still sorts before the
        // capital letters (codes 65 to 90).
        mAdapter.setSectionComparator(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });
        mAdapter.notifyDataSetInvalidated();
    }

    /**
     * Dismisses and removes any dialog fragment already tagged "dialog" in the same transaction,
     * and adds it to the back stack so Back closes the new one.
     */
    void showDialog(DialogFragment dialog) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            DialogFragment df = (DialogFragment)prev;
            df.dismiss();
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        dialog.show(ft, "dialog");
    }

    @Override
    public void onTouchLetterStart(String letter) {
        // With an empty adapter the touch is ignored and no overlay is shown.
        if (mAdapter.getCount() == 0) {
            return;
        }
        mOverlay.setVisibility(View.VISIBLE);
        mOverlay.setText(letter);
        // The letter is lower-cased before the section lookup; -1 means no such section, and the
        // list then stays where it is.
        int pos = mAdapter.getSectionPositionOriginal(letter.toLowerCase());
        if (pos != -1) {
            // Cancels a pending hide so the overlay stays up while the finger is on the letter
            // bar.
            mHandler.removeCallbacks(mOverlayThread);
            mListView.setSelection(pos);
        }
    }

    @Override
    public void onTouchLetterMove(String letter) {
        if (mAdapter.getCount() == 0) {
            return;
        }
        mOverlay.setVisibility(View.VISIBLE);
        mOverlay.setText(letter);
        int pos = mAdapter.getSectionPositionOriginal(letter.toLowerCase());
        if (pos != -1) {
            mListView.setSelection(pos);
        }
    }

    @Override
    public void onTouchLetterEnd() {
        // Hides the overlay 300 ms after the finger leaves the letter bar.
        mHandler.postDelayed(mOverlayThread, 300);
    }


    /**
     * One phone entry of a contact; id defaults to -1 and mPhoneNum to an empty string.
     */
    public static class ContactInfo extends PinyinOrderData implements Comparable<ContactInfo>, Serializable {
        private static final long serialVersionUID = -8105576375490238435L;

        public int id = -1;

        public int contact_id = -1;

        public String mPhoneNum = "";

        /**
         * Orders and equates contacts by id only, so in a TreeSet two entries with the same id
         * count as one whatever their numbers.
         */
        @Override
        public int compareTo(ContactInfo another) {
            return this.id - another.id;
        }
    }

    /**
     * Returns the adapter's live selection set, not a copy.
     */
    public TreeSet<ContactInfo> getSeletctedItems() {
        return mAdapter.getSelectedItems();
    }

    /**
     * Sends smsContent to the phone numbers of every selected contact through ShareSMSUtils.
     */
    public void setSelectResult(String smsContent) {
        ShareSMSUtils.sendSMS(getContactNumberList(mAdapter.getSelectedItems()),
                smsContent, getActivity());
    }

    /**
     * Collects numbers in the set's id order; a null set gives an empty array.
     */
    private String[] getContactNumberList(TreeSet<ContactInfo> list) {
        ArrayList<String> numberlist = new ArrayList<String>();
        if (list != null) {
            for (Iterator iter = list.iterator(); iter.hasNext();) {
                ContactInfo element = (ContactInfo) iter.next();
                numberlist.add(element.mPhoneNum);
            }
        }

        String[] retArray;
        retArray = new String[numberlist.size()];
        retArray = numberlist.toArray(retArray);

        return retArray;
    }
}
