/*
 * Carries one app query's sequence id, plus the app list it produced, back to AppFragment.
 */
package com.qihoo360.groupshare.fragment;

import java.util.List;

public class QueryAppObject {
    public final long mQueryId;
    public List<AppFragment.AppEntry> mList;
    public QueryAppObject(long id) {
        mQueryId = id;
    }
}
