/*
 * Message that carries the list of registered users, tagged by the type its constructor sets.
 */
package com.dalbemex.nio.dao.message;

import com.dalbemex.nearfield.dao.NioUserInfo;

import java.util.List;

public class NioRegisterOKMessage extends NioMessage {

    private static final long serialVersionUID = 8401488498934860584L;

    public List<NioUserInfo> registerinfoList;

    public NioRegisterOKMessage() {
	messageType = 4129;
    }
}
