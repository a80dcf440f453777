/*
 * Serializable base record for a share circle: its name, a type code (16 AP, 17 P2P, 18 Wi-Fi), an
 * optional share key and accepted and maximum client counts.
 */
package com.qihoo360.xysdk.wifi.dao;

import java.io.Serializable;

public class ShareCircleInfo implements Serializable {
	private static final long serialVersionUID = -1325741244145005017L;
	public static final int SHARECIRCLE_TYPE_AP = 16;
	public static final int SHARECIRCLE_TYPE_P2P = 17;
	public static final int SHARECIRCLE_TYPE_WIFI = 18;

	public String shareKey;
	public int sharecircleType = SHARECIRCLE_TYPE_AP;
	public String shareCircleName;

	public int acceptedClients;
	public int maxClients;

	public ShareCircleInfo(String shareCirclename, int sharecircletype) {
		shareCircleName = shareCirclename;
		sharecircleType = sharecircletype;
		acceptedClients = 0;
		maxClients = 0;
	}

	/**
	 * True once accepted reaches max, e.g. 3 of 3; with both still 0 from the constructor a new
	 * circle counts as full.
	 */
	public boolean isFull() {
		return (acceptedClients >= maxClients);
	}
}
