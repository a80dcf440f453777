/*
 * Performs one HTTP GET and reports whether the server answered 200. When the active network is
 * not Wi-Fi and a system proxy host and port are set, the request goes through that proxy.
 */
package com.qihoo360.launcher.stat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.http.AndroidHttpClient;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.params.CoreProtocolPNames;

public class HttpGetHelper {
    private static final String DEFAULT_CHARSET = "UTF-8";
    
    private HttpGet mHttpGet;
    
    private String mUserAgent;
    private String mLogTag;
    private Context mContext;
    
    public HttpGetHelper(Context context, String url, String userAgent, String logTag) {
        mContext = context;
        mUserAgent = userAgent;
        mLogTag = logTag;
        
        mHttpGet = new HttpGet(url);
    }
    
    @SuppressWarnings("deprecation")
	public boolean requestHttpGet() {
        boolean ret = false;
        
        AndroidHttpClient client = null;
        
        try {
            // set param
            mHttpGet.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, DEFAULT_CHARSET);
            
            // set proxy
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = (cm == null) ? null : cm.getActiveNetworkInfo();
            String proxyHost = null;
            int proxyPort = -1;
            boolean proxyAvailable = false;
            
            // Proxy settings are read only for a non-Wi-Fi active network and used only with a
            // non-null host and a positive port. With no active network the request goes direct.
            if (networkInfo != null && networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                proxyHost = Proxy.getHost(mContext);
                proxyPort = Proxy.getPort(mContext);
                if (proxyHost != null && proxyPort > 0) {
                    proxyAvailable = true;
                }
            }
            
            if (proxyAvailable) {
                HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                ConnRouteParams.setDefaultProxy(mHttpGet.getParams(), proxy);
            }
            
            // send
            client = AndroidHttpClient.newInstance(mUserAgent);
            HttpResponse response = client.execute(mHttpGet);
            
            // check whether response is OK
            if (response.getStatusLine() == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return ret;
            }
            
            ret = true;
        } catch (Exception e) {
        } finally {
            if (client != null) {
                client.close();
            }
        }
        
        return ret;
    }
}
