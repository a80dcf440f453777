/*
 * Message that carries a list of NioFileInfo entries, tagged by the type its constructor sets.
 */
package com.dalbemex.nio.dao.message;

import com.dalbemex.nio.dao.NioFileInfo;

import java.util.List;

public class NioFileListMessage extends NioMessage {
    private static final long serialVersionUID = -4735800689358758928L;
    public List<NioFileInfo> fileinfoList;

    public NioFileListMessage() {
	messageType = 368;
    }
}
