/*
 * Builds the message objects that two users exchange, and defines the int codes used with them.
 * Each gen method creates a new message, sets its sender and target user, and fills the fields of
 * that message kind from its arguments. Arguments are not checked, so nulls are stored as given.
 * The builders never read the int constants themselves; callers pass them in, for example as the
 * commandType of a command message.
 */
package com.dalbemex.nio.util;

import com.dalbemex.nearfield.dao.NioUserInfo;
import com.dalbemex.nio.dao.NioFileInfo;
import com.dalbemex.nio.dao.message.NioByteMessage;
import com.dalbemex.nio.dao.message.NioCommandMessage;
import com.dalbemex.nio.dao.message.NioFileCommandMessage;
import com.dalbemex.nio.dao.message.NioFileListMessage;
import com.dalbemex.nio.dao.message.NioFileSendMessage;
import com.dalbemex.nio.dao.message.NioFileThumbnailMessage;
import com.dalbemex.nio.dao.message.NioOpTypeMessage;
import com.dalbemex.nio.dao.message.NioRegisterInfoMessage;
import com.dalbemex.nio.dao.message.NioRegisterOKMessage;
import com.dalbemex.nio.dao.message.NioTextMessage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

public class NioMessageUtil {

	/**
	 * Several codes below are built by adding to another code, so changing a base value moves
	 * every value built on it. Here TYPE_REGISTER_OK is 0x1020 + 1 = 0x1021, which falls between
	 * this group and NIO_COMMAND_REQUEST_REGISTER at 0x1030.
	 */
	public static final int NIO_COMMAND_REQUEST_OPTYPE = 0x1020;
	public static final int TYPE_MESSAGE_OPTYPE = 0x0100;
	
	public static final int NIO_COMMAND_REQUEST_REGISTER = 0x1030;
	public static final int TYPE_REGISTER_OK = NIO_COMMAND_REQUEST_OPTYPE + 1;
	
	
	public static final int NIO_COMMAND_QUIT_NORMAL = 0x1040;
	public static final int NIO_COMMAND_QUIT_NORMAL_OK = 0x1050;

	/**
	 * Each processor code is its base plus one: 0x1040 + 1 = 0x1041 and 0x1050 + 1 = 0x1051.
	 */
	public static final int NIO_COMMAND_PROCESSOR_QUIT_NORMAL = NIO_COMMAND_QUIT_NORMAL + 1;
	public static final int NIO_COMMAND_PROCESSOR_QUIT_NORMAL_OK = NIO_COMMAND_QUIT_NORMAL_OK + 1;
	
	public static final int NIO_COMMAND_ALIVE = 0x1010;
	public static final int NIO_COMMAND_ALIVE_OK = NIO_COMMAND_ALIVE + 1;

	
	public static final int NIO_COMMAND_FILE_REQUEST = 0x1103;
	public static final int NIO_COMMAND_FILE_SEND_READY = 0x1105;
	/**
	 * These values form a chain from 0x1105: receive-ready is 0x1106, remote-receive-ok 0x1107,
	 * not-found 0x1108 and invalid 0x1109. Inserting or removing a link shifts every later value.
	 */
	public static final int NIO_COMMAND_FILE_RECEIVE_READY = NIO_COMMAND_FILE_SEND_READY + 1;
	public static final int NIO_COMMAND_FILE_REMOTE_RECEIVE_OK = NIO_COMMAND_FILE_RECEIVE_READY + 1;
	public static final int NIO_COMMAND_FILE_NOT_FOUND = NIO_COMMAND_FILE_REMOTE_RECEIVE_OK + 1;
	public static final int NIO_COMMAND_FILE_INVALID = NIO_COMMAND_FILE_NOT_FOUND + 1;
	
	public static final int NIO_COMMAND_FILE_THUMBNAIL_REQUEST = 0x1120;
	public static final int NIO_COMMAND_FILE_THUMBNAIL_NOT_FOUND = NIO_COMMAND_FILE_THUMBNAIL_REQUEST + 1;
	
	public static final int NIO_COMMAND_FILE_CANCEL_SEND = 0x1150;
	public static final int NIO_COMMAND_FILE_CANCEL_SEND_OK = NIO_COMMAND_FILE_CANCEL_SEND + 1;
	public static final int NIO_COMMAND_FILE_SEND_FAILED = 0x00011051;

	/**
	 * Cancel-all starts at 0x1153 and its OK reply is 0x1154, just above the single-cancel pair at
	 * 0x1150 and 0x1151.
	 */
	public static final int NIO_COMMAND_FILE_CANCEL_SEND_ALL = 0x1153;
	public static final int NIO_COMMAND_FILE_CANCEL_SEND_ALL_OK = NIO_COMMAND_FILE_CANCEL_SEND_ALL + 1;
	
	public static final int TYPE_MESSAGE_COMMAND = 0x0130;
	/**
	 * Message type codes are offsets from 0x0130: file command 0x0140, text 0x0150, thumbnail
	 * 0x0160, file list 0x0170 and file send 0x0180, with register info below it at 0x0120. A new
	 * offset must not repeat one of these, or two types would share a value.
	 */
	public static final int TYPE_MESSAGE_FILE_COMMAND = TYPE_MESSAGE_COMMAND + 0x0010;
	
	public static final int TYPE_MESSAGE_FILE_THUMBNAIL = TYPE_MESSAGE_COMMAND + 0x0030;
	public static final int TYPE_MESSAGE_FILE_LIST = TYPE_MESSAGE_COMMAND + 0x0040;
	public static final int TYPE_MESSAGE_TEXT = TYPE_MESSAGE_COMMAND + 0x0020;
	public static final int TYPE_MESSAGE_FILE_SEND = TYPE_MESSAGE_COMMAND + 0x0050;
	
	public static final int TYPE_MESSAGE_BYTE = 0x0210;
	
	
	public static final int TYPE_REGISTER_INFO = TYPE_MESSAGE_COMMAND - 0x0010;
	
	public static final int CHANNEL_OP_TYPE_MESSAGE = 0x0001;
	public static final int CHANNEL_OP_TYPE_FILE = 0x0002;
	
	
	
	/**
	 * Sets only the sender, the target and commandType. Any int is accepted, so the caller must
	 * pass the intended command code.
	 */
	public static NioCommandMessage genCommandMessage(NioUserInfo fromUserInfo, NioUserInfo targetUserInfo , int commandType){
		
		NioCommandMessage commandMessage = new NioCommandMessage();
		commandMessage.fromUser = fromUserInfo;
		commandMessage.commandType = commandType;
		commandMessage.toUser = targetUserInfo;
		
		return commandMessage;
	}
	
	
	public static NioTextMessage genTextMessage(NioUserInfo fromUserInfo, NioUserInfo targetUserInfo, String text){
		
		NioTextMessage textMessage = new NioTextMessage();
		textMessage.fromUser = fromUserInfo;
		textMessage.text = text;
		textMessage.toUser = targetUserInfo;
		return textMessage;
	}
	
	public static NioRegisterInfoMessage genRegisterMessage(NioUserInfo fromUserInfo, NioUserInfo targetUserInfo){
		NioRegisterInfoMessage registerInfo = new NioRegisterInfoMessage();
		registerInfo.fromUser = fromUserInfo;
		registerInfo.toUser = targetUserInfo;
		return registerInfo;
	}
	
	/**
	 * The list is stored by reference, so any later change the caller makes to it also shows in
	 * the message.
	 */
	public static NioRegisterOKMessage genRegisterOKMessage(NioUserInfo fromUserInfo, NioUserInfo targetUserInfo, List<NioUserInfo> registerinfoList){
		NioRegisterOKMessage registerOKInfo = new NioRegisterOKMessage();
		registerOKInfo.fromUser = fromUserInfo;
		registerOKInfo.toUser = targetUserInfo;
		registerOKInfo.registerinfoList = registerinfoList;
		return registerOKInfo;
	}
	
	
	public static NioFileListMessage genFileListMessage(NioUserInfo fromUserInfo, NioUserInfo targetUserInfo, List<NioFileInfo> fileinfoList){
		
		NioFileListMessage fileListMessage = new NioFileListMessage();
		fileListMessage.fromUser = fromUserInfo;
		fileListMessage.fileinfoList = fileinfoList;
		fileListMessage.toUser = targetUserInfo;
		return fileListMessage;
	}
	
	/**
	 * Returns null, not an exception, when no file exists at thumbnailPath, so callers must check
	 * the result before using it. Otherwise the whole file is read into thumbnailByte as one array
	 * sized from the file length.
	 */
	public static NioFileThumbnailMessage genFileThumbnailMessage(NioUserInfo fromUserInfo, NioUserInfo targetUserInfo, NioFileInfo fileinfo, String thumbnailPath) throws IOException{
		
		NioFileThumbnailMessage fileThumbnailMessage = null;
		File thumbnailFile = new File(thumbnailPath);
		if(thumbnailFile.exists()){
			fileThumbnailMessage = new NioFileThumbnailMessage();
			fileThumbnailMessage.fromUser = fromUserInfo;
			// The length is cast to int, so the thumbnail must fit in a single array. readFully
			// then fills every byte, or throws EOFException if the file ends sooner.
			fileThumbnailMessage.thumbnailByte = new byte[(int) thumbnailFile.length()];
			RandomAccessFile raFile = new RandomAccessFile(thumbnailFile, "r");
			try {
				raFile.readFully(fileThumbnailMessage.thumbnailByte);
			} finally {
				// Closing in finally releases the file handle even when the read throws; the
				// IOException still reaches the caller.
				raFile.close();
			}
			
			fileThumbnailMessage.fileinfo = fileinfo;
			
			fileThumbnailMessage.toUser = targetUserInfo;
		}
		
		
		return fileThumbnailMessage;
	}
	
	/**
	 * Works like genCommandMessage but also carries sessionID and fileinfo. cmdType is stored in
	 * the commandType field.
	 */
	public static NioFileCommandMessage genFileCommandMessage(long sessionID, NioUserInfo fromUserInfo, NioUserInfo targetUserInfo, int cmdType, NioFileInfo fileinfo){
		
		NioFileCommandMessage fileCommandMessage = new NioFileCommandMessage();
		fileCommandMessage.fromUser = fromUserInfo;
		fileCommandMessage.commandType = cmdType;
		fileCommandMessage.sessionID = sessionID;
		fileCommandMessage.fileinfo = fileinfo;
		fileCommandMessage.toUser = targetUserInfo;
		return fileCommandMessage;
	}
	
	/**
	 * Only identifying fields are stored (file id, name and path); no file content is read here.
	 */
	public static NioFileSendMessage genFileSendMessage(NioUserInfo fromUserInfo, NioUserInfo targetUserInfo, long fileID, String fileName, String filePath){
		NioFileSendMessage fileSendMessage = new NioFileSendMessage();
		fileSendMessage.fromUser = fromUserInfo;
		fileSendMessage.fileID = fileID;
		fileSendMessage.fileName = fileName;
		fileSendMessage.filePath = filePath;
		fileSendMessage.toUser = targetUserInfo;
		return fileSendMessage;
	}
	
	/**
	 * optype is stored as given; the values declared above for it are CHANNEL_OP_TYPE_MESSAGE (1)
	 * and CHANNEL_OP_TYPE_FILE (2).
	 */
	public static NioOpTypeMessage genOptypeMessage(long sessionID, NioUserInfo fromUserInfo, NioUserInfo targetUserInfo, int optype){
		NioOpTypeMessage optypeMessage = new NioOpTypeMessage();
		optypeMessage.fromUser = fromUserInfo;
		optypeMessage.sessionID = sessionID;
		optypeMessage.optype = optype;
		
		optypeMessage.toUser = targetUserInfo;
		
		return optypeMessage;
	}
	
	
	/**
	 * The array reference is stored as is, so later writes the caller makes to the array change
	 * the message's data.
	 */
	public static NioByteMessage genByteMessage(NioUserInfo fromUserInfo, NioUserInfo targetUserInfo, byte[] messageData){
		NioByteMessage byteMessage = new NioByteMessage();
		byteMessage.fromUser = fromUserInfo;
		byteMessage.messageData = messageData;
		byteMessage.toUser = targetUserInfo;
		return byteMessage;
	}
	
	public static NioByteMessage genByteMessage(long messageID, NioUserInfo fromUserInfo, NioUserInfo targetUserInfo, byte[] messageData){
		// Builds through the three-argument overload and then sets messageID, so both overloads
		// fill the same fields except the id.
		NioByteMessage byteMessage =  genByteMessage(fromUserInfo, targetUserInfo, messageData);
		byteMessage.messageID = messageID;
		return byteMessage;
	}
	
	
	
}
