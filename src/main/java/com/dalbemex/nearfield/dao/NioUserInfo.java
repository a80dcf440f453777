/*
 * Describes a peer by id, account, nickname, head-image index, IP and listening port; copyOf puts
 * all six fields into a new instance.
 */
package com.dalbemex.nearfield.dao;

import java.io.Serializable;

/**
 * The user information in Nio communication
 *
 */
public class NioUserInfo implements Serializable {
	private static final long serialVersionUID = -3785090917168325357L;
	
	public long uni_id;
	public String account;
    public String nickName;
    public int headImageIndex;
    public String ip;
    public int listenPort;
    
    
    public NioUserInfo copyOf() {
    	NioUserInfo copyinfo = new NioUserInfo();
    	copyinfo.uni_id = this.uni_id;
    	copyinfo.account = this.account;
    	copyinfo.nickName = this.nickName;
    	copyinfo.headImageIndex = this.headImageIndex;
    	copyinfo.ip = this.ip;
    	copyinfo.listenPort = this.listenPort;
    	return copyinfo;
    }

	@Override
	public boolean equals(Object o) {
		// The argument is cast without a type check: null gives false, and another type throws
		// ClassCastException. IP and port are not compared, so the same user at a new address
		// still counts as equal.
		NioUserInfo userinfo = (NioUserInfo) o;
		return userinfo != null && userinfo.uni_id == uni_id
				&& (account == null ? userinfo.account == null : account.equals(userinfo.account))
				&& (nickName == null ? userinfo.nickName == null : nickName.equals(userinfo.nickName))
				&& userinfo.headImageIndex == headImageIndex;
	}

	@Override
	public int hashCode() {
		// Keeps only the low 32 bits of uni_id, so 4294967297 hashes to 1. Equal objects share
		// uni_id, so they always hash alike.
		return (int) uni_id;
	}
    
}
