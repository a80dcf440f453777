/*
 * Keeps one process-wide token for the device, built by hashing the device ID (or, after a delay,
 * the Wi-Fi MAC) together with the serial number, and records whether that token has been
 * reported. Both values live in private SharedPreferences and are loaded once, when getInstance
 * first creates the singleton. The token is regenerated lazily while empty and saved only when
 * non-empty. getAndReportToken posts the token with encoded hardware info from HwInfoUtil and
 * persists the reported flag on success, while the reset methods clear that flag. A separate
 * MD5-based identifier is computed on demand and held only in memory.
 */
package com.qihoo360.launcher.stat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class TokenManager {

	private static final String TAG = "stat.TokenManager";

	// 文件名
	private static final String PREF_FILE_NAME = "utils";
	// Token
	private static final String KEY_TOKEN = "tm";
	private static final String KEY_STATUS = "st";

	/**
	 * Created under the class lock; the constructor keeps the application context rather than the
	 * caller's context.
	 */
	private static TokenManager smInstance = null;

	private Context mContext = null;
	private String mToken = "";
	private String mM2 = "";
	/**
	 * True once a report has succeeded; it is persisted, so the token is not posted again in later
	 * processes until a reset clears it.
	 */
	private boolean mStatus = false;

	// 初始化时间，10分钟后才允许用wifi MAC生成Token
	private final long mInitTime = System.currentTimeMillis();

	private TokenManager(Context context) {
		mContext = context.getApplicationContext();
		loadTokenAndStatus();
	}

	public static TokenManager getInstance(Context context) {
		synchronized (TokenManager.class) {
			if (smInstance == null) {
				smInstance = new TokenManager(context);
			}
		}
		return smInstance;
	}

	public String getToken() {
		try {
			if (mToken.length() == 0) {
				mToken = generateToken();
				// An empty token, for example on a device without a device ID before the
				// ten-minute MAC delay has passed, is not saved, so the next call tries again.
				if (mToken.length() != 0) {
					saveToken();
				}
			}
		} catch (Exception e) {
		}

		return mToken;
	}

	public String getM2() {
		try {
			// Not persisted; if generation throws, mM2 stays empty and the next call recomputes
			// it.
			if (mM2.length() == 0) {
				mM2 = generateM2(mContext);
			}
		} catch (Exception e) {
		}

		return mM2;
	}

	/**
	 * 获取Token，尚未上报成功时进行上报，上报成功后保存状态。
	 * 
	 * @return
	 */
	public String getAndReportToken() {
		try {
			if (mToken.length() == 0) {
				mToken = generateToken();
				if (mToken.length() != 0) {
					saveToken();
				}
			}

			// Without a token there is nothing to report, so the reported flag is left untouched.
			if (mToken == null || mToken.length() == 0) {
				return mToken;
			}

			if (!mStatus) {
				mStatus = reportToken(mToken);
				if (mStatus) {
					saveStatus();
				}
			}
		} catch (Exception e) {
		}

		return mToken;
	}

	/**
	 * 重置状态
	 */
	public void resetStatus() {
		try {
			mStatus = false;
			saveStatus();
		} catch (Exception e) {
		}
	}

	/**
	 * 重置Token
	 */
	public void resetToken() {
		try {
			// The new token may be empty if no identifier is available yet; it is saved anyway,
			// which replaces the stored value and makes the next getToken regenerate it.
			mToken = generateToken();
			saveToken();

			mStatus = false;
			saveStatus();
		} catch (Exception e) {
		}
	}

	/**
	 * 发送HttpPost请求，上报Token，发送异常或上报异常都会返回false
	 * 
	 * @param token
	 *            Token
	 * @return 上报成功返回true，否则false
	 */
	private boolean reportToken(String token) {
		boolean result = false;

		// The network and URL checks return false without throwing, so the caller keeps mStatus
		// false and retries on its next call.
		if (!EventHelper.isNetworkAvailable(mContext)) {
			return result;
		}

		try {
			String tokenApiUrl = EventConfig.getReportTokenUrl(mContext);
			if (tokenApiUrl == null || tokenApiUrl.trim().length() == 0) {
				return result;
			}

			// 加密硬件信息
			JSONObject data = new JSONObject();
			Map<String, String> hwInfo = HwInfoUtil.getHwInfo(mContext);
			for (Iterator<Map.Entry<String, String>> iter = hwInfo.entrySet()
					.iterator(); iter.hasNext();) {
				Map.Entry<String, String> entry = iter.next();
				data.put(entry.getKey(), entry.getValue());
			}

			// POST包中name-value
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("token", token));
			// The hardware map is serialized to JSON and passed through EncryptionUtil.encodeData
			// before it is posted under the name "hw".
			nameValuePairs.add(new BasicNameValuePair("hw",
					EncryptionUtil.encodeData(data.toString())));

			HttpPostHelper httpPostHelper = new HttpPostHelper(mContext,
					tokenApiUrl, "qihoo", TAG);

			result = httpPostHelper.requestHttpPost(nameValuePairs);
		} catch (Exception e) {
		}
		return result;
	}

	private String generateToken() {
		String token = "";

		String imei = HwInfoUtil.getIMEI(mContext);
		String sn = HwInfoUtil.getSN(mContext);

		// 串号为空时，初始化10分钟后改用wifi MAC生成，取不到则返回空串
		if (EventHelper.isEmpty(imei)) {
			// 10 * 60 * 1000 = 600,000 ms after this instance was created; before then, a missing
			// device ID yields an empty token. Both branches append the serial after an
			// underscore, so an empty serial still gives input such as "mac_".
			if (System.currentTimeMillis() > mInitTime + 10 * 60 * 1000) {
				String mac = HwInfoUtil.getWifiMac(mContext);
				if (EventHelper.isNotEmpty(mac)) {
					token = EncryptionUtil.hashData(mac + "_" + sn);
				}
			}
		} else {
			token = EncryptionUtil.hashData(imei + "_" + sn);
		}

		return token;
	}

	/**
	 * 生成手机唯一标识码.
	 * 
	 * @param context
	 * @return
	 */
	private String generateM2(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// String concatenation turns a null device ID, Android ID or serial into the text "null",
		// so the hash is still computed; exceptions thrown here propagate to getM2, which catches
		// them.
		String imei = tm.getDeviceId();
		String AndroidID = Settings.System.getString(context.getContentResolver(),
				Settings.System.ANDROID_ID);
		String serialNo = SystemProperties.get("ro.serialno");
		return EncryptionUtil.md5(imei + AndroidID + serialNo);
	}

	private void loadTokenAndStatus() {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);

		mToken = pref.getString(KEY_TOKEN, "");
		mStatus = pref.getBoolean(KEY_STATUS, false);
	}

	private void saveToken() {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_TOKEN, mToken);

		EventHelper.commitQuietly(editor);
	}

	private void saveStatus() {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KEY_STATUS, mStatus);

		EventHelper.commitQuietly(editor);
	}

}
