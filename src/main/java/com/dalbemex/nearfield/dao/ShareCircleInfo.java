/*
 * Describes a share circle by name, type code and client counts; the constructor sets the name and
 * type and zeroes both counts.
 */
package com.dalbemex.nearfield.dao;

import java.io.Serializable;

/**
 * The Information of ShareCircle
 *
 */
public class ShareCircleInfo implements Serializable {
	
	public static final int SHARECIRCLE_TYPE_AP = 16;
	public static final int SHARECIRCLE_TYPE_P2P = 17;
	public static final int SHARECIRCLE_TYPE_WIFI = 18;
	
	private static final long serialVersionUID = -1325741244145005017L;
	
	public String shareCircleName;
	public int sharecircleType = SHARECIRCLE_TYPE_AP;
	public int acceptedClients;
	public int maxClients;
    public ShareCircleInfo(String shareCirclename, int sharecircletype) {
		super();
		this.shareCircleName = shareCirclename;
		this.sharecircleType = sharecircletype;
		this.acceptedClients = 0;
		this.maxClients = 0;
	}
	public boolean isFull() {
		// Reports full once accepted clients reach the limit, so a new circle whose maxClients is
		// still 0 is already full. With maxClients 4, three accepted gives false and four gives
		// true.
		return acceptedClients >= maxClients;
	}
}
