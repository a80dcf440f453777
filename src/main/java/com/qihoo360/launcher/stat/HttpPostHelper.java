/*
 * Performs one HTTP POST and reports whether the server answered 200. The body is chosen from the
 * inputs: a URL-encoded form, raw bytes for a single file with no form data, or multipart
 * otherwise. Headers added before the request are URL-encoded, and the proxy is chosen as in the
 * GET helper, only on non-Wi-Fi networks with a system proxy set.
 */
package com.qihoo360.launcher.stat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.http.AndroidHttpClient;
import android.util.Pair;

import com.android.internal.http.multipart.ByteArrayPartSource;
import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.MultipartEntity;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.CoreProtocolPNames;

public class HttpPostHelper {
    private static final String DEFAULT_CHARSET = "UTF-8";
    
    private HttpPost mHttpPost;
    
    private String mUserAgent;
    private String mLogTag;
    private Context mContext;
    
    public HttpPostHelper(Context context, String url, String userAgent, String logTag) {
        mContext = context;
        mUserAgent = userAgent;
        mLogTag = logTag;
        
        mHttpPost = new HttpPost(url);
    }
    
    /**
     * The value is URL-encoded as UTF-8, so a space becomes "+"; if the charset is unsupported,
     * the raw value is sent instead.
     */
    public void addHeader(String name, String value) {
        try {
            mHttpPost.addHeader(name, URLEncoder.encode(value, DEFAULT_CHARSET));
        } catch (UnsupportedEncodingException e) {
            mHttpPost.addHeader(name, value);
        }
    }
    
    public boolean requestHttpPost(List<NameValuePair> data) {
        return requestHttpPost(data, null);
    }

    @SuppressWarnings("deprecation")
	public boolean requestHttpPost(List<NameValuePair> data, List<Pair<String, byte[]>> file) {
        boolean ret = false;
        
        AndroidHttpClient client = null;
        
        try {
            // set param
            mHttpPost.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, DEFAULT_CHARSET);
            
            // With no files the form data alone makes the body. With exactly one file and no form
            // data, the file's bytes go out as the raw body and its name is not sent. In every
            // other case, form fields become string parts followed by one file part per pair, each
            // named and labelled with the pair's first value.
            if (file == null) {
                // form entity
                mHttpPost.setEntity(new UrlEncodedFormEntity(data, DEFAULT_CHARSET));
            } else if ((data == null || data.isEmpty()) && file.size() == 1) {
                mHttpPost.setEntity(new ByteArrayEntity(file.get(0).second));
            } else {
                // build params
                List<Part> parts = new ArrayList<Part>((data == null ? 0 : data.size()) + file.size());
                
                if (data != null) {
                    for (NameValuePair cur : data) {
                        parts.add(new StringPart(cur.getName(), cur.getValue(), DEFAULT_CHARSET));
                    }
                }
                
                for (Pair<String, byte[]> cur : file) {
                    parts.add(new FilePart(cur.first, new ByteArrayPartSource(cur.first, cur.second), null, DEFAULT_CHARSET));
                }
                
                // multipart entity
                mHttpPost.setEntity(new MultipartEntity(parts.toArray(new Part[parts.size()]), mHttpPost.getParams()));
            }
            
            // set proxy
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = (cm == null) ? null : cm.getActiveNetworkInfo();
            String proxyHost = null;
            int proxyPort = -1;
            boolean proxyAvailable = false;
            
            // The same rule as the GET helper: a proxy applies only to a non-Wi-Fi active network
            // with a host and a positive port.
            if (networkInfo != null && networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                proxyHost = Proxy.getHost(mContext);
                proxyPort = Proxy.getPort(mContext);
                if (proxyHost != null && proxyPort > 0) {
                    proxyAvailable = true;
                }
            }
            
            if (proxyAvailable) {
                HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                ConnRouteParams.setDefaultProxy(mHttpPost.getParams(), proxy);
            }
            // send
            client = AndroidHttpClient.newInstance(mUserAgent);
            HttpResponse response = client.execute(mHttpPost);
            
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
