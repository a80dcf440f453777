/*
 * Coordinates peer-to-peer file transfer between devices on a local network. A socket channel
 * carries JSON SocketMessage commands for group membership and file lists, while file bodies and
 * thumbnails move over HTTP: NanoHTTPServer serves them on the sender and NanoHTTPClient fetches
 * them on the receiver. One device builds the socket server and the others connect to it; the
 * server answers JION and broadcasts the member list, and turns disconnects into GROUP_REMOVE.
 * startSendFileList records history rows and sends FILE_LIST to each user; recvFileList queues the
 * entries and, through the handler, starts one thumbnail fetch and one file fetch at a time, each
 * completion pulling the next. Per-peer byte totals live in UserCenter.userTotalProgressesMap and
 * per-file state in DataCenter's history items and database, with continueDownload resuming
 * interrupted receives from offsets computed from partial files.
 */
package com.qihoo360.feichuan.datatransfer;

import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.qihoo360.feichuan.FastTransferApplication;
import com.qihoo360.feichuan.business.media.model.FileBaseInfo;
import com.qihoo360.feichuan.business.media.model.ImageInfo;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.engine.UserCenter;
import com.qihoo360.feichuan.env.AppEnv;
import com.qihoo360.feichuan.model.History_FileInfo;
import com.qihoo360.feichuan.model.History_GroupInfo;
import com.qihoo360.feichuan.model.History_Item;
import com.qihoo360.feichuan.model.User;
import com.qihoo360.feichuan.model.UserTotalProgress;
import com.qihoo360.feichuan.util.DBGlobalThread;
import com.qihoo360.feichuan.util.FileUtils;
import com.qihoo360.feichuan.util.ImageUtils;
import com.qihoo360.feichuan.util.Md5Util;
import com.qihoo360.feichuan.util.OSUtils;
import com.qihoo360.feichuan.util.SDCardUtils;
import com.qihoo360.feichuan.util.Utils;
import com.qihoo360.qikulog.Log;
import com.qihoo360.xysdk.httpd.callback.HttpClientCallback;
import com.qihoo360.xysdk.httpd.client.NanoHTTPClient;
import com.qihoo360.xysdk.httpd.server.NanoHTTPServer;
import com.qihoo360.xysdk.socket.SocketManager;
import com.qihoo360.xysdk.socket.SocketMessage;
import com.qihoo360.xysdk.socket.callback.SocketClientCallback;
import com.qihoo360.xysdk.socket.callback.SocketServerCallback;
import com.qihoo360.xysdk.vendor.socket.util.CharsetUtil;
import com.qihoo360.xysdk.vendor.socket.util.IPUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DataTransferCenter extends Service {
    private static String TAG = DataTransferCenter.class.getName();
    private static DataTransferCenter instance;

    /**
     * Listeners for connection and download-start events; registering ignores duplicates, and
     * every network callback iterates this list directly.
     */
    private List<DataTransferCallBack> dataTransferCallBacks = new ArrayList<>();
    /**
     * Listeners for per-file progress, thumbnail, failure and re-download events, fed both by the
     * HTTP server's send callbacks and by the HTTP client's download callbacks.
     */
    private List<SendOrRecvFileProgressCallback> sendOrRecvFileProgressCallbacks = new ArrayList<>();

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs this object; background threads post 101 and 102 here so that starting downloads
     * and building the socket server run on that thread.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted from the database executor in recvFileList once history has been
                // refreshed and storage is sufficient. Listeners are told a file was added, then
                // the thumbnail queue and the file queue are each started; both starts return at
                // once if a fetch of their kind is already running.
                case 101: {
                    if (sendOrRecvFileProgressCallbacks != null) {
                        for (SendOrRecvFileProgressCallback callBack : sendOrRecvFileProgressCallbacks) {
                            callBack.onDownFileAdded();
                        }
                    }
                    startDownLoadThumb();
                    startDownLoad();
                    break;
                }

                // Posted by prepareBuildSocketServer after its address wait, so the server is
                // created on the handler's thread rather than on the waiting thread.
                case 102: {
                    buildSocketServer();
                    break;
                }
            }
        }
    };

    /**
     * True after buildSocketServer and false after connectSocketServer; startSendFileList passes
     * it to OSUtils.getLocalIpAddress when the own IP is empty, matching the true and false
     * arguments the server and client paths use.
     */
    public boolean isServer = false;
    /**
     * Used with currentDirCount to name album folders in startSendFileList: it holds the last
     * minute-resolution timestamp used, so a second album in the same minute gets a numeric
     * suffix.
     */
    private String lastCreateDirTime = "";
    private int currentDirCount = 0;
    private boolean sendingFileFlag = false;
    /**
     * Allows only one file download at a time. startDownLoad sets it after issuing a request; the
     * download OK, count-OK and error callbacks or clearState clear it, and each of those
     * callbacks then calls startDownLoad for the next queued file.
     */
    private boolean downloadingFileFlag = false;
    /**
     * Same one-at-a-time rule for thumbnail fetches, cleared in getFileThumbnail's callbacks or
     * when the thumbnail is already on disk.
     */
    private boolean downloadingFileThumbFlag = false;
    private SendOrRecvFileProgressCallback historySendOrRecvFileProgressCallback;
    private BitmapFactory.Options options = null;

    public DataTransferCenter() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, but every binder hands back this same service object.
        return new MsgBinder();
    }

    public class MsgBinder extends Binder {
        public DataTransferCenter getService() {
            return DataTransferCenter.this;
        }
    }

    /**
     * A callback already in the list is not added again, so registering twice still yields one
     * notification per event.
     */
    public void addDataTransferCallBack(DataTransferCallBack dataTransferCallBack) {
        if (!dataTransferCallBacks.contains(dataTransferCallBack)) {
            dataTransferCallBacks.add(dataTransferCallBack);
        }
    }

    public void removeDataTransferCallBack(DataTransferCallBack dataTransferCallBack) {
        if (dataTransferCallBacks.contains(dataTransferCallBack)) {
            dataTransferCallBacks.remove(dataTransferCallBack);
        }
    }

    public void addSendOrRecvFileProgressCallback(SendOrRecvFileProgressCallback sendOrRecvFileProgressCallback) {
        if (!sendOrRecvFileProgressCallbacks.contains(sendOrRecvFileProgressCallback)) {
            sendOrRecvFileProgressCallbacks.add(sendOrRecvFileProgressCallback);
        }
    }

    public void removeSendOrRecvFileProgressCallback(SendOrRecvFileProgressCallback sendOrRecvFileProgressCallback) {
        if (sendOrRecvFileProgressCallbacks.contains(sendOrRecvFileProgressCallback)) {
            sendOrRecvFileProgressCallbacks.remove(sendOrRecvFileProgressCallback);
        }
    }

    public SendOrRecvFileProgressCallback getHistorySendOrRecvFileProgressCallback() {
        return historySendOrRecvFileProgressCallback;
    }

    public void setHistorySendOrRecvFileProgressCallback(SendOrRecvFileProgressCallback historySendOrRecvFileProgressCallback) {
        this.historySendOrRecvFileProgressCallback = historySendOrRecvFileProgressCallback;
    }

    /**
     * Lazily creates one shared object on the first call; the lock keeps two concurrent first
     * calls from each creating one.
     */
    public static synchronized DataTransferCenter getInstance() {
        if (instance == null) {
            instance = new DataTransferCenter();
        }
        return instance;
    }

    /**
     * Restarts the HTTP server by stopping and then starting it, and detects failure through
     * mIsRunning. The progress callback is attached only after a successful start, so a false
     * return means this call registered no callback.
     */
    public boolean startHttpServer() {
        NanoHTTPServer.getInstance().stop();
        NanoHTTPServer.getInstance().start();
        if (!NanoHTTPServer.getInstance().mIsRunning) {
            Log.e(TAG, "startHttpServer 失败 >" + NanoHTTPServer.getInstance().getHostname() + "/" + NanoHTTPServer.getInstance().getMyPort());
            return false;
        } else {
            Log.i(TAG, "startHttpServer  ip=" + NanoHTTPServer.getInstance().getHostname() + " port=" + NanoHTTPServer.getInstance().getMyPort());
        }

        NanoHTTPServer.getInstance().setHttpServerCallback(new NanoHTTPServer.HttpServerCallback() {

            @Override
            public void onSendFileOK(String ip, String fileName, String fileMd5) {
                Log.i(TAG, "onSendFileOK" + fileName + ":" + fileMd5);
            }

            @Override
            public void onSendFilesCountOK(List<History_FileInfo> fileInfos, int currentCount, String parentFileMd5) {

            }

            // Runs on the sending side while a peer pulls a file. The progress entry is keyed by
            // the requesting peer's IP, and the speed value is added to its currentDownloadSize
            // and to DataCenter.curDownSize, so those totals grow by whatever the server reports
            // each time. Any exception is caught and logged, so one bad update does not stop later
            // callbacks.
            @Override
            public void onSendFileProgress(final String ip, final String filePath, final String fileMd5, final long totalSize, final long currentSize, long speed) {
                try {
                    if (currentSize >= totalSize) {
                        Log.i(TAG, "Send OK " + filePath + " totalSize=" + totalSize + " currentSize=" + currentSize);
                    }
                    UserTotalProgress uprogress = UserCenter.getInstance().userTotalProgressesMap.get(ip);
                    if (uprogress != null) {
                        uprogress.currentDownloadSize += speed;
                        DataCenter.getInstance().curDownSize += speed;
                        uprogress.updateTaskTime = System.currentTimeMillis();
                    }
                    // The own user record is reread from the database on each call; only
                    // totalSendSize is raised, and totalRecvSize is set to -1 before
                    // updateUserSRSizeInfo writes the record.
                    final User user = DataCenter.getInstance().getDbOperator().getUserInfo(UserCenter.getInstance().getSelf().userId);
                    user.totalSendSize += speed;
                    user.totalRecvSize = -1;

                    DataCenter.getInstance().getDbOperator().updateUserSRSizeInfo(user);

                    // Only the first history item with dataType 1 and this md5 is updated: it
                    // takes the new byte count and state 1, or state 2 once currentSize reaches
                    // totalSize.
                    for (History_Item item : DataCenter.getInstance().getHistoryItems()) {
                        if (item.dataType == 1 && item.fileInfo.md5.equals(fileMd5)) {
                            item.fileInfo.downloadSize = currentSize;
                            item.fileInfo.state = 1;
                            item.fileInfo.speed = speed;
                            // On completion the peer's total is corrected by the difference
                            // between the real and the announced size, except for ALBUM and
                            // DIR_ALBUM, whose size is a sum of children. For example, a file
                            // announced as 1000 bytes that ends at 1200 adds 200 to
                            // totalDownloadSize.
                            if (currentSize >= totalSize) {
                                if (!item.fileInfo.fileType.equals("ALBUM") && !item.fileInfo.fileType.equals("DIR_ALBUM")) {
                                    uprogress.totalDownloadSize += (totalSize - item.fileInfo.fileSize);
                                }
                                item.fileInfo.fileSize = totalSize;//实际文件校准长度
                                item.fileInfo.state = 2;
                            }
                            Log.i(TAG, "Send OK updateFileInfoStateAndSize" + filePath+" totalSize="+totalSize+ " currentSize="+ currentSize);

                            DataCenter.getInstance().getDbOperator().updateFileInfoStateAndSize(item.fileInfo);
                            break;
                        }
                    }

                    if (sendOrRecvFileProgressCallbacks != null) {
                        for (SendOrRecvFileProgressCallback callBack : sendOrRecvFileProgressCallbacks) {
                            String fileName = FileUtils.getFileName(filePath);
                            callBack.onSendProgress(ip, fileName, fileMd5, totalSize, currentSize, speed);
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "onSendFileProgress" + e.getLocalizedMessage());
                }
            }

            // Reports that one more child of a grouped send finished: the parent item's
            // subDownCount becomes the server's count, and listeners get the same
            // onDownLoadOrSendCountProgress call that the download side uses.
            @Override
            public void onSendFileCountOK(String ip, String fileName, String parentFileMd5, int currentCount, String subFileMd5) {
                for (History_Item item : DataCenter.getInstance().getHistoryItems()) {
                    if (item.dataType == 1 && item.fileInfo.md5.equals(parentFileMd5)) {
                        item.fileInfo.subDownCount = "" + currentCount;
                        break;
                    }
                }
                if (sendOrRecvFileProgressCallbacks != null) {
                    for (SendOrRecvFileProgressCallback callBack : sendOrRecvFileProgressCallbacks) {
                        callBack.onDownLoadOrSendCountProgress(ip, fileName, parentFileMd5, currentCount, subFileMd5);
                    }
                }
            }
        });
        return true;
    }


    public void stopSocketServer() {
        SocketManager.getInstance().stopServer();
    }

    /**
     * Builds the listening side of the group. Each incoming text is parsed as a SocketMessage and
     * dispatched on cmd; the file-related commands use the same handlers as the client path in
     * connectSocketServer, so a device reacts the same way to them on either side.
     */
    public void buildSocketServer() {
        SocketServerCallback socketCallback = new SocketServerCallback() {
            @Override
            public void onRecvClientMessage(String message) {
                Gson gson = new Gson();
                SocketMessage msg = gson.fromJson(message, SocketMessage.class);
                // A peer announces itself with its own User as JSON. While fewer than four users
                // are connected, the server replies JION_ADD with its own User, records the peer,
                // then broadcasts GROUP_ADD with the full list. At four or more it replies
                // REFUSE_ADD and records nothing.
                if (msg.cmd.equals("JION")) {
                    User user = gson.fromJson(msg.data, User.class);
                    //限制4台手机同时连接上传
                    Log.i(TAG, "连接用户数量" + UserCenter.getInstance().userList.size());
                    if (UserCenter.getInstance().userList.size() < 4) {
                        // The own address is refreshed before sending, so the joining peer
                        // receives the current one both as the message's fromip and inside the
                        // User.
                        UserCenter.getInstance().getSelf().ipAddr = OSUtils.getLocalIpAddress(true);
                        String userJson = gson.toJson(UserCenter.getInstance().getSelf());
                        SocketMessage message1 = new SocketMessage();
                        message1.toip = msg.fromip;
                        message1.fromip = UserCenter.getInstance().getSelf().ipAddr;
                        message1.data = userJson;
                        message1.cmd = "JION_ADD";
                        SocketManager.getInstance().sendMessage(message1);
                        for (User us : UserCenter.getInstance().userList) {
                            if (TextUtils.equals(user.userId, us.userId)) {
                                UserCenter.getInstance().userList.remove(user);
                                break;
                            }
                        }
                        // The peer is appended to userList and stored through updateOrSaveUserInfo
                        // before the broadcast, so the list sent next already includes it.
                        UserCenter.getInstance().userList.add(user);
                        Log.i(TAG, "JION " + user.displayName + " " + user.uuid);
                        DataCenter.getInstance().getDbOperator().updateOrSaveUserInfo(user);

                        // GROUP_ADD goes to every connected client with userList serialised as a
                        // JSON array, the shape that the client's GROUP_ADD branch parses element
                        // by element.
                        SocketMessage addmessage = new SocketMessage();
                        addmessage.toip = "all";
                        addmessage.fromip = UserCenter.getInstance().getSelf().ipAddr;
                        addmessage.data = gson.toJson(UserCenter.getInstance().userList);
                        addmessage.cmd = "GROUP_ADD";
                        SocketManager.getInstance().sendMessageAllClients(addmessage);
                        if (dataTransferCallBacks != null) {
                            for (DataTransferCallBack callBack : dataTransferCallBacks) {
                                callBack.onOneClientConnected(user);
                            }
                        }
                    } else {
                        Log.e(TAG, "连接用户已满，不再接受连接");
                        UserCenter.getInstance().getSelf().ipAddr = OSUtils.getLocalIpAddress(true);
                        String userJson = gson.toJson(UserCenter.getInstance().getSelf());
                        SocketMessage message1 = new SocketMessage();
                        message1.toip = msg.fromip;
                        message1.fromip = UserCenter.getInstance().getSelf().ipAddr;
                        message1.data = userJson;
                        message1.cmd = "REFUSE_ADD";
                        SocketManager.getInstance().sendMessage(message1);
                    }
                } else if (msg.cmd.equals("GROUP_REMOVE")) {
                    // A departing client announces itself. The match is by userId, and listeners
                    // are called even when no entry matched, in which case they receive null.
                    User user = gson.fromJson(msg.data, User.class);
                    //移除用户
                    User rmUser = null;
                    for (User tuser : UserCenter.getInstance().userList) {
                        if (user.userId.equals(tuser.userId)) {
                            rmUser = tuser;
                            break;
                        }
                    }
                    if (rmUser != null) {
                        UserCenter.getInstance().userList.remove(rmUser);
                        Log.i(TAG, "GROUP_REMOVE " + user.displayName + " " + user.uuid);
                    }
                    for (DataTransferCallBack callBack : dataTransferCallBacks) {
                        callBack.onOneClientDisConnected(rmUser);
                    }
                } else if (msg.cmd.equals("FILE_LIST")) {
                    recvFileList(msg);
                } else if (msg.cmd.equals("FILE_LIST_RECV")) {

                } else if (msg.cmd.equals("FILE_SEND")) {

                } else if (msg.cmd.equals("FILE_RECV_OK")) {
                    // A receiver's FILE_RECV_OK, sent from getFileByHttpUrl's OK callback, only
                    // clears sendingFileFlag; the FILE_LIST_RECV and FILE_SEND branches above take
                    // no action.
                    sendingFileFlag = false;
                } else if (msg.cmd.equals("FILE_RECV_ERR")) {
                    // The remaining branches carry the resume protocol: FILE_RECV_ERR marks a
                    // failed send, FILE_RELOAD asks this side to resume a receive,
                    // FILE_RELOAD_FAILE says the peer no longer has that task,
                    // FILE_RELOAD_PROGRESS merges resumed sizes, and FILE_RELOAD_SYNC_LIST_STATE
                    // resets states to 0.
                    recvFileErrMsg(msg);
                } else if (msg.cmd.equals("FILE_RELOAD")) {
                    recvReLoadFileMsg(msg);
                } else if (msg.cmd.equals("FILE_RELOAD_FAILE")) {
                    recvReloadFileFailed(msg);
                } else if (msg.cmd.equals("FILE_RELOAD_PROGRESS")) {
                    recvReDownFileSizeMsg(msg);
                } else if (msg.cmd.equals("FILE_RELOAD_SYNC_LIST_STATE")) {
                    recvSyncFileStateListMsg(msg);
                }
            }

            // Called by the socket layer when a client drops. The peer's byte totals are zeroed
            // first, whether or not any listener is registered; the user with that IP is then
            // looked up in userList.
            @Override
            public void onClientDisConnected(String ip) {
                Log.e(TAG, "onClientDisConnected ");
                UserTotalProgress uprogress = UserCenter.getInstance().userTotalProgressesMap.get(ip);
                if (uprogress != null) {
                    uprogress.totalDownloadSize = 0;//清空下载信息
                    uprogress.currentDownloadSize = 0;
                }
                if (dataTransferCallBacks != null) {
                    User user = null;
                    boolean flag = false;
                    for (User tuser : UserCenter.getInstance().userList) {
                        if (tuser.ipAddr.equals(ip)) {
                            user = tuser;
                            flag = true;
                            break;
                        }
                    }
                    // A matched user is removed once, every listener is told, and GROUP_REMOVE
                    // carrying that user is broadcast so the remaining clients drop it too.
                    if (flag) {
                        UserCenter.getInstance().userList.remove(user);
                        for (DataTransferCallBack callBack : dataTransferCallBacks) {
                            callBack.onOneClientDisConnected(user);
                        }
                        Gson gson = new Gson();
                        SocketMessage rmmessage = new SocketMessage();
                        rmmessage.toip = "all";
                        rmmessage.fromip = UserCenter.getInstance().getSelf().ipAddr;
                        rmmessage.data = gson.toJson(user);
                        rmmessage.cmd = "GROUP_REMOVE";
                        SocketManager.getInstance().sendMessageAllClients(rmmessage);
                    }
                }
            }

            @Override
            public void onClientConnected(String ip) {
                Log.i(TAG, "onClientConnected " + ip);
            }
        };
        // The heartbeat payload is the UTF-8 bytes of a fixed label; the client side sends a
        // different label.
        byte[] heartBeatInfo = CharsetUtil.stringToData("ServerHeartBeat", "UTF-8");
        // Listens on port 22360, the same port that connectSocketServer dials.
        SocketManager.getInstance().createServer(22360, socketCallback, heartBeatInfo);
        isServer = true;
    }

    /**
     * Waits briefly for a LAN address before building the server. If the first lookup is empty, it
     * retries at most twice, sleeping 100 ms after each empty result, then posts 102 whatever the
     * outcome, so the server is built even when no address was found. The address read here is not
     * kept; later code looks it up again.
     */
    public void prepareBuildSocketServer() {
        new Thread() {
            @Override
            public void run() {
                String serverIp = IPUtil.getLocalIPAddress(true);
                //尝试2次获取局域网地址
                if (TextUtils.isEmpty(serverIp)) {
                    int retryCount = 2;
                    while (retryCount-- > 0) {
                        if (TextUtils.isEmpty(IPUtil.getLocalIPAddress(true))) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            break;
                        }
                    }
                }
                mhandler.sendEmptyMessage(102);
            }
        }.start();
    }

    /**
     * Joins a group as a client. Once connected, onConnectedServer sends JION with the own User.
     * The server answers with JION_ADD or REFUSE_ADD, GROUP_ADD then lists all members, and
     * GROUP_REMOVE or a lost connection shrinks the local userList.
     */
    public void connectSocketServer(final String ip) {
        SocketClientCallback socketClientCallback = new SocketClientCallback() {
            @Override
            public void onRecvServerMessage(String message) {
                Gson gson = new Gson();

                SocketMessage msg = gson.fromJson(message, SocketMessage.class);
                // JION_ADD carries the server's own User, which is added to userList and saved,
                // and listeners get onConnectedServer with it. This check is a separate if, so the
                // else-if chain below still runs but matches nothing for this command.
                if (msg.cmd.equals("JION_ADD")) {
                    User user = gson.fromJson(msg.data, User.class);
                    for (User us : UserCenter.getInstance().userList) {
                        if (TextUtils.equals(user.userId, us.userId)) {
                            UserCenter.getInstance().userList.remove(user);
                            break;
                        }
                    }
                    Log.i(TAG, "JION_ADD " + user.displayName + " " + user.userId);
                    UserCenter.getInstance().userList.add(user);


                    DataCenter.getInstance().getDbOperator().updateOrSaveUserInfo(user);

                    for (DataTransferCallBack callBack : dataTransferCallBacks) {
                        callBack.onConnectedServer(user);
                    }
                }

                if (msg.cmd.equals("REFUSE_ADD")) {
                    User user = gson.fromJson(msg.data, User.class);
                    for (DataTransferCallBack callBack : dataTransferCallBacks) {
                        callBack.onRefuseConnect(user);
                    }
                } else if (msg.cmd.equals("GROUP_ADD")) {
                    // The member list is parsed element by element into Users. Each user whose
                    // ipAddr differs from the own address is saved and announced through
                    // onGroupAddUser, even if already listed; it is appended only when no entry
                    // had the same userId. Example: a list of self, A and B where A is already
                    // known adds B and announces both A and B.
                    JsonParser parser = new JsonParser();
                    JsonArray Jarray = parser.parse(msg.data).getAsJsonArray();
                    List<User> users = new ArrayList<>();
                    for (JsonElement obj : Jarray) {
                        User cse = gson.fromJson(obj, User.class);
                        users.add(cse);
                    }
                    for (User user : users) {
                        boolean hadIt = false;
                        for (User us : UserCenter.getInstance().userList) {
                            if (TextUtils.equals(user.userId, us.userId)) {
                                if (TextUtils.equals(user.ipAddr, us.ipAddr)) {
                                    user.ipAddr = us.ipAddr;
                                }
                                hadIt = true;
                            }
                        }
                        if (!user.ipAddr.equals(UserCenter.getInstance().getSelf().ipAddr)) {
                            if (!hadIt) {
                                UserCenter.getInstance().userList.add(user);
                            }
                            DataCenter.getInstance().getDbOperator().updateOrSaveUserInfo(user);
                            Log.i(TAG, "GROUP_ADD " + user.displayName + " " + user.uuid);
                            for (DataTransferCallBack callBack : dataTransferCallBacks) {
                                callBack.onGroupAddUser(user);
                            }
                        }
                    }

                } else if (msg.cmd.equals("GROUP_REMOVE")) {
                    // The progress entry kept under the removed user's IP is zeroed, the first
                    // entry with the same userId is removed, and listeners are notified, receiving
                    // null when nothing matched.
                    User user = gson.fromJson(msg.data, User.class);
                    Log.e(TAG, "GROUP_REMOVE user=" + user.displayName + " uuid=" + user.uuid);
                    UserTotalProgress uprogress = UserCenter.getInstance().userTotalProgressesMap.get(user.ipAddr);
                    if (uprogress != null) {
                        uprogress.totalDownloadSize = 0;//清空下载信息
                        uprogress.currentDownloadSize = 0;
                    }
                    //移除用户
                    User rmUser = null;
                    for (User tuser : UserCenter.getInstance().userList) {
                        if (user.userId.equals(tuser.userId)) {
                            rmUser = tuser;
                            break;
                        }
                    }
                    if (rmUser != null) {
                        UserCenter.getInstance().userList.remove(rmUser);
                    }
                    for (DataTransferCallBack callBack : dataTransferCallBacks) {
                        callBack.onOneClientDisConnected(rmUser);
                    }
                } else if (msg.cmd.equals("FILE_LIST")) {
                    recvFileList(msg);
                } else if (msg.cmd.equals("FILE_LIST_RECV")) {

                } else if (msg.cmd.equals("FILE_SEND")) {

                } else if (msg.cmd.equals("FILE_RECV_OK")) {
                    sendingFileFlag = false;
                } else if (msg.cmd.equals("FILE_RECV_ERR")) {
                    recvFileErrMsg(msg);
                } else if (msg.cmd.equals("FILE_RELOAD")) {
                    recvReLoadFileMsg(msg);
                } else if (msg.cmd.equals("FILE_RELOAD_FAILE")) {
                    recvReloadFileFailed(msg);
                } else if (msg.cmd.equals("FILE_RELOAD_PROGRESS")) {
                    recvReDownFileSizeMsg(msg);
                } else if (msg.cmd.equals("FILE_RELOAD_SYNC_LIST_STATE")) {
                    recvSyncFileStateListMsg(msg);
                }
            }

            @Override
            public void onDisConnectedServer() {
                // When the server connection is lost, every member entry is dropped, not only the
                // server's, and only the progress kept under the server's IP is zeroed.
                Log.e(TAG, "onDisConnectedServer ");
                UserCenter.getInstance().userList.clear();
                UserTotalProgress uprogress = UserCenter.getInstance().userTotalProgressesMap.get(ip);
                if (uprogress != null) {
                    uprogress.totalDownloadSize = 0;//清空下载信息
                    uprogress.currentDownloadSize = 0;
                }

                if (dataTransferCallBacks != null) {
                    for (DataTransferCallBack callBack : dataTransferCallBacks) {
                        callBack.onDisConnectedServer();
                    }
                }
            }

            @Override
            public void onConnectedServer() {
                Log.i(TAG, "onConnectedServer ");
                // The own address is refreshed with the client-side lookup before JION is sent, so
                // the server's reply and broadcasts target the current address.
                UserCenter.getInstance().getSelf().ipAddr = OSUtils.getLocalIpAddress(false);
                Gson gson = new Gson();
                String userJson = gson.toJson(UserCenter.getInstance().getSelf());
                SocketMessage message = new SocketMessage();
                message.toip = ip;
                message.fromip = UserCenter.getInstance().getSelf().ipAddr;
                message.data = userJson;
                message.cmd = "JION";
                SocketManager.getInstance().sendMessage(message);
            }
        };
        byte[] heartBeatInfo = CharsetUtil.stringToData("ClientHeartBeat", "UTF-8");
        // Dials port 22360, where createServer listens, and sends a heartbeat label different from
        // the server's.
        SocketManager.getInstance().connectServer(ip, 22360, 10000, socketClientCallback, heartBeatInfo);
        isServer = false;
    }

    /**
     * Cancels a transfer using the id that startDownLoad stores in the history item's downloadId.
     */
    public void stopDownload(long downloadId) {
        NanoHTTPClient.getInstance().stopDownload(downloadId);
    }

    /**
     * Returns the path itself when it is a regular file. Otherwise it returns the first regular
     * file listed directly inside the directory, or null when the path is missing or holds no
     * regular file; listFiles gives no defined order, so "first" is whatever the file system
     * returns.
     */
    private File getFirstFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            if (file.isFile()) {
                return file;
            } else if (file.isDirectory()) {
                for (File tfile : file.listFiles()) {
                    if (tfile.exists() && tfile.isFile()) {
                        file = tfile;
                        return file;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Handles the receiver's report that a download of one of our files failed. Nothing changes
     * unless a progress entry exists for the sender's IP. In that case the file's state becomes 3
     * in the database by md5, the matching history item takes state 3, and its fileSize is taken
     * off the peer's totalDownloadSize so the overall percentage leaves it out.
     */
    private void recvFileErrMsg(SocketMessage message) {
        UserTotalProgress uprogress = UserCenter.getInstance().userTotalProgressesMap.get(message.fromip);
        if (uprogress != null) {
            History_FileInfo fileInfo = new History_FileInfo();
            fileInfo.md5 = message.data;
            fileInfo.state = 3;
            DataCenter.getInstance().getDbOperator().updateFileInfoState(fileInfo);
            for (History_Item item : DataCenter.getInstance().getHistoryItems()) {
                if (item.dataType == 1 && item.fileInfo.md5.equals(message.data)) {
                    item.fileInfo.state = 3;
                    uprogress.totalDownloadSize -= item.fileInfo.fileSize;
                    break;
                }
            }
            uprogress.updateTaskTime = System.currentTimeMillis();
        }

    }

    //重新传输文件
    public void sendReLoadFileMsg(String ip, String fileMd5) {
        // The payload is only the md5, which the receiver's recvReLoadFileMsg matches against its
        // history items.
        String fileJson = fileMd5;
        SocketMessage message = new SocketMessage();
        message.toip = ip;
        message.fromip = UserCenter.getInstance().getSelf().ipAddr;
        message.data = fileJson;
        message.cmd = "FILE_RELOAD";
        SocketManager.getInstance().sendMessage(message);
    }

    //回复重新传输文件状态
    private void replySendReLoadFileMsg(String ip, String fileMd5) {
        String fileJson = fileMd5;
        SocketMessage message = new SocketMessage();
        message.toip = ip;
        message.fromip = UserCenter.getInstance().getSelf().ipAddr;
        message.data = fileJson;
        message.cmd = "FILE_RELOAD_FAILE";
        SocketManager.getInstance().sendMessage(message);
    }

    /**
     * Receiver side of FILE_RELOAD. The sending user is found by IP, with the last match winning.
     * The first history item with that md5 and a state below 4 is reset to 0 and resumed through
     * continueDownload with that single item.
     */
    private void recvReLoadFileMsg(SocketMessage message) {
        User user = null;
        for (User u : UserCenter.getInstance().userList) {
            if (u.ipAddr.equals(message.fromip)) {
                user = u;
            }
        }
        boolean hasDownloadTask = false;
        for (History_Item item : DataCenter.getInstance().getHistoryItems()) {
            if (item.dataType == 1 && item.fileInfo.md5.equals(message.data)) {
                if (item.fileInfo.state < 4) {
                    item.fileInfo.state = 0;
                    hasDownloadTask = true;
                    continueDownload(user, item);
                    break;
                }

            }
        }
        //当收到重传请求时，本机已经没有该下载任务，需要回复客户端取消显示该任务
        if (!hasDownloadTask) {
            replySendReLoadFileMsg(message.fromip, message.data);
        }

    }

    /**
     * The sender learns that the receiver no longer holds the task. The first matching item with a
     * state below 4 is set to 5, and listeners get onDownLoadFailed so the entry stops showing as
     * pending.
     */
    private void recvReloadFileFailed(SocketMessage message) {
        for (History_Item item : DataCenter.getInstance().getHistoryItems()) {
            if (item.dataType == 1 && item.fileInfo.md5.equals(message.data)) {
                if (item.fileInfo.state < 4) {
                    item.fileInfo.state = 5;
                    //回调UI及时通知失败
                    if (sendOrRecvFileProgressCallbacks != null) {
                        for (SendOrRecvFileProgressCallback callBack : sendOrRecvFileProgressCallbacks) {
                            callBack.onDownLoadFailed(item.fileInfo.md5);
                        }
                    }
                    break;
                }

            }
        }
    }

    /**
     * Sent from the download OK callback. The payload is readable text containing the file path;
     * the handlers in this class act only on the command.
     */
    private void sendFileOKMsg(String ip, String fileName) {
        String fileJson = "RECV " + fileName + " OK";
        SocketMessage message = new SocketMessage();
        message.toip = ip;
        message.fromip = UserCenter.getInstance().getSelf().ipAddr;
        message.data = fileJson;
        message.cmd = "FILE_RECV_OK";
        SocketManager.getInstance().sendMessage(message);
    }

    /**
     * Sent from the download error callback with the md5, which the sender's recvFileErrMsg uses
     * to find the item.
     */
    private void sendFileErrMsg(String ip, String fileMd5) {
        String fileJson = fileMd5;
        SocketMessage message = new SocketMessage();
        message.toip = ip;
        message.fromip = UserCenter.getInstance().getSelf().ipAddr;
        message.data = fileJson;
        message.cmd = "FILE_RECV_ERR";
        SocketManager.getInstance().sendMessage(message);
    }

    /**
     * Merges a peer's FILE_RELOAD_PROGRESS into the entry kept under that peer's IP, using the
     * same rule as updateProgress: a missing entry is created with the received sizes, and an
     * existing one has them added. For example, an entry at 500 total and 200 current that
     * receives 300 and 100 becomes 800 and 300.
     */
    public void recvReDownFileSizeMsg(SocketMessage message) {
        Gson gson = new Gson();
        UserTotalProgress uprogress = gson.fromJson(message.data, UserTotalProgress.class);
        long nowtime = System.currentTimeMillis();
        UserTotalProgress tuprogress = UserCenter.getInstance().userTotalProgressesMap.get(message.fromip);
        if (tuprogress == null) {
            UserTotalProgress progress = new UserTotalProgress();
            progress.ip = message.fromip;
            if (progress.createTaskTime == 0) {
                progress.createTaskTime = nowtime;
            }
            progress.updateTaskTime = nowtime;
            progress.currentDownloadSize = uprogress.currentDownloadSize;
            progress.totalDownloadSize = uprogress.totalDownloadSize;
            UserCenter.getInstance().userTotalProgressesMap.put(message.fromip, progress);
        } else {
            tuprogress.totalDownloadSize += uprogress.totalDownloadSize;
            tuprogress.currentDownloadSize += uprogress.currentDownloadSize;
            if (tuprogress.createTaskTime == 0) {
                tuprogress.createTaskTime = nowtime;
            }
            tuprogress.updateTaskTime = nowtime;
        }
    }

    /**
     * Called from continueDownload with the offsets and sizes it summed, so the sender's view of
     * this peer grows by the same amounts as the receiver's.
     */
    public void sendReDownFileSizeMsg(String ip, UserTotalProgress userTotalProgress) {
        Gson gson = new Gson();
        String fileJson = gson.toJson(userTotalProgress);
        SocketMessage message = new SocketMessage();
        message.toip = ip;
        message.fromip = UserCenter.getInstance().getSelf().ipAddr;
        message.data = fileJson;
        message.cmd = "FILE_RELOAD_PROGRESS";
        SocketManager.getInstance().sendMessage(message);
    }

    //同步文件列表的状态
    public void sendSyncFileStateListMsg(String ip, List<String> md5s) {
        // The md5 list is sent as a JSON array of strings, the form that recvSyncFileStateListMsg
        // parses element by element.
        Gson gson = new Gson();
        String fileJson = gson.toJson(md5s);
        SocketMessage message = new SocketMessage();
        message.toip = ip;
        message.fromip = UserCenter.getInstance().getSelf().ipAddr;
        message.data = fileJson;
        message.cmd = "FILE_RELOAD_SYNC_LIST_STATE";
        SocketManager.getInstance().sendMessage(message);
    }

    /**
     * Sets every history item with dataType 1 whose md5 is in the received list back to state 0,
     * then calls onReDownloadTaskAdded only when the list is non-empty.
     */
    public void recvSyncFileStateListMsg(SocketMessage msg) {
        Gson gson = new Gson();
        JsonParser parser = new JsonParser();
        JsonArray jarray = parser.parse(msg.data).getAsJsonArray();
        List<String> fileMd5s = new ArrayList<String>();
        for (JsonElement obj : jarray) {
            String md5 = gson.fromJson(obj, String.class);
            fileMd5s.add(md5);
        }
        for (History_Item item : DataCenter.getInstance().getHistoryItems()) {
            for (String md5 : fileMd5s) {
                if (item.dataType == 1 && item.fileInfo.md5.equals(md5)) {
                    item.fileInfo.state = 0;
                }
            }
        }
        if (sendOrRecvFileProgressCallbacks != null && fileMd5s.size() > 0) {
            for (SendOrRecvFileProgressCallback callBack : sendOrRecvFileProgressCallbacks) {
                callBack.onReDownloadTaskAdded(fileMd5s);
            }
        }
    }


    /**
     * Receiver entry point for FILE_LIST. It acknowledges at once with FILE_LIST_RECV, stores the
     * group as a "recv" record and makes sure a progress entry exists for the sender's IP. It then
     * prepares each file: works out its save path, queues it for download and for a thumbnail,
     * prepares any children, and adds its size to the sender's total. Database writes and the
     * history refresh run on DBGlobalThread, and the download start is posted to the handler from
     * there.
     */
    public void recvFileList(SocketMessage msg) {
        DataCenter.getInstance().showRedPoint = true;
        SocketMessage listmessage = new SocketMessage();
        listmessage.toip = msg.fromip;
        listmessage.fromip = UserCenter.getInstance().getSelf().ipAddr;
        listmessage.data = "RECV_LIST_OK";
        listmessage.cmd = "FILE_LIST_RECV";
        SocketManager.getInstance().sendMessage(listmessage);


        Gson filelistGson = new Gson();
        final History_GroupInfo history_groupInfo = filelistGson.fromJson(msg.data, History_GroupInfo.class);
        history_groupInfo.type = "recv";
        DataCenter.getInstance().getDbOperator().saveGroupInfo(history_groupInfo);
        if (!UserCenter.getInstance().userTotalProgressesMap.containsKey(msg.fromip)) {
            UserTotalProgress progress = new UserTotalProgress();
            progress.ip = msg.fromip;
            progress.userid = "";
            progress.currentDownloadSize = 0;
            progress.totalDownloadSize = 0;
            UserCenter.getInstance().userTotalProgressesMap.put(msg.fromip, progress);
        }
        Iterator<History_FileInfo> fileIterator = history_groupInfo.fileInfos.iterator();
        while (fileIterator.hasNext()) {
            final History_FileInfo fileInfo = fileIterator.next();
            Log.d("FILE", "fileInfo " + fileInfo.md5);
            fileInfo.type = "recv";
            String fileName = fileInfo.fileName;
            // APP entries are saved under their display name with an .APK suffix instead of the
            // sent file name.
            if (fileInfo.fileType.equals("APP")) {
                fileName = fileInfo.fileDisplayName + ".APK";
            }
            String saveDir = getSavePath(fileInfo.fileType);
            String savePath = saveDir + File.separator + fileName;
            // The resolved path must lie strictly inside the type's save directory. An entry whose
            // name resolves elsewhere is removed from fileInfos through the iterator, so it is
            // neither queued, counted nor saved.
            if (!isInsideDir(saveDir, savePath)) {
                Log.e(TAG, "recvFileList invalid file name " + fileName);
                fileIterator.remove();
                continue;
            }
            fileInfo.savePath = savePath;
            DataCenter.getInstance().addFileToRecvList(fileInfo);
            // The thumbnail queue gets a separate object that copies only the fields
            // getFileThumbnail and startDownLoadThumb read, so setting its fileThumbUrl leaves the
            // download entry unchanged.
            History_FileInfo fileThumbInfo = new History_FileInfo();
            fileThumbInfo.md5 = fileInfo.md5;
            fileThumbInfo.filePath = fileInfo.filePath;
            fileThumbInfo.fileType = fileInfo.fileType;
            fileThumbInfo.ownerIp = fileInfo.ownerIp;
            fileThumbInfo.ownerPort = fileInfo.ownerPort;
            fileThumbInfo.sendPath = fileInfo.sendPath;
            fileThumbInfo.fileName = fileInfo.fileName;
            fileThumbInfo.fromUserId = fileInfo.fromUserId;
            fileThumbInfo.toUserId = fileInfo.toUserId;
            DataCenter.getInstance().addFileThumbToRecvList(fileThumbInfo);


            // Children are saved beneath the parent's savePath, each checked the same way, and
            // they take the parent's owner address and port; the remaining list is written on the
            // database thread.
            if (null != fileInfo.subFileInfos && fileInfo.subFileInfos.size() > 0) {
                Iterator<History_FileInfo> subIterator = fileInfo.subFileInfos.iterator();
                while (subIterator.hasNext()) {
                    History_FileInfo subFileInfo = subIterator.next();
                    String subSavePath = fileInfo.savePath + File.separator + subFileInfo.fileName;
                    if (!isInsideDir(fileInfo.savePath, subSavePath)) {
                        Log.e(TAG, "recvFileList invalid file name " + subFileInfo.fileName);
                        subIterator.remove();
                        continue;
                    }
                    subFileInfo.type = "recv";
                    subFileInfo.ownerIp = fileInfo.ownerIp;
                    subFileInfo.ownerPort = fileInfo.ownerPort;
                    subFileInfo.savePath = subSavePath;
                }
                DBGlobalThread.threadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        DataCenter.getInstance().getDbOperator().saveFileInfos(fileInfo.subFileInfos);
                    }
                });

            }

            // The entry read here exists because the block above created it if it was missing.
            // Each kept file's announced size adds to the total; createTaskTime is set only while
            // still 0, so it marks the first task, while updateTaskTime moves on every file.
            UserTotalProgress uprogress = UserCenter.getInstance().userTotalProgressesMap.get(msg.fromip);
            uprogress.totalDownloadSize += fileInfo.fileSize;
            long nowtime = System.currentTimeMillis();
            if (uprogress.createTaskTime == 0) {
                uprogress.createTaskTime = nowtime;
            }
            uprogress.updateTaskTime = nowtime;
        }

        // The parent records are saved, and the refresh is queued after them on the same executor.
        // 101 is posted only when SDCardUtils.isEnough is true, so with low storage the files stay
        // queued and no download starts.
        DBGlobalThread.threadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                DataCenter.getInstance().getDbOperator().saveFileInfos(history_groupInfo.fileInfos);
            }
        });

        DBGlobalThread.threadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                DataCenter.getInstance().refreshAllHistoryItemFromDB();
                if (SDCardUtils.isEnough()) {
                    mhandler.sendEmptyMessage(101);
                }
            }
        });
        // Listeners are told immediately, before the queued database work and the handler message
        // have run.
        for (DataTransferCallBack back : dataTransferCallBacks) {
            back.onStartDownLoad();
        }
    }


    /**
     * Builds one send group per connected user from DataCenter.selectedList and sends each user a
     * FILE_LIST. Every selected item is copied into sSendFileList first. When five or more images
     * are selected, they are bundled under an extra DIR_ALBUM entry whose size is the images'
     * total; the images are still recorded but left out of the JSON, so the receiver sees one
     * album instead of separate images.
     */
    public void startSendFileList() {
        Log.i(TAG, "startSendFileList");
        List<FileBaseInfo> sendFileInfos = DataCenter.getInstance().selectedList;
        long sendFileTotalSize = 0;

        for (FileBaseInfo fileInfo : sendFileInfos) {
            DataCenter.getInstance().sSendFileList.add(fileInfo);
        }

        int imageCount = 0;
        long dirSize = 0;
        List<FileBaseInfo> imageInfos = new ArrayList<FileBaseInfo>();
        for (FileBaseInfo fileInfo : sendFileInfos) {
            if (fileInfo.fileType.equals("IMAGE")) {
                imageCount++;
                dirSize += fileInfo.fileSize;
                imageInfos.add(fileInfo);
            }
        }
        String baseMd5 = "";
        if (imageCount >= 5) {
            String packetName = "";
            Date nowDate = new Date(System.currentTimeMillis());
            SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyyMMdd_HHmm");
            String retStrFormatNowDate = sdFormatter.format(nowDate);
            // baseMd5 is computed from packetName and the current time before packetName is given
            // its folder name. It becomes the md5 of the DIR_ALBUM record and the parentMd5 of
            // every bundled image.
            baseMd5 = Md5Util.md5(packetName + System.currentTimeMillis());
            // Folder names come from the minute pattern. A repeat within the same minute gets _1,
            // _2 and so on, and a new minute resets the counter; three albums in one minute are
            // named the pattern value, then that value with _1, then with _2.
            if (retStrFormatNowDate.equals(lastCreateDirTime)) {
                currentDirCount++;
                packetName = retStrFormatNowDate + "_" + currentDirCount;
            } else {
                currentDirCount = 0;
                packetName = retStrFormatNowDate;
            }

            lastCreateDirTime = retStrFormatNowDate;

            FileBaseInfo baseInfo = new FileBaseInfo();
            baseInfo.fileName = packetName;
            baseInfo.filePath = packetName;
            baseInfo.fileSize = dirSize;
            baseInfo.fileType = "DIR_ALBUM";
            baseInfo.fileDisplayName = packetName;
            // The album entry is appended to selectedList itself after sSendFileList was filled,
            // so it is sent but not added to sSendFileList.
            sendFileInfos.add(baseInfo);
        }

        String uuid = OSUtils.getUUID(FastTransferApplication.getInstance());

        // Each user gets its own group md5, hashed from the device UUID and the current time, so
        // the same selection sent to two users produces different md5s.
        for (User user : UserCenter.getInstance().userList) {
            long nowTime = System.currentTimeMillis();
            sendFileTotalSize = 0;
            History_GroupInfo groupInfo = new History_GroupInfo();
            groupInfo.type = "send";
            groupInfo.fromUserId = UserCenter.getInstance().getSelf().userId;
            groupInfo.toUserId = user.userId;
            groupInfo.time = nowTime;


            groupInfo.md5 = Md5Util.md5(uuid + nowTime);
            DataCenter.getInstance().getDbOperator().saveGroupInfo(groupInfo);
            final List<History_FileInfo> fileInfos = new ArrayList<>();

            List<History_FileInfo> fileInfosForJson = new ArrayList<>();
            int currentFileCount = 0;
            for (FileBaseInfo fileInfo : sendFileInfos) {
                currentFileCount++;
                History_FileInfo history_fileInfo = new History_FileInfo();
                history_fileInfo.fileName = fileInfo.fileName;
                history_fileInfo.filePath = fileInfo.filePath;
                history_fileInfo.fileSize = fileInfo.fileSize;
                history_fileInfo.fileDisplayName = fileInfo.fileDisplayName;
                history_fileInfo.fileType = fileInfo.fileType;
                history_fileInfo.fileThumbUrl = "";
                history_fileInfo.savePath = "";
                history_fileInfo.sendPath = fileInfo.filePath;
                history_fileInfo.createTime = nowTime;
                history_fileInfo.type = "send";
                history_fileInfo.state = 0;
                history_fileInfo.subDownCount = "0";
                history_fileInfo.subTotalCount = "0";
                history_fileInfo.groupMd5 = groupInfo.md5;
                // A file's md5 is the hash of the group md5 plus its 1-based position, which keeps
                // md5s distinct within a group and differing between groups with different group
                // md5s.
                history_fileInfo.md5 = Md5Util.md5(groupInfo.md5 + currentFileCount);
                history_fileInfo.ownerIp = UserCenter.getInstance().getSelf().ipAddr;
                history_fileInfo.ownerPort = UserCenter.getInstance().getSelf().httpPort;
                history_fileInfo.fromUserId = UserCenter.getInstance().getSelf().userId;
                history_fileInfo.toUserId = user.userId;
                history_fileInfo.parentMd5 = "";

                int subCount = 0;
                // An ALBUM entry is expanded into child records from allImageListMap, keyed by its
                // fileName. Each child's md5 hashes the parent md5, an underscore and its 1-based
                // index, and subTotalCount becomes the image count. When the map holds no images,
                // no children are created and subTotalCount stays 0.
                if (history_fileInfo.fileType.equals("ALBUM")) {
                    final List<History_FileInfo> subFiles = new ArrayList<History_FileInfo>();
                    List<ImageInfo> images = DataCenter.getInstance().allImageListMap.get(history_fileInfo.fileName);
                    if (images != null && images.size() > 0) {
                        for (ImageInfo image : images) {
                            subCount++;
                            History_FileInfo sub_fileInfo = new History_FileInfo();
                            sub_fileInfo.parentMd5 = history_fileInfo.md5;
                            sub_fileInfo.fileName = image.fileName;
                            sub_fileInfo.filePath = image.filePath;
                            sub_fileInfo.fileSize = image.fileSize;
                            sub_fileInfo.fileDisplayName = image.fileDisplayName;
                            sub_fileInfo.fileType = image.fileType;
                            sub_fileInfo.fileThumbUrl = "";
                            sub_fileInfo.savePath = "";
                            sub_fileInfo.sendPath = image.filePath;
                            sub_fileInfo.createTime = nowTime;
                            sub_fileInfo.type = "send";
                            sub_fileInfo.state = 0;
                            sub_fileInfo.subDownCount = "0";
                            sub_fileInfo.subTotalCount = "0";
                            sub_fileInfo.groupMd5 = "sub";
                            sub_fileInfo.ownerIp = UserCenter.getInstance().getSelf().ipAddr;
                            sub_fileInfo.ownerPort = UserCenter.getInstance().getSelf().httpPort;

                            sub_fileInfo.md5 = Md5Util.md5(history_fileInfo.md5 + "_" + subCount);
                            sub_fileInfo.fromUserId = UserCenter.getInstance().getSelf().userId;
                            sub_fileInfo.toUserId = user.userId;
                            subFiles.add(sub_fileInfo);
                        }
                        DBGlobalThread.threadExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                DataCenter.getInstance().getDbOperator().saveFileInfos(subFiles);
                            }
                        });
                        history_fileInfo.subTotalCount = "" + images.size();//有子内容，初始化文件夹所有总数量
                    }

                }
                // The DIR_ALBUM entry replaces its per-position md5 with baseMd5 and uses the
                // first selected image as its thumbnail. Its size is left out of sendFileTotalSize
                // because each image it holds is counted on its own.
                if (fileInfo.fileType.equals("DIR_ALBUM")) {
                    history_fileInfo.md5 = baseMd5;
                    history_fileInfo.subTotalCount = imageCount + "";//有子内容，初始化文件夹所有总数量
                    history_fileInfo.fileThumbUrl = imageInfos.get(0).filePath;
                } else {
                    sendFileTotalSize += fileInfo.fileSize;
                }
                // With five or more images, each image is linked to the album through parentMd5
                // and groupMd5 "sub" and kept out of the JSON; every other entry, the album
                // included, is listed. For six images and one video, the JSON lists the video and
                // the album, while all eight records are saved.
                if (imageCount >= 5 && fileInfo.fileType.equals("IMAGE")) {
                    history_fileInfo.parentMd5 = baseMd5;
                    history_fileInfo.groupMd5 = "sub";
                } else {
                    fileInfosForJson.add(history_fileInfo);
                }

                fileInfos.add(history_fileInfo);
            }
            DBGlobalThread.threadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    DataCenter.getInstance().getDbOperator().saveFileInfos(fileInfos);
                }
            });
            // The JSON carries the group with only the listed entries; the ALBUM children built
            // above are saved locally but are not attached to their parent here.
            groupInfo.fileInfos = fileInfosForJson;
            String fileJson = new Gson().toJson(groupInfo);
            //初始化进度消息
            if (!UserCenter.getInstance().userTotalProgressesMap.containsKey(user.ipAddr)) {
                UserTotalProgress progress = new UserTotalProgress();
                progress.ip = user.ipAddr;
                progress.userid = "";
                progress.currentDownloadSize = 0;
                progress.totalDownloadSize = 0;
                UserCenter.getInstance().userTotalProgressesMap.put(user.ipAddr, progress);
            }

            // The progress entry for the user's IP is created when missing and grows by this
            // group's sendFileTotalSize, so the sender tracks the same total the receiver adds up
            // in recvFileList.
            UserTotalProgress uprogress = UserCenter.getInstance().userTotalProgressesMap.get(user.ipAddr);
            uprogress.totalDownloadSize += sendFileTotalSize;
            long nowtime = System.currentTimeMillis();
            if (uprogress.createTaskTime == 0) {
                uprogress.createTaskTime = nowtime;
            }
            uprogress.updateTaskTime = nowtime;
            SocketMessage message = new SocketMessage();
            message.toip = user.ipAddr;
            String ip = UserCenter.getInstance().getSelf().ipAddr;
            // When the own address is still empty, it is looked up with isServer, so a server and
            // a client use the same kind of lookup they used when joining.
            if (TextUtils.isEmpty(ip)) {
                ip = OSUtils.getLocalIpAddress(isServer);
            }
            message.fromip = ip;
            message.data = fileJson;
            message.cmd = "FILE_LIST";
            SocketManager.getInstance().sendMessage(message);
        }
        // The selection is cleared only after every user has been sent to, and the history view is
        // then reloaded on the database thread.
        DataCenter.getInstance().clearSelectAll();
        DBGlobalThread.threadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                DataCenter.getInstance().refreshAllHistoryItemFromDB();
            }
        });
    }

    /**
     * Lets a caller release the single-download lock when no callback will arrive to clear it, so
     * the next startDownLoad can proceed.
     */
    public void clearState() {
        downloadingFileFlag = false;
    }

    /**
     * Starts at most one download. It returns when no user is connected or a download is already
     * running; otherwise it takes the next entry from DataCenter's receive list, requests it over
     * HTTP and sets downloadingFileFlag. With an empty queue the flag stays false, so a later call
     * can start again.
     */
    public void startDownLoad() {
        if (UserCenter.getInstance().userList.size() <= 0) {
            Log.e(TAG, "未连接，下载任务停止");
            return;
        } else if (downloadingFileFlag) {
            Log.i(TAG, "已开始下载，不再进入队列，downloadingFileFlag=" + downloadingFileFlag);
            return;
        }
        final History_FileInfo fileInfo = DataCenter.getInstance().getFileFromRecvList();

        if (fileInfo != null) {
            Log.e("getNextFile", "getNextFile>>>" + fileInfo.filePath);
            //计算断点续传的起始偏移
            long offsetLength = 0;
            int countRange = 0;
            // A resume offset is computed only when bytes were already recorded. For a single file
            // it is the length of savePath plus _temp, where the partial data is kept. For ALBUM
            // and DIR_ALBUM it rebuilds, for each child stored under this parent md5, a frame of
            // two header bytes, the int2bytes length field and the child's JSON, and adds that
            // frame plus the child's size; countRange is the number of children.
            if (fileInfo.downloadSize > 0) {
                if (fileInfo.fileType.equals("ALBUM") || fileInfo.fileType.equals("DIR_ALBUM")) {
                    List<History_FileInfo> fileInfos = DataCenter.getInstance().getDbOperator().getFileInfosByParentMd5(fileInfo.md5);
                    if (fileInfos != null && fileInfos.size() > 0) {
                        for (History_FileInfo tfileInfo : fileInfos) {
                            File tfile = new File(tfileInfo.savePath);
                            byte[] headByte = new byte[2];
                            headByte[0] = 31;
                            headByte[1] = 31;
                            StringBuffer sb = new StringBuffer();
                            sb.append("{");
                            if (tfile.isDirectory()) {
                                sb.append("\"isdir\":\"true\",");
                            } else {
                                sb.append("\"isdir\":\"false\",");
                            }
                            sb.append("\"filename\":\"" + tfileInfo.fileName + "\",");
                            sb.append("\"filelength\":\"" + tfileInfo.fileSize + "\",");
                            sb.append("\"filepath\":\"" + tfileInfo.sendPath + "\",");
                            sb.append("\"fileMd5\":\"" + tfileInfo.md5 + "\"");

                            sb.append("}");
                            byte[] jsonByte = CharsetUtil.stringToData(sb.toString(), "UTF-8");
                            byte[] jsonlength = Utils.int2bytes(jsonByte.length);
                            byte[] data = new byte[headByte.length + jsonlength.length + jsonByte.length];
                            System.arraycopy(headByte, 0, data, 0, headByte.length);
                            System.arraycopy(jsonlength, 0, data, headByte.length, jsonlength.length);
                            System.arraycopy(jsonByte, 0, data, headByte.length + jsonlength.length, jsonByte.length);
                            // Example: a child whose JSON encodes to 120 bytes and whose fileSize
                            // is 5000 adds 2, plus the size of the length field, plus 120, plus
                            // 5000 to the offset.
                            offsetLength += data.length;
                            offsetLength += tfileInfo.fileSize;
                        }
                        countRange = fileInfos.size();
                    }
                } else {
                    File file = new File(fileInfo.savePath + "_temp");
                    offsetLength = file.length();

                }
            }
            // An empty ownerPort falls back to AppEnv.HTTP_PORT; any other value is parsed as an
            // integer.
            int i = TextUtils.isEmpty(fileInfo.ownerPort) ? AppEnv.HTTP_PORT : Integer.parseInt(fileInfo.ownerPort);

            long downloadId = getFileByHttpUrl(fileInfo.ownerIp, i, fileInfo.sendPath, fileInfo.savePath, fileInfo.md5, fileInfo.fileName, fileInfo.fileType, offsetLength, countRange);
            // The id is stored on the matching history item so that stopDownload can cancel this
            // request later.
            for (History_Item item : DataCenter.getInstance().getHistoryItems()) {
                if (item.dataType == 1 && item.fileInfo.md5.equals(fileInfo.md5)) {
                    item.fileInfo.downloadId = downloadId;
                    break;
                }
            }
            downloadingFileFlag = true;
        }
    }


    /**
     * Returns true as soon as one received file from this user is incomplete and below state 4,
     * and only for users whose versionCode is at least 200008. History is reloaded from the
     * database first if it is empty, so the check also works before the list has been loaded.
     */
    public boolean checkHasReDownload(User user) {
        if (Integer.parseInt(user.versionCode) >= 200008) {
            if (DataCenter.getInstance().getHistoryItems().size() <= 0) {
                DataCenter.getInstance().refreshAllHistoryItemFromDB();
            }
            for (History_Item item : DataCenter.getInstance().getHistoryItems()) {
                if (item.dataType == 1
                        && item.fileInfo.type.equals("recv")
                        && item.fileInfo.downloadSize < item.fileInfo.fileSize
                        && item.fileInfo.state < 4
                        && item.fileInfo.fromUserId.equals(user.userId) && Integer.parseInt(user.versionCode) >= 200008) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resumes interrupted receives from one user, using either the given item or, when hitem is
     * null, every history item. Users whose versionCode is below 200008 or not a number are
     * skipped. Each incomplete received file from that user is requeued, pointed at the user's
     * current IP, reset to state 0 and counted: bytes already on disk go to currentDownloadSize
     * and the file size to totalDownloadSize.
     */
    public void continueDownload(User user, History_Item hitem) {
        try {
            if (Integer.parseInt(user.versionCode) < 200008) {
                return;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }
        boolean hasDownloadTask = false;
        UserTotalProgress uprogress = new UserTotalProgress();
        // With a given item the loop works on a one-element list; otherwise it walks DataCenter's
        // history list itself.
        List<History_Item> items = new ArrayList<History_Item>();
        if (hitem != null) {
            items.add(hitem);
        } else {
            items = DataCenter.getInstance().getHistoryItems();
        }
        List<String> fileMd5s = new ArrayList<String>();
        for (History_Item item : items) {
            if (item.dataType == 1
                    && item.fileInfo.type.equals("recv")
                    && item.fileInfo.downloadSize < item.fileInfo.fileSize
                    && item.fileInfo.fromUserId.equals(user.userId) && Integer.parseInt(user.versionCode) >= 200008) {
                DataCenter.getInstance().addFileToRecvList(item.fileInfo);
                fileMd5s.add(item.fileInfo.md5);
                long offsetLength = 0;
                // Same offset rule as startDownLoad: frame sizes plus child sizes for album types,
                // or the temp file's length otherwise.
                if (item.fileInfo.fileType.equals("ALBUM") || item.fileInfo.fileType.equals("DIR_ALBUM")) {
                    List<History_FileInfo> fileInfos = DataCenter.getInstance().getDbOperator().getFileInfosByParentMd5(item.fileInfo.md5);
                    if (fileInfos != null && fileInfos.size() > 0) {
                        for (History_FileInfo tfileInfo : fileInfos) {
                            File tfile = new File(tfileInfo.savePath);
                            byte[] headByte = new byte[2];
                            headByte[0] = 31;
                            headByte[1] = 31;
                            StringBuffer sb = new StringBuffer();
                            sb.append("{");
                            if (tfile.isDirectory()) {
                                sb.append("\"isdir\":\"true\",");
                            } else {
                                sb.append("\"isdir\":\"false\",");
                            }
                            sb.append("\"filename\":\"" + tfileInfo.fileName + "\",");
                            sb.append("\"filelength\":\"" + tfileInfo.fileSize + "\",");
                            sb.append("\"filepath\":\"" + tfileInfo.sendPath + "\",");
                            sb.append("\"fileMd5\":\"" + tfileInfo.md5 + "\"");

                            sb.append("}");
                            byte[] jsonByte = CharsetUtil.stringToData(sb.toString(), "UTF-8");
                            byte[] jsonlength = Utils.int2bytes(jsonByte.length);
                            byte[] data = new byte[headByte.length + jsonlength.length + jsonByte.length];
                            System.arraycopy(headByte, 0, data, 0, headByte.length);
                            System.arraycopy(jsonlength, 0, data, headByte.length, jsonlength.length);
                            System.arraycopy(jsonByte, 0, data, headByte.length + jsonlength.length, jsonByte.length);
                            offsetLength += data.length;
                            offsetLength += tfileInfo.fileSize;
                        }
                    }
                } else {
                    File file = new File(item.fileInfo.savePath + "_temp");
                    offsetLength = file.length();

                }
                uprogress.currentDownloadSize += offsetLength;
                uprogress.totalDownloadSize += item.fileInfo.fileSize;

                item.fileInfo.ownerIp = user.ipAddr;
                item.fileInfo.state = 0;
                hasDownloadTask = true;
            }
        }

        Log.i(TAG, "hasDownloadTask=" + hasDownloadTask);
        // When anything was requeued, the summed sizes go to the sender as FILE_RELOAD_PROGRESS
        // and the md5s as FILE_RELOAD_SYNC_LIST_STATE so its view matches. Listeners are told, the
        // local progress entry is merged and downloading restarts. For two files with 300 of 1000
        // and 0 of 500 bytes on disk, both sides add 300 to current and 1500 to total.
        if (hasDownloadTask) {
            long nowtime = System.currentTimeMillis();

            sendReDownFileSizeMsg(user.ipAddr, uprogress);
            getInstance().sendSyncFileStateListMsg(user.ipAddr, fileMd5s);
            if (sendOrRecvFileProgressCallbacks != null) {
                for (SendOrRecvFileProgressCallback callback : sendOrRecvFileProgressCallbacks) {
                    callback.onReDownloadTaskAdded(fileMd5s);
                }
            }
            updateProgress(user.ipAddr, uprogress);

            reStartDownLoad();
        }
    }

    /**
     * Starts the next download only when SDCardUtils reports enough space, but notifies listeners
     * in either case.
     */
    public void reStartDownLoad() {
        if (SDCardUtils.isEnough()) {
            startDownLoad();
        }
        for (DataTransferCallBack callBack : dataTransferCallBacks) {
            callBack.onStartDownLoad();
        }
    }

    /**
     * Creates the progress entry for ip from the given sizes, or adds the sizes to the existing
     * entry; createTaskTime is set only while still 0, and updateTaskTime always moves to now.
     */
    public void updateProgress(String ip, UserTotalProgress uprogress) {
        long nowtime = System.currentTimeMillis();
        UserTotalProgress tuprogress = UserCenter.getInstance().userTotalProgressesMap.get(ip);
        if (tuprogress == null) {
            UserTotalProgress progress = new UserTotalProgress();
            progress.ip = ip;
            if (progress.createTaskTime == 0) {
                progress.createTaskTime = nowtime;
            }
            progress.updateTaskTime = nowtime;
            progress.currentDownloadSize = uprogress.currentDownloadSize;
            progress.totalDownloadSize = uprogress.totalDownloadSize;
            UserCenter.getInstance().userTotalProgressesMap.put(ip, progress);
        } else {
            tuprogress.totalDownloadSize += uprogress.totalDownloadSize;
            tuprogress.currentDownloadSize += uprogress.currentDownloadSize;
            if (tuprogress.createTaskTime == 0) {
                tuprogress.createTaskTime = nowtime;
            }
            tuprogress.updateTaskTime = nowtime;
        }
    }


    /**
     * Fetches at most one thumbnail at a time from DataCenter's thumbnail queue. OTHER and MUSIC
     * entries are skipped by calling this method again without setting the flag, so a run of them
     * is passed over in one call chain. For other types the flag is set before the request, and
     * the returned local path is stored on the queued entry.
     */
    public void startDownLoadThumb() {
        if (UserCenter.getInstance().userList.size() <= 0) {
            Log.e(TAG, "未连接，下载任务停止");
            return;
        } else if (downloadingFileThumbFlag) {
            return;
        }
        final History_FileInfo fileInfo = DataCenter.getInstance().getFileThumbFromRecvList();
        if (fileInfo != null) {
            Log.i("getNextFileThumb", "filePath>>>" + fileInfo.filePath);
            if (fileInfo.fileType.equals("OTHER") || fileInfo.fileType.equals("MUSIC")) {
                //不需要生产缩略图的文件类型直接跳过
                startDownLoadThumb();
                return;
            }
            downloadingFileThumbFlag = true;
            int i = TextUtils.isEmpty(fileInfo.ownerPort) ? AppEnv.HTTP_PORT : Integer.parseInt(fileInfo.ownerPort);

            fileInfo.fileThumbUrl = getFileThumbnail(fileInfo.fromUserId, fileInfo.ownerIp, i, fileInfo.sendPath, fileInfo.md5, fileInfo.fileName, fileInfo.fileType);
        }
    }

    /**
     * Both paths are made canonical, which resolves .. and links, and the target must begin with
     * the directory plus a separator, so the directory itself does not count as inside. For a
     * directory /storage/Feichuan/Pictures and a name ../x, the target resolves to
     * /storage/Feichuan/x and the check fails. Any IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Maps a file type to a folder under Feichuan on external storage. IMAGE, ALBUM and DIR_ALBUM
     * share Pictures, and an unknown type gets the Feichuan folder with its trailing separator.
     */
    private String getSavePath(String fileType) {
        String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Feichuan" + File.separator;
        if (fileType.equals("APP")) {
            savePath = savePath + "APP";
        } else if (fileType.equals("IMAGE")) {
            savePath = savePath + "Pictures";
        } else if (fileType.equals("ALBUM") || fileType.equals("DIR_ALBUM")) {
            savePath = savePath + "Pictures";
        } else if (fileType.equals("VIDEO")) {
            savePath = savePath + "VIDEO";
        } else if (fileType.equals("MUSIC")) {
            savePath = savePath + "MUSIC";
        } else if (fileType.equals("OTHER")) {
            savePath = savePath + "OTHER";
        }
        return savePath;
    }

    /**
     * Picks a local thumbnail path from the md5 of the sender id, today's date and the remote
     * path, so the same file from the same sender maps to one path within a day and to a new path
     * on another day. The path is written to the database before any fetch, and a leftover _temp
     * file is removed. A request is made only when the file is missing; otherwise the lock is
     * released and the next thumbnail starts at once. The path is returned in both cases.
     */
    private String getFileThumbnail(String fromUserid, String remoteIp, int port, String filePath, String fileMd5, final String fileName, final String fileType) {
        Date nowTime = new Date(System.currentTimeMillis());
        SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd");
        String retStrFormatNowDate = sdFormatter.format(nowTime);
        String fpath = ImageUtils.getFileFromThumbPath(Md5Util.md5(fromUserid + "_" + retStrFormatNowDate + "_" + filePath));
        History_FileInfo fileInfo = new History_FileInfo();
        fileInfo.md5 = fileMd5;
        fileInfo.fileThumbUrl = fpath;
        DataCenter.getInstance().getDbOperator().updateFileInfoThumb(fileInfo);
        File file = new File(fpath);
        File fileTemp = new File(file.getAbsolutePath() + "_temp");
        if (fileTemp.exists()) {
            fileTemp.delete();
        }
        Log.d(TAG, "getFileThumbnail filePath=" + file.getAbsolutePath());
        NanoHTTPClient mNanoHTTPClient = NanoHTTPClient.getInstance();
        if (!file.exists()) {
            // The data parameter carries the file name for APP, ALBUM and DIR_ALBUM, and the
            // literal none for all other types.
            String dataStr = "none";
            if (fileType.equals("APP")) {
                dataStr = fileName;
            } else if (fileType.equals("ALBUM") || fileType.equals("DIR_ALBUM")) {
                dataStr = fileName;
            }
            mNanoHTTPClient.requestGetFile(remoteIp, port, "getFileThumbnail", new String[]{"fileType=" + fileType, "fileThumbnailPath=" + filePath, "data=" + dataStr, "fileMd5=" + fileMd5}, fpath, fileType, "", fileMd5, 0, 0, new HttpClientCallback() {
                @Override
                public void onDownLoadOK(String ip, String fileName, String fileMd5) {
                    // The lock is released and the next thumbnail is started before this one's
                    // item and listeners are updated.
                    downloadingFileThumbFlag = false;
                    startDownLoadThumb();
                    Log.i(TAG, "getFileThumbnail OK " + fileName + " " + fileMd5);
                    for (History_Item item : DataCenter.getInstance().getHistoryItems()) {
                        if (item.dataType == 1 && item.fileInfo.md5.equals(fileMd5)) {
                            item.fileInfo.fileThumbUrl = fileName;
                            break;
                        }
                    }
                    if (sendOrRecvFileProgressCallbacks != null) {
                        for (SendOrRecvFileProgressCallback callBack : sendOrRecvFileProgressCallbacks) {
                            callBack.onDownLoadThumbOK(ip, fileName, fileMd5);
                        }
                    }

                }

                @Override
                public void onDownLoadProgress(String ip, String fileName, String fileMd5, long totalSize, long currentSize, long speed) {

                }

                @Override
                public void onDownLoadCountProgress(String ip, String fileName, String parentFileMd5, int currentCount, String subFileMd5, String fileType, String filePath) {

                }

                @Override
                public void onDownLoadCountOK(String ip, String fileName, String fileMd5) {

                }

                @Override
                public void onDownLoadError(String ip, String fileName, String fileMd5, int errorCode) {
                    Log.e(TAG, "getFileThumbnail Error " + fileName + " " + fileMd5);
                    // Any partly written file at the reported name is deleted, the lock is
                    // released and the queue continues, so one failure does not stall later
                    // thumbnails.
                    File dFile = new File(fileName);
                    if (dFile.exists()) {
                        dFile.delete();
                    }
                    downloadingFileThumbFlag = false;
                    startDownLoadThumb();
                }
            });
        } else {
            downloadingFileThumbFlag = false;
            startDownLoadThumb();
        }
        return fpath;
    }

    /**
     * Issues one HTTP getFile request and returns the id that NanoHTTPClient assigns. With a zero
     * offset, any existing target and _temp file are deleted so the download starts from nothing;
     * a positive offset keeps them for resuming. The callbacks drive the queue: OK, count-OK and
     * error each clear downloadingFileFlag and call startDownLoad.
     */
    public long getFileByHttpUrl(final String remoteIp, final int port, String fileSendPath, final String fileSavePath, final String fileMd5, final String fileName, final String fileType, final long offset, int countRange) {
        if (offset > 0) {
            Log.i(TAG, "断点续传" + fileSavePath);
        } else {
            File file = new File(fileSavePath);
            if (file.exists()) {
                file.delete();
            }
            File fileTemp = new File(fileSavePath + "_temp");
            if (fileTemp.exists()) {
                fileTemp.delete();
            }
        }
        HttpClientCallback httpClientCallback = new HttpClientCallback() {
            @Override
            public void onDownLoadOK(String ip, String filePath, String fileMd5) {
                Log.i(TAG, "onDownLoadOK " + filePath + ":" + fileMd5);
                // The sender gets FILE_RECV_OK before the next download starts. The completion
                // time is written as createTime, and the file, or each regular file directly
                // inside a received folder, is passed to the media database.
                sendFileOKMsg(ip, filePath);
                downloadingFileFlag = false;
                startDownLoad();
                long nowTime = System.currentTimeMillis();
                History_FileInfo fileInfo = new History_FileInfo();
                fileInfo.md5 = fileMd5;
                fileInfo.createTime = nowTime;
                DataCenter.getInstance().getDbOperator().updateFileInfoTime(fileInfo);
                File file = new File(filePath);
                if (file.isFile()) {
                    FileUtils.refreshDirToMediaDB(file);
                } else if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    if (files != null) {
                        for (File tfile : files) {
                            if (tfile.exists() && tfile.isFile()) {
                                FileUtils.refreshDirToMediaDB(tfile);
                            }
                        }
                    }
                }

            }

            @Override
            public void onDownLoadProgress(String ip, String fileName, String fileMd5, long toatlSize, long currentSize, long speed) {
                Log.e(TAG, "onDownLoadProgress> ip:" + ip + " fileName:" + fileName + " progress: " + currentSize + "/" + toatlSize + "speed: " + speed / 1024 / 1024);
                try {
                    // Mirrors the sending side. The peer's totals grow by the speed value, the own
                    // user's totalRecvSize grows while totalSendSize is written as -1, and the
                    // first matching item takes the byte count and state 1, or state 2 on
                    // completion. Exceptions are caught and logged.
                    UserTotalProgress uprogress = UserCenter.getInstance().userTotalProgressesMap.get(ip);
                    if (uprogress != null) {
                        uprogress.currentDownloadSize += speed;
                        DataCenter.getInstance().curDownSize += speed;
                        uprogress.updateTaskTime = System.currentTimeMillis();
                    }
                    User user = DataCenter.getInstance().getDbOperator().getUserInfo(UserCenter.getInstance().getSelf().userId);
                    user.totalRecvSize += speed;
                    user.totalSendSize = -1;

                    DataCenter.getInstance().getDbOperator().updateUserSRSizeInfo(user);

                    for (History_Item item : DataCenter.getInstance().getHistoryItems()) {
                        if (item.dataType == 1 && item.fileInfo.md5.equals(fileMd5)) {
                            item.fileInfo.downloadSize = currentSize;
                            item.fileInfo.state = 1;
                            item.fileInfo.speed = speed;
                            if (currentSize >= toatlSize) {

                                item.fileInfo.state = 2;
                                // For files other than albums, a reported total of 1200 for a file
                                // announced as 1000 adds 200 to the peer's totalDownloadSize
                                // before fileSize is overwritten.
                                if (!item.fileInfo.fileType.equals("ALBUM") && !item.fileInfo.fileType.equals("DIR_ALBUM")) {
                                    uprogress.totalDownloadSize += (toatlSize - item.fileInfo.fileSize);
                                }
                                item.fileInfo.fileSize = toatlSize;//实际文件校准长度
                            }
                            DataCenter.getInstance().getDbOperator().updateFileInfoStateAndSize(item.fileInfo);
                            break;
                        }
                    }

                    if (sendOrRecvFileProgressCallbacks != null) {
                        for (SendOrRecvFileProgressCallback callBack : sendOrRecvFileProgressCallbacks) {
                            callBack.onDownLoadProgress(ip, fileName, fileMd5, toatlSize, currentSize, speed);
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "onDownLoadProgress" + e.getLocalizedMessage());
                }
            }

            @Override
            public void onDownLoadCountProgress(String ip, String fileName, String parentFileMd5, int currentCount, String subFileMd5, String fileType, String filePath) {
                for (History_Item item : DataCenter.getInstance().getHistoryItems()) {
                    if (item.dataType == 1 && item.fileInfo.md5.equals(parentFileMd5)) {
                        item.fileInfo.subDownCount = "" + currentCount;
                        break;
                    }
                }
                if (sendOrRecvFileProgressCallbacks != null) {
                    for (SendOrRecvFileProgressCallback callBack : sendOrRecvFileProgressCallbacks) {
                        callBack.onDownLoadOrSendCountProgress(ip, fileName, parentFileMd5, currentCount, subFileMd5);
                    }
                }
            }

            // A grouped download that finishes through its count callback releases the lock and
            // continues without sending FILE_RECV_OK.
            @Override
            public void onDownLoadCountOK(String ip, String fileName, String fileMd5) {
                downloadingFileFlag = false;
                startDownLoad();
            }

            // A 404 marks the file 5, and any other code marks it 3, both in the database and on
            // the item. The item's size is taken off the peer's total, listeners get
            // onDownLoadFailed, the sender gets FILE_RECV_ERR, and the queue moves on.
            @Override
            public void onDownLoadError(String ip, String fileName, String fileMd5, int errorCode) {

                Log.e(TAG, "onDownLoadError> " + fileName + " errorCode=" + errorCode);
                int state = 3;
                if (errorCode == 404) {
                    state = 5;
                }
                History_FileInfo fileInfo = new History_FileInfo();
                fileInfo.md5 = fileMd5;
                fileInfo.state = state;
                DataCenter.getInstance().getDbOperator().updateFileInfoState(fileInfo);

                UserTotalProgress uprogress = UserCenter.getInstance().userTotalProgressesMap.get(ip);
                for (History_Item item : DataCenter.getInstance().getHistoryItems()) {
                    if (item.dataType == 1 && item.fileInfo.md5.equals(fileMd5)) {
                        item.fileInfo.state = state;
                        if (uprogress != null) {
                            uprogress.totalDownloadSize -= item.fileInfo.fileSize;
                        }
                        if (sendOrRecvFileProgressCallbacks != null) {
                            for (SendOrRecvFileProgressCallback callBack : sendOrRecvFileProgressCallbacks) {
                                callBack.onDownLoadFailed(item.fileInfo.md5);
                            }
                        }
                        break;
                    }
                }
                if (uprogress != null) {
                    uprogress.updateTaskTime = System.currentTimeMillis();
                }
                sendFileErrMsg(ip, fileMd5);
                downloadingFileFlag = false;
                startDownLoad();
            }

        };
        NanoHTTPClient mNanoHTTPClient = NanoHTTPClient.getInstance();
        String subPath = "";
        // For ALBUM and DIR_ALBUM the save path is also passed as subPath; for single files
        // subPath stays empty.
        if (fileType.equals("ALBUM") || fileType.equals("DIR_ALBUM")) {
            subPath = fileSavePath;
        }
        long downloadId = mNanoHTTPClient.requestGetFile(remoteIp, port, "getFile",
                new String[]{"filePath=" + fileSendPath, "fileType=" + fileType, "fileMd5=" + fileMd5},
                fileSavePath, fileType, subPath, fileMd5, offset, countRange,
                httpClientCallback);
        return downloadId;
    }


    public void closeServer() {
        SocketManager.getInstance().stopServer();
    }

    public void closeClient() {
        SocketManager.getInstance().stopClient();
    }

    /**
     * An empty or null IP is ignored.
     */
    public void killClient(String clientIp) {
        if (!TextUtils.isEmpty(clientIp)) {
            SocketManager.getInstance().closeClient(clientIp);
        }

    }


    /**
     * Per-file events. In this class, onSendProgress comes from the HTTP server's send progress,
     * onDownLoadProgress and onDownLoadFailed from downloads, and onDownLoadThumbOK from thumbnail
     * fetches. onDownLoadOrSendCountProgress comes from grouped transfers in both directions,
     * onDownFileAdded from handler message 101, and onReDownloadTaskAdded from resume handling.
     */
    public interface SendOrRecvFileProgressCallback {

        void onSendProgress(String ip, String fileName, String fileMd5, long totalSize, long currentSize, long roundSize);

        void onDownLoadProgress(String ip, String fileName, String fileMd5, long totalSize, long currentSize, long speed);

        void onDownLoadThumbOK(String ip, String fileName, String fileMd5);

        void onDownLoadOK(String ip, String fileName, String fileMd5);

        void onDownLoadFailed(String fileMd5);

        void onDownLoadOrSendCountProgress(String ip, String fileName, String parentFileMd5, int currentCount, String subFileMd5);

        void onDownFileAdded();

        void onReDownloadTaskAdded(List<String> md5s);

    }

    /**
     * Connection-level events. A join on the server gives onOneClientConnected, and replies on the
     * client give onConnectedServer, onRefuseConnect or onGroupAddUser. A departure on either side
     * gives onOneClientDisConnected, a lost server connection gives onDisConnectedServer, and
     * onStartDownLoad follows a received list or a restart.
     */
    public interface DataTransferCallBack {

        void onStartSend();

        void onStartDownLoad();

        void onGroupAddUser(User user);

        void onOneClientDisConnected(User user);

        void onOneClientConnected(User user);

        void onRefuseConnect(User user);

        void onConnectedServer(User user);

        void onDisConnectedServer();

    }

}
