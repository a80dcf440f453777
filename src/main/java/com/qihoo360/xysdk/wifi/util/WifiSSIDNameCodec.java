/*
 * Turns a small record (prefix, two-character uuid, two-character icon, user name) into a Wi-Fi
 * name and back, in two layouts. The access point layout is prefix, uuid, icon, a dash, then the
 * name. The direct layout is prefix, "xFF", uuid, icon, then the name. Depending on the prefix,
 * the name is Base64 of its UTF-8 bytes. The encoders shorten fields in place on the SSIDInfo
 * passed in, so callers see the shortened values afterwards.
 */
package com.qihoo360.xysdk.wifi.util;

import android.text.TextUtils;
import android.util.Base64;

import com.qihoo360.qikulog.Log;

import java.io.UnsupportedEncodingException;

/** 
 * ssid编码和解码协议 
 * 
 */
public class WifiSSIDNameCodec {
	
	private static final String TAG = "WifiSSIDNameCodec";
	
	private static final String Direct_Suffix = "xFF";
	
	private static WifiSSIDNameCodec instance;
	
	public static WifiSSIDNameCodec getInstance() {
		if (instance == null) {
			instance = new WifiSSIDNameCodec();
		}
		return instance;
	}
	
	/**
	 * ssid编码，把解析的ssidinfo相关信息编码成ssid
	 * @param info
	 * @return
	 */
	public String encodeWifiApName(SSIDInfo info) {
		if (info != null && !TextUtils.isEmpty(info.userName)) {
			// 最长限制
			if (info.userName.length() > 14) {
				// Keeps the first 14 characters and writes them back into the caller's object.
				info.userName = info.userName.substring(0, 14);
			}
			// uuid取后两位
			if (info.uuid.length() > 2) {
				// Keeps only the last two characters, so a uuid of "a1b2c3" becomes "c3".
				info.uuid = info.uuid.substring(info.uuid.length() - 2,
						info.uuid.length());
			}
			// icon取后两位
			if (info.icon.length() > 2) {
				info.icon = info.icon.substring(info.icon.length() - 2,
						info.icon.length());
			}
			
			// 前缀为e2T时用户名转换成Base64
			String userName = info.userName;
			// Only the e2T prefix gets Base64, and any other prefix keeps the raw name. For
			// example, prefix e2T, uuid "07", icon "03" and name "Ann" encode to "e2T0703-QW5u".
			if (info.prefix.equals("e2T")) {
				try {
					byte[] bytesUserName = info.userName.getBytes("utf-8");
					userName = new String(Base64.encode(bytesUserName, Base64.NO_WRAP), "utf-8");
				} catch (UnsupportedEncodingException e) {
					// If the charset is unsupported, the name stays unencoded.
					e.printStackTrace();
				}
			}
			
			// 普通的wifi连接，用一个-把头部与用户名隔开
			StringBuilder sb = new StringBuilder();
			sb.append(info.prefix)
					.append(info.uuid)
					.append(info.icon)
					.append("-")
					.append(userName);

			Log.e(TAG, "encodeWifiApName - " + sb.toString());
			return sb.toString();
		}
		return null;
	}

	/**
	 * 追加头以及用户名UTF-8转码
	 *
	 * @param info
	 * @return
	 */
	public String encodeDirectName(SSIDInfo info) {
		if (info != null && !TextUtils.isEmpty(info.userName)) {
			// 最长限制
			if (info.userName.length() > 14) {
				info.userName = info.userName.substring(0, 14);
			}
			// uuid取后两位
			if (info.uuid.length() > 2) {
				info.uuid = info.uuid.substring(info.uuid.length() - 2, info.uuid.length());
			}
			// icon取后两位
			if (info.icon.length() > 2) {
				info.icon = info.icon.substring(info.icon.length() - 2, info.icon.length());
			}
			// 前缀不是#时用户名转换成Base64
			String userName = info.userName;
			// Here the rule is inverted: every prefix except "#" gets Base64.
			if (!info.prefix.equals("#")) {
				try {
					byte[] bytesUserName = info.userName.getBytes("utf-8");
					userName = new String(Base64.encode(bytesUserName, Base64.NO_WRAP), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			StringBuilder sb = new StringBuilder();
			// No dash is written; the "xFF" marker is what decodeDirectName searches for.
			sb.append(info.prefix)
					.append(Direct_Suffix)
					.append(info.uuid)
					.append(info.icon)
					.append(userName);

			Log.e(TAG, "encodeWifiApName - " + sb.toString());
			return sb.toString();
		}
		return null;
	}


	public SSIDInfo decodeDirectName(String name) {
		if (name == null) {
			return null;
		}
		if (name.length() < 9) {
			return null;
		}
		SSIDInfo info = null;
		try {
			// 取xFF后面的部分解析
			int prefixIndex = name.indexOf("xFF");
			// Rejects a name with no "xFF" (index -1) and also one whose "xFF" starts at index 10
			// or earlier.
			if(prefixIndex <= 10){
				return null;
			}
			String resultInfo = name.substring(prefixIndex+Direct_Suffix.length(),name.length());
			// Only the first character is kept as the prefix, and the "#" test below compares
			// against it.
			String prefix = name.substring(0, 1);
			// After the marker come two uuid characters, two icon characters, then the name. A
			// shorter remainder throws, and the outer catch turns that into null.
			String uuid = resultInfo.substring(0, 2);
			String icon = resultInfo.substring(2, 4);
			String userName = resultInfo.substring(4, resultInfo.length());

			if (!TextUtils.equals("#", prefix)) {
				try {
					byte[] bytesUserName = userName.getBytes("utf-8");
					// Malformed Base64 makes decode throw IllegalArgumentException, which also
					// ends in a null result.
					userName = new String(Base64.decode(bytesUserName, Base64.NO_WRAP), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// 返回SSIDInfo
			info = new SSIDInfo();
			info.prefix = prefix;
			info.userName = userName;
			info.uuid = uuid;
			info.icon = icon;
			Log.i(TAG, "decodeDirectName - " + info.prefix + "  " + info.uuid + "  " + info.icon + "  " + info.userName);
		} catch (Exception e) {
			info = null;
		}
		return info;

	}


	/** 
	 * ssid解码，把编码后的ssid解码成ssidinfo相关信息
	 * @param name
	 * @return
	 */
	public SSIDInfo decodeWifiApName(String name) {
		
		if (name == null) {
			return null;
		}
		// 9, - 的index等于7，后面至少还有一个用户名字符
		if (name.length() < 9) {
			return null;
		}
		SSIDInfo info = null;
		try {
			// 按固定位置解析，-后面的子字符串是用户名
			String prefix = name.substring(0, 3);
			String uuid = name.substring(3, 5);
			String icon = name.substring(5, 7);
			String userName = name.substring(8, name.length());
			
			// Only the e2T and i2T prefixes are accepted; any other prefix returns null before the
			// dash is checked.
			if (prefix.equals("e2T") ) {
				// 如果前缀是e2T，说明后续字符串是UTF-8转码过的Base64
				try {
					byte[] bytesUserName = userName.getBytes("utf-8");
					userName = new String(Base64.decode(bytesUserName, Base64.NO_WRAP), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else if (prefix.equals("i2T")) {
				// 如果前缀是i2T，说明传递的是纯ASCII，无需处理 
			} else {
				// 否则，说明这不是安卓飞传发射出的wifi
				return null;
			}
			// A name that has the right prefix but no dash at index 7 is still rejected.
			if (!"-".equals(name.substring(7,8))) {
				return null;
			}
			// 返回SSIDInfo
			info = new SSIDInfo();
			info.prefix = prefix;
			info.userName = userName;
			info.uuid = uuid;
			info.icon = icon;
			Log.i(TAG, "decodeWifiApName - " + info.prefix + "  " + info.uuid + "  " + info.icon + "  " + info.userName);
		} catch (Exception e) {
			info = null;
		}
		return info;
	}
	
    /**
     * 生成连接加密的key
     * @param shareCircleName
     * @return
     */
    public String generateSharedKey(String shareCircleName) {
    	// Returns the same constant whatever circle name is given.
    	return "feichuan";
    }
}
