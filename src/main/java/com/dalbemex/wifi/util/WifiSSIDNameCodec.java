/*
 * Builds and parses Wi-Fi hotspot names that carry a share-circle name and the local phoneType,
 * and derives an eight-digit shared key. The simple pair puts a key cut from appInfo.appKey before
 * the name and appends phoneType. The encoded pair puts phoneType first and encrypts with
 * appInfo.name as the key. Every method reads GlobalData.appInfo, which must be set before use.
 */
package com.dalbemex.wifi.util;

import android.util.Log;

import com.dalbemex.nearfield.util.GlobalData;
import com.dalbemex.nearfield.util.SDKLog;
import com.dalbemex.util.encrypt.SecretKeyTools;
import com.dalbemex.util.encrypt.SimpleCrypto;

import java.io.UnsupportedEncodingException;

public final class WifiSSIDNameCodec {

	public static class SSIDInfo {
		public int phoneType;
		public String shareCircleName;
	}

	public static String genSimpleApName(String shareCircleName) {
		String key = SimpleCrypto.subString(GlobalData.appInfo.appKey, 6);
		return new StringBuilder(String.valueOf(key)).append(shareCircleName)
				.append(GlobalData.appInfo.phoneType).toString();
	}

	/**
	 * Returns null unless ssid is longer than the key plus two and starts with the key. Otherwise
	 * the middle becomes the name and the last character the phoneType: key "abcdef" and ssid
	 * "abcdefRoom3" give name "Room" and phoneType 3. A non-digit last character makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	public static SSIDInfo getSimpleApName(String ssid) {
		SSIDInfo ssidInfo = null;
		String key = SimpleCrypto.subString(GlobalData.appInfo.appKey, 6);
		if (ssid != null && ssid.length() > (key.length() + 2)) {
			String realKey = ssid.substring(0, key.length());
			if (key.equals(realKey)) {
				ssidInfo = new SSIDInfo();
				ssidInfo.shareCircleName = ssid.substring(key.length(),
						ssid.length() - 1);
				ssidInfo.phoneType = Integer.valueOf(ssid.substring(
						ssid.length() - 1, ssid.length()));				
				SDKLog.e("ssid - " + ssid + ";  ssidInfo.shareCircleName - "
						+ ssidInfo.shareCircleName);
			}
		}
		return ssidInfo;
	}

	/**
	 * 
	 * @param shareCircleName
	 * @return the encrypted Wifi AP name, or null if encryption fails
	 */
	public static String encodeWifiApName(String shareCircleName) {

		// phoneType goes before the name so that decodeWifiApName can read it from the first
		// decrypted character.
		String apName = SimpleCrypto.subString(new StringBuilder().append(GlobalData.appInfo.phoneType)
				.append(shareCircleName).toString(), 15);

		String ret = null;
		try {
			ret = SimpleCrypto.encrypt(
					GlobalData.appInfo.name,
					apName);
		} catch (Exception e) {
		}

		return ret;
	}

	public static SSIDInfo decodeWifiApName(String ssid) {
		String decryptedSSID = null;
		try {
			decryptedSSID = SimpleCrypto.decrypt(GlobalData.appInfo.name,
					ssid);
		} catch (Exception e) {
		}

		// A decryption failure leaves decryptedSSID null and the method returns null. Otherwise
		// the first character is parsed as phoneType and the rest becomes the name.
		if (decryptedSSID != null) {
			SSIDInfo ssidInfo = null;

			ssidInfo = new SSIDInfo();
			ssidInfo.phoneType = Integer.valueOf(decryptedSSID.substring(0, 1));
			ssidInfo.shareCircleName = decryptedSSID.substring(1,
					decryptedSSID.length());
			
			SDKLog.e("decryptedSSID - " + decryptedSSID
					+ ";  ssidInfo.shareCircleName - "
					+ ssidInfo.shareCircleName);

			return ssidInfo;
		}

		return null;
	}

	public static String generateSharedKey(String shareCircleName) {
		SDKLog.e("appid: "
				+ GlobalData.appInfo.phoneType + " --- name: "
				+ GlobalData.appInfo.name + " --- version: "
				+ GlobalData.appInfo.version);
		StringBuilder sb = new StringBuilder();
		sb.append(shareCircleName).append(GlobalData.appInfo.name)
				.append(GlobalData.appInfo.version);

		try {
			byte[] strTemp = sb.toString().getBytes("UTF-8");

			String md5Value = DigestUtil.md5Hex(strTemp);
			SDKLog.i("md5Value computed");

			String subStringValue = md5Value.substring(0, 8);
			SDKLog.i("subStringValue computed");

			String rslt = SecretKeyTools.encodeHex(SecretKeyTools.encryptMode(
					subStringValue, md5Value, sb.toString()));
			SDKLog.i("Generated shared key");

			// The hash is made non-negative, offset by 100000000 and cut to eight digits: hc 12345
			// gives 100012345 and so "10001234".
			int hc = rslt.hashCode();
			if (hc < 0) {
				hc = 0 - hc;
			}

			String tmpSharedKey = String.valueOf(100000000 + hc).substring(0, 8);

			return tmpSharedKey;
		} catch (UnsupportedEncodingException e) {
			SDKLog.e(Log.getStackTraceString(e));
		}

		// Reached only when UTF-8 encoding is unsupported.
		return "";
	}
}
