/*
 * A process-wide client that runs file downloads as HttpClientRequest tasks on a four-thread pool
 * and keeps each request by id so it can be stopped later. requestGetFile() builds the URL,
 * registers the request, marks thumbnail requests, queues it and returns the id. stopDownload()
 * looks that id up.
 */
package com.qihoo360.xysdk.httpd.client;

import com.qihoo360.xysdk.httpd.callback.HttpClientCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class NanoHTTPClient{
    private static final String TAG = "NanoHTTPClient";

    /**
     * A plain HashMap written by requestGetFile() and read by stopDownload() and getRequestMap();
     * nothing here removes entries.
     */
    private Map<Long,HttpClientRequest> requestMap = new HashMap<>();
    private Executor mExecutor;
    public Map<Long, HttpClientRequest> getRequestMap(){
        return requestMap;
    }


    private NanoHTTPClient(){
        mExecutor = Executors.newFixedThreadPool(4);
    }

    private static NanoHTTPClient mNanoHTTPClient = null;

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static NanoHTTPClient getInstance(){
        if(null == mNanoHTTPClient){
            mNanoHTTPClient = new NanoHTTPClient();
        }
        return mNanoHTTPClient;
    }

    public long requestGetFile(String ip, int port, String logicModuleName, String[] params, String fileSavePath
            , String fileType, String subDir,String fileMd5, long start_position,int currentCountRange, HttpClientCallback httpClientCallBack) {

        HttpClientRequest httpClientRequest = new HttpClientRequest(ip, HttpClientUtil.generateURL(ip, logicModuleName, params, port)
                , fileSavePath, fileType,subDir,fileMd5, start_position,currentCountRange);

        long requestId = httpClientRequest.getHttpRequestId();
        requestMap.put(requestId,httpClientRequest);

        httpClientRequest.currentFileIsThumbnail=false;
        // Only the "getFileThumbnail" module marks a request as a thumbnail; every other module
        // leaves the flag false.
        if(logicModuleName.equals("getFileThumbnail")){
            httpClientRequest.currentFileIsThumbnail=true;
        }

        httpClientRequest.setHttpClientCallBack(httpClientCallBack);
        mExecutor.execute(httpClientRequest);
        return requestId;
    }

    /**
     * Unknown ids are ignored.
     */
    public void stopDownload(long requestId){
        HttpClientRequest httpClientRequest = requestMap.get(requestId);
        if(httpClientRequest != null){
            httpClientRequest.stopDownload();
        }
    }
}
