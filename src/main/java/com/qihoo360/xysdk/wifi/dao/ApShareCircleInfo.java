/*
 * Holds the settings of an access-point share circle and builds the SSID it broadcasts.
 * createApShareCircleInfo makes an instance with a client limit. genSSIDAndShareKey then picks a
 * prefix from isEncodeWifi and sets shareKey unless secretType is 17 or 20. It passes name,
 * androidId and userIcon to WifiSSIDNameCodec, using direct-name encoding for type 20 and
 * access-point encoding otherwise. Callers set androidId, userIcon and isEncodeWifi before calling
 * it, and the encoded name is both stored in SSID and returned.
 */
package com.qihoo360.xysdk.wifi.dao;

import com.qihoo360.xysdk.wifi.util.SSIDInfo;
import com.qihoo360.xysdk.wifi.util.WifiSSIDNameCodec;

public class ApShareCircleInfo extends ShareCircleInfo {
	private static final long serialVersionUID = -1870277710658071956L;

	public int secretType = 19;
	public String androidId;
	public String userIcon;
	/**
	 * Written by genSSIDAndShareKey; stays null until that method runs.
	 */
	public String SSID;
	public String BSSID;
	public boolean is5GHzWifi;
	public boolean isDirectWifi;
	public boolean isEncodeWifi;

    public ApShareCircleInfo(String sharecirclename, int screttype) {
    	super(sharecirclename, SHARECIRCLE_TYPE_AP);
		secretType = screttype;
	}

	public static ApShareCircleInfo createApShareCircleInfo(String sharecirclename, int screttype, int maxClients) {
		ApShareCircleInfo info = null;

		info = new ApShareCircleInfo(sharecirclename, screttype);
		// maxClients is what isFull compares against; it is 0 after the constructor, so an
		// instance with no limit set reports full.
		info.maxClients = maxClients;
		info.sharecircleType = SHARECIRCLE_TYPE_AP;
		return info;
	}

    public String genSSIDAndShareKey() {
        SSIDInfo ssidInfo = new SSIDInfo();
        if (isEncodeWifi) {
            ssidInfo.prefix = "e2T";
        } else {
            ssidInfo.prefix = "i2T";
        }
        // secret types 17 and 20 get no shared key
        if (secretType != 17 && secretType != 20) {
            shareKey = WifiSSIDNameCodec.getInstance().generateSharedKey(shareCircleName);
        }
        ssidInfo.userName = shareCircleName;
        ssidInfo.uuid = androidId;
        ssidInfo.icon = userIcon;
        if (secretType == 20) {
            // For type 20 the first character of androidId replaces the prefix chosen above, so
            // androidId must be non-null and non-empty here or substring throws.
            ssidInfo.prefix = ssidInfo.uuid.substring(0, 1);
            SSID = WifiSSIDNameCodec.getInstance().encodeDirectName(ssidInfo);
        } else {
            SSID = WifiSSIDNameCodec.getInstance().encodeWifiApName(ssidInfo);
        }
        return SSID;
    }
}
