/*
 * Describes a share circle served over HTTP. It carries the network SSID and the shared file along
 * with the base circle name and type.
 */
package com.dalbemex.wifi.dao;

import com.dalbemex.nearfield.dao.ShareCircleInfo;

import java.io.File;

public class HttpShareInfo extends ShareCircleInfo{
	private static final long serialVersionUID = -2950523052909200050L;
	public String SSID;
	public File file;
	
	public HttpShareInfo(String shareCirclename, int sharecircletype) {
		super(shareCirclename, sharecircletype);
	}

}
