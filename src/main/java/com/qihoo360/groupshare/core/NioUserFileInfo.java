/*
 * Pairs a NioUserInfo with a NioFileInfo in one Serializable value with public, mutable fields;
 * the fixed serialVersionUID keeps its stream identity stable.
 */
package com.qihoo360.groupshare.core;

import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nio.dao.NioFileInfo;

import java.io.Serializable;

public class NioUserFileInfo implements Serializable {
    private static final long serialVersionUID = -7007683885366594713L;
    public NioUserInfo mUserInfo;
    public NioFileInfo mFileInfo;

    public NioUserFileInfo(NioUserInfo userInfo, NioFileInfo fileInfo) {
        mUserInfo = userInfo;
        mFileInfo = fileInfo;
    }
}
