/*
 * Describes a share circle hosted as a Wi-Fi access point. Its SSID and shared key both come from
 * the circle name through WifiSSIDNameCodec.
 */
package com.dalbemex.wifi.dao;

import com.dalbemex.nearfield.dao.ShareCircleInfo;
import com.dalbemex.wifi.util.WifiSSIDNameCodec;

public class ApShareCircleInfo extends ShareCircleInfo{
	
	private static final long serialVersionUID = -1870277710658071956L;
	public String shareKey ;
	public int secretType = 19;
	public String SSID;
	/** The same value as SSID, under the name the sample screens read. */
	public String ssid;
	/** The local user's nick name, as set by the app. */
	public static String localNickName;
	
	public ApShareCircleInfo(String sharecirclename, int screttype){
		// The circle type is fixed at 16 here, whatever the caller wants.
		super(sharecirclename, 16);
		this.secretType = screttype;
	}
	
	public static void setLocalNickName(String nickName) {
		localNickName = nickName;
	}

	/**
	 * Sets the client limit on the new circle and sets its type to 16 again.
	 */
	public static ApShareCircleInfo createApShareCircleInfo(String sharecirclename, int screttype, int maxClients)
	{
		ApShareCircleInfo apShareCircleInfo = new ApShareCircleInfo(sharecirclename, screttype);
		apShareCircleInfo.maxClients = maxClients;
		apShareCircleInfo.sharecircleType = 16;
		return apShareCircleInfo;
	}
	
	public void genSSIDAndShareKey(){
		// Both SSID fields get the same generated name, and the key is built from that same circle
		// name.
		SSID = ssid = WifiSSIDNameCodec.genSimpleApName(this.shareCircleName);
		shareKey = WifiSSIDNameCodec.generateSharedKey(shareCircleName);
	}
	
	/**
	 * Changes only the name, so SSID and shareKey stay stale until genSSIDAndShareKey runs again.
	 */
	public void updateSharecircleName(String name){
		this.shareCircleName = name;
	}
}
