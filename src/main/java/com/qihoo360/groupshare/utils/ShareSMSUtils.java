/*
 * Keeps one process-wide instance that loads the phone's contacts once in the background and
 * caches them as a map of string keys to contact lists, plus a static helper that opens an SMS
 * composer for several numbers. getContactList returns the cached map when it is non-empty.
 * Otherwise it starts an AsyncTask (unless a load is already running), stores the caller's
 * callback and returns null, so the caller must wait for completeRetrieve or cancelledRetrieve.
 * Only one callback is held, and a later caller replaces an earlier one. clearContactList empties
 * the cache so the next call loads again.
 */
package com.qihoo360.groupshare.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.qihoo360.groupshare.sharenearby.ContactSelectFragment.ContactInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareSMSUtils {
	/**
	 * startRetrieve runs on the calling thread inside getContactList; afterwards completeRetrieve
	 * or cancelledRetrieve is called from the task's main-thread callbacks.
	 */
	public interface ContactRetrieveCallback {
		public void startRetrieve();

		public void completeRetrieve(
				Map<String, List<ContactInfo>> contactList);

		public void cancelledRetrieve();
	}

	public static final String SHARE_SMS_CONTENT = "share_sms_content";
	
	private Context mContext = null;
	private static final Object mLock = new Object();
	private static ShareSMSUtils mSelf = null;
	public Map<String, List<ContactInfo>> mContactList = new HashMap<String, List<ContactInfo>>();
	private Object mContactLock = new Object();
	private boolean mRetrieving = false;
	private ContactRetrieveCallback mCallback = null;
	private AsyncTask<Void, Void, Map<String, List<ContactInfo>>> mTask = null;

	private ShareSMSUtils(Context context) {
		mContext = context;
	}

	/**
	 * Keeps the application context rather than the one passed in, so the long-lived instance does
	 * not hold on to an Activity.
	 */
	public static ShareSMSUtils getInstance(Context context) {
		if (mSelf == null) {
			synchronized (mLock) {
				if (mSelf == null) {
					mSelf = new ShareSMSUtils(context
							.getApplicationContext());
				}
			}
		}
		return mSelf;
	}
	
	/**
	 * Returns 1 without launching anything when dest is null or content is empty, else 0; e.g.
	 * {"123","456"} builds "smsto:123,456".
	 */
	public static int sendSMS(String[] dest, String content, Context context) {
		if (dest == null || TextUtils.isEmpty(content)) {
			return 1;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("smsto:");
		for (int i = 0; i < dest.length; i++) {
			sb.append(dest[i]);
			if (i != dest.length - 1) {
				sb.append(",");
			}
		}
		Uri smsToUri = Uri.parse(sb.toString());
		// 创建Intent对象
		Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		mIntent.putExtra("sms_body", content);
		context.startActivity(mIntent);
		return 0;
	}

	public Map<String, List<ContactInfo>> getContactList(ContactRetrieveCallback callback) {
		synchronized (mContactLock) {
			if (mContactList.isEmpty()) {
				if (!mRetrieving) {
					mTask = new AsyncTask<Void, Void, Map<String, List<ContactInfo>>>() {

						@Override
						protected Map<String, List<ContactInfo>> doInBackground(
								Void... params) {
							mRetrieving = true;
							Map<String, List<ContactInfo>> content = null;
							try {
								// Any exception leaves content null, which onPostExecute reports
								// as cancelledRetrieve.
								content = Utils.getContactContent(mContext);
							} catch (Exception e) {
							}
				
							return content;
						}

						@Override
						protected void onPostExecute(
								Map<String, List<ContactInfo>> result) {
							mRetrieving = false;
							// A null result leaves the cache empty, so the next getContactList
							// call starts a new load.
							if (result != null) {
								mContactList = result;
							}
							if (mCallback != null) {
								if (result != null) {
									mCallback.completeRetrieve(result);
								} else {
									mCallback.cancelledRetrieve();
								}
								// Cleared so each registered callback hears at most one outcome.
								mCallback = null;
							}
						}
						
						@Override
						protected void onCancelled() {
							super.onCancelled();
							mRetrieving = false;
							if (mCallback != null) {
								mCallback.cancelledRetrieve();
								mCallback = null;
							}
						}
						
					};
					mTask.execute();
				}
				// Registered even when a load is already running, so a second caller takes over
				// the pending result.
				if (callback != null) {
					mCallback = callback;
					callback.startRetrieve();
				}
				return null;
			} else {
				return mContactList;
			}
		}
	}
	
	public void clearContactList() {
		mContactList.clear();
	}
}
