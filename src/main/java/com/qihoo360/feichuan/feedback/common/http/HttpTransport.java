/*
 * Sends HTTP requests through the Apache HttpClient for an Android app and returns response bodies
 * as text. A caller sets headers, client parameters, timeouts and a gzip flag on an instance, then
 * calls post, get or tryPost. post and get build a fresh client through createHttpClient, which
 * sets timeouts, http and https schemes, a carrier proxy on mobile networks and a device user
 * agent. post retries non-200 replies and I/O failures with growing sleeps, decodes gzip bodies
 * and then drops the stored header and parameter maps. cancel may run on another thread: it sets a
 * volatile flag, which checkCancel turns into an exception between steps, and shuts down the
 * client that post is using.
 */
package com.qihoo360.feichuan.feedback.common.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;

import com.qihoo360.feichuan.feedback.common.http.utils.HttpLOG;
import com.qihoo360.feichuan.feedback.common.http.utils.Url;
import com.qihoo360.feichuan.feedback.common.util.SystemUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Keeps per-request settings in mutable fields, so one instance serves one request at a time; post
 * overwrites httpClient and clears the maps it used.
 */
public class HttpTransport {

	private static final String TAG = "HttpTransport";

	public static final String PROP_ACCEPT_ENCODING = "Accept-Encoding";

	public static final String PROP_CONTENT_ENCODING = "Content-Encoding";

	public static final String COMPRESSION_TYPE_GZIP = "gzip";

	public static final String COMPRESSION_TYPE_ZLIB = "deflate";

	public static final String PROP_USER_AGENT = "user-agent";

	private static final int HTTP_PORT = 80;

	private static final int HTTPS_PORT = 443;

	/**
	 * Default for both timeouts: 3 * 60 * 1000 = 180000 ms, or three minutes.
	 */
	private static final int TIME_OUT = 3 * 60 * 1000;

	private Context mContext;

	/**
	 * Volatile so that cancel, running on another thread, sees the client that post has just
	 * stored.
	 */
	private volatile HttpClient httpClient;

	private Map<String, String> mHeadMap;

	private String className;

	private int mReadOutTime;

	private int mConnectOutTime;

	private boolean mIsContentGzip;

	/**
	 * Read by checkCancel, set by cancel, and reset to false at the start of each post.
	 */
	private volatile boolean isCancel;

	/**
	 * Attempt budget for post and tryPost; with 3 there are at most three executes.
	 */
	private int mRetryCount;

	/**
	 * Written only by tryPost; post keeps its own local code, so getLastResponseCode reports the
	 * last tryPost.
	 */
	private int responseCode = 0;

	private Map<String, String> mClientParameterMap;

	public final static String PACKAGE_NAME = "com.coolcloud.android.cloudcontacts";

	public static final String BIZ_COOLCLOUD_CONTACT = "biz_coolcloud_contact";
	public HttpTransport(final Context context, final Class<?> classParams) {
		mContext = context;
		mReadOutTime = TIME_OUT;
		mConnectOutTime = TIME_OUT;
		mIsContentGzip = true;
		mRetryCount = 3;
		// The caller's simple class name is used only to tag log lines.
		className = classParams.getSimpleName();
		isCancel = false;
	}

	/**
	 * 添加请求的headers字段
	 * 
	 * @param headMap
	 */
	public void addHeaders(Map<String, String> headMap) {
		// Stores the given map itself; post clears and drops it after a successful read, so
		// headers must be added again before the next post.
		mHeadMap = headMap;
	}

	/**
	 * 设置读取超时时间
	 * 
	 * @param timeOut
	 */
	public void setReadTimeOut(final int timeOut) {
		mReadOutTime = timeOut;
	}

	/**
	 * 设置连接超时时间
	 * 
	 * @param timeOut
	 */
	public void setConnectTimeOut(final int timeOut) {
		mConnectOutTime = timeOut;
	}

	/**
	 * get boolean value if the content should gzip
	 * 
	 * @return true
	 */
	public boolean ismIsContentGzip() {
		return mIsContentGzip;
	}

	/**
	 * set boolean value set if the content should do gzip
	 * 
	 * @param mIsContentGzip
	 */
	public void setIsContentGzip(final boolean mIsContentGzip) {
		this.mIsContentGzip = mIsContentGzip;
	}

	public int getLastResponseCode() {
		return responseCode;
	}

	/**
	 * 使用post方式向服务器发送请求
	 * 
	 * @param postUrl
	 *            请求地址
	 * @param postParams
	 *            作为data参数发送的内容
	 * @return
	 * @throws Exception
	 */
	public String post(final String postUrl, final String postParams)
			throws Exception {
		// A cancel issued before this call is cleared here, so only a cancel made during this post
		// stops it.
		isCancel = false;
		HttpClient client = createHttpClient();
		// Stored in the field so that cancel can shut this client down mid-request.
		httpClient = client;
		HttpPost httpPost = new HttpPost();
		// Headers are set once, and the same request object is reused for every retry.
		applyHeaders(httpPost);
		
		httpPost.setURI(new URI(postUrl));
		HttpResponse response = null;
		StatusLine retLines = null;
		int responseCode = 0;
		int retryCount = mRetryCount;
		Exception throwExcption = null;
		// The loop ends on a 200 reply, when the budget runs out, or on a break. Example with a
		// budget of 3 and repeated 500 replies: 3 goes to 2 and sleeps 10 s, 2 goes to 1 and
		// sleeps 20 s, 1 goes to 0 without sleeping, and the exception below is thrown.
		while (responseCode != HttpStatus.SC_OK && retryCount > 0) {
			try {
				List<NameValuePair> parms = new ArrayList<NameValuePair>();
				// The whole payload travels as one form field named data, URL-encoded as UTF-8 and
				// rebuilt on each attempt.
				parms.add(new BasicNameValuePair("data",postParams));
				// 构造一个UrlEncodedFormEntity对象
				HttpEntity postEntity = new UrlEncodedFormEntity(parms, "utf-8");  
				httpPost.setEntity(postEntity);
				// Checked before each execute; the cancel exception lands in the generic catch,
				// which breaks out, and it is rethrown below.
				checkCancel();
				response = client.execute(httpPost);
				responseCode = response.getStatusLine().getStatusCode();
				retLines = response.getStatusLine();
				if (responseCode != HttpStatus.SC_OK) {
					if (response.getEntity() != null) {
						try {
							// Consuming the failed body releases the connection before the next
							// attempt on the same client.
							response.getEntity().consumeContent();
						} catch (IOException e) {
							HttpLOG.e(TAG, className + " post: consumeContent IOException", e);
						}
					}
					HttpLOG.e(TAG, " post: SocketTimeoutException " + retryCount
							+ " retCode: " + responseCode
							+ " className is: " + className + " retLines "
							+ retLines);
					// 602、603、801 不再重试
					if (responseCode == 602 || responseCode == 603
							|| responseCode == 801) {
						retryCount = -1;
					} else {
						retryCount--;
						if (retryCount == 2) {
							Thread.sleep(10 * 1000);
						} else if (retryCount == 1) {
							Thread.sleep(20 * 1000);
						}
					}
				}
			} catch (SocketTimeoutException e) {
				HttpLOG.e(TAG, className + " post: SocketTimeoutException "
						+ retryCount + e.fillInStackTrace());
				throwExcption = e;
				retryCount--;
				if (retryCount == 2) {
					Thread.sleep(10 * 1000);
				} else if (retryCount == 1) {
					Thread.sleep(20 * 1000);
				}
			} catch (IOException e) {
				HttpLOG.e(TAG, className + " post: IOException " + retryCount
						+ e.fillInStackTrace());
				throwExcption = e;
				retryCount--;
				if (retryCount == 2) {
					Thread.sleep(10 * 1000);
				} else if (retryCount == 1) {
					Thread.sleep(20 * 1000);
				}
			} catch (Exception e) {
				throwExcption = e;
				HttpLOG.e(TAG, "try post exception retCode is: " + responseCode,
						e);
				break;
			}
		}
		// On failure the client is shut down and the last caught exception is rethrown; a run that
		// saw only non-200 replies throws a message carrying the status line and the code.
		if (responseCode != HttpStatus.SC_OK) {
			close(client);
			if (throwExcption != null) {
				throw throwExcption;
			} else {
				throw new Exception(retLines + " retCode: " + responseCode);
			}
		}
		checkCancel();

		HttpEntity entity = null;
		if (response != null) {
			entity = response.getEntity();
			printHeader(response.getAllHeaders());
		}
		StringBuffer msgData = new StringBuffer();
		String inputline = null;
		if (entity == null) {
			throw new IOException("post entity == null");
		}
		InputStream instream = entity.getContent();
		String contentEcoding = null;
		try {
			// getContentEncoding gives null when the reply has no such header; the resulting
			// exception is caught, contentEcoding stays null, and the body is read as plain UTF-8.
			contentEcoding = entity.getContentEncoding().getValue();

		} catch (Exception e) {
			HttpLOG.i(TAG, "post entity getContentEncoding exception: " + e);
		}
		BufferedReader br = null;
		try {
			if (COMPRESSION_TYPE_GZIP.equals(contentEcoding)) {
				br = new BufferedReader(new InputStreamReader(
						new GZIPInputStream(instream), "utf-8"));

			} else {
				br = new BufferedReader(new InputStreamReader(instream, "utf-8"));
			}
			// Every line, the last included, gets a trailing newline, so a body "a\r\nb" comes
			// back as "a\nb\n".
			while ((inputline = br.readLine()) != null) {
				msgData.append(inputline + "\n");
			}
		} finally {
			if (br != null)
				br.close();
			if (instream != null) {
				try {
					instream.close();
				} catch (IOException e) {
					HttpLOG.e(TAG, className + "post IOException: instream.close()", e);
				}
			}
			close(client);
		}
		// The maps are cleared in place, so the map objects the caller passed to addHeaders and
		// addClientParameter are emptied as well.
		if (mHeadMap != null) {
			mHeadMap.clear();
			mHeadMap = null;
		}
		if (mClientParameterMap != null) {
			mClientParameterMap.clear();
			mClientParameterMap = null;
		}
		// A cancel that arrives while the body is being read discards the result by throwing.
		checkCancel();
		return msgData.toString();
	}

	/**
	 * 创建httpClient连接
	 * 
	 * @return
	 * @throws Exception
	 */
	public DefaultHttpClient createHttpClient() throws Exception {
		HttpParams params = new BasicHttpParams();

		// A zero or negative value skips the setting and leaves the library default in place.
		if (mConnectOutTime > 0) {
			HttpConnectionParams.setConnectionTimeout(params, mConnectOutTime);
		}
		if (mReadOutTime > 0) {
			HttpConnectionParams.setSoTimeout(params, mReadOutTime); // 读取超时
		}
		HttpConnectionParams.setSocketBufferSize(params, 64 * 1024); // 缓冲区大小
		HttpClientParams.setRedirecting(params, true); // 设置重定向

		// 设置http 和https支持
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), HTTP_PORT));
		schReg.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), HTTPS_PORT));
		ClientConnectionManager connManager = new ThreadSafeClientConnManager(
				params, schReg);

		// A proxy is set only on a mobile network whose extra info is not ctwap, and only when the
		// system reports a proxy host.
		boolean isBobileConnection = isBobileConnection(mContext);
		if (isBobileConnection) {
			String host = Proxy.getHost(mContext);
			if (!TextUtils.isEmpty(host)) {
				int port = Proxy.getPort(mContext);
				HttpHost hp = new HttpHost(host, port);
				params.setParameter(ConnRoutePNames.DEFAULT_PROXY, hp);
			}
		}
		// Each caller-supplied pair is written after the defaults above, so a pair with the same
		// key replaces a default such as a timeout.
		if (mClientParameterMap != null) {
			Set<String> keys = mClientParameterMap.keySet();
			if (keys != null) {
				Iterator<String> it = keys.iterator();
				if (it != null) {
					while (it.hasNext()) {
						String key = it.next();
						params.setParameter(key, mClientParameterMap.get(key));
					}
				}
			}
		}
		HttpProtocolParams.setUseExpectContinue(params, false);
		DefaultHttpClient httpClient = new DefaultHttpClient(connManager,
				params);
		int retryCount = 0;
		// A retry handler with a count of 0 turns off the library's own retries, leaving all
		// retrying to the loops in post and tryPost.
		httpClient.getParams().setParameter("http.method.retry-handler",
				new DefaultHttpRequestRetryHandler(retryCount, false));
		setCommonParameter(httpClient);
		// Lets a pending cancel stop the request before any connection is made.
		checkCancel();
		return httpClient;
	}

	/**
	 * Builds a user agent of the form name/version(Android release;model;device id;build
	 * fingerprint) and sets it, with the encoding preferences, as client parameters on the given
	 * client.
	 */
	public void setCommonParameter(DefaultHttpClient httpClient) {
		StringBuffer sb = new StringBuffer();
		sb.append("CP_Transfer/");
		sb.append(SystemUtils.getAPKVersion(mContext));
		sb.append("(");
		sb.append("Android " + android.os.Build.VERSION.RELEASE);
		sb.append(";");
		sb.append(android.os.Build.MODEL);
		sb.append(";");
		sb.append(SystemUtils.getDeviceId(mContext));
		sb.append(";");
		sb.append(android.os.Build.FINGERPRINT);
		sb.append(")");
		httpClient.getParams().setParameter("http.useragent", sb.toString());
		httpClient.getParams().setParameter(PROP_CONTENT_ENCODING,COMPRESSION_TYPE_ZLIB);
		httpClient.getParams().setParameter(PROP_ACCEPT_ENCODING,
				COMPRESSION_TYPE_GZIP + "," + COMPRESSION_TYPE_ZLIB);

	}

	/**
	 * Stored by reference and read by the next createHttpClient; post clears and drops it after a
	 * successful read.
	 */
	public void addClientParameter(Map<String, String> parameter) {
		mClientParameterMap = parameter;
	}

	/**
	 * 检测手机网络类型是否使用代理
	 */

	private boolean isBobileConnection(final Context context) {
		// True only when the active network's type name contains MOBILE in any case and its extra
		// info is not ctwap. No active network, or any exception such as a missing service, yields
		// false.
		boolean isBobile = false;
		try {
			ConnectivityManager conn = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = conn.getActiveNetworkInfo();
			if (info != null) {
				String typename = info.getTypeName();
				if (typename.toUpperCase().contains("MOBILE")
						&& !("ctwap".equalsIgnoreCase(info.getExtraInfo()))) {
					isBobile = true;
				}
			}
		} catch (Exception e) {
		}
		return isBobile;
	}

	/**
	 * 判断是否取消同步
	 * 
	 * @throws Exception
	 */
	private void checkCancel() throws Exception {
		// Throws a plain Exception, which post's generic catch treats as a failure that is not
		// retried.
		if (isCancel) {
			throw new Exception("slowsync canceled");
		}
	}

	/**
	 * 关闭http连接
	 * 
	 * @param httpClient2
	 */
	private void close(HttpClient httpClient2) {
		// Shutting down the connection manager closes every pooled connection of that client,
		// after which the client can't be used again.
		if (httpClient2 != null)
			httpClient2.getConnectionManager().shutdown();
	}

	private void applyHeaders(HttpUriRequest request) {
		if (mHeadMap != null) {
			for (Map.Entry<String, String> entry : mHeadMap.entrySet()) {
				// setHeader replaces any header of the same name, so a map entry wins over a
				// header already on the request.
				request.setHeader(entry.getKey(), entry.getValue());
			}
		}
	}
	/**
	 * Retries execute on a client and request built by the caller, updates the responseCode field,
	 * and returns the 200 response unread; the caller must consume the entity and close the
	 * client.
	 */
	public HttpResponse tryPost(HttpClient httpclient, HttpUriRequest request)
			throws Exception {
		HttpResponse response = null;
		int retryCount = mRetryCount;
		Exception throwExcption = null;
		responseCode = 0;
		StatusLine retLines = null;
		while (responseCode != HttpStatus.SC_OK && retryCount > 0) {
			// Unlike in post, this check sits outside the try, so a cancel throws straight out of
			// the method.
			checkCancel();
			try {
				HttpLOG.i("HttpTransport",
						"is bing excute retryCount = " + retryCount);
				response = httpclient.execute(request);
				responseCode = response.getStatusLine().getStatusCode();
				retLines = response.getStatusLine();
				// Shorter backoff than post: with a budget of 3, it sleeps 2 s and then 10 s, and
				// no reply code stops the retries early.
				if (responseCode != HttpStatus.SC_OK) {
					HttpLOG.e(TAG, " post: SocketTimeoutException " + retryCount
							+ " retCode: " + responseCode);
					retryCount--;
					if (retryCount == 2) {
						Thread.sleep(2 * 1000);
					} else if (retryCount == 1) {
						Thread.sleep(10 * 1000);
					}
				}
			} catch (SocketException e1) {
				HttpLOG.e(TAG, className + " post: SocketException " + retryCount
						+ e1.fillInStackTrace());
				throwExcption = e1;
				retryCount--;
				break;
			} catch (IOException e) {
				HttpLOG.e(TAG, className + " post: IOException " + retryCount
						+ e.fillInStackTrace());
				throwExcption = e;
				retryCount--;
				if (retryCount == 2) {
					Thread.sleep(2 * 1000);
				} else if (retryCount == 1) {
					Thread.sleep(10 * 1000);
				}
			} catch (Exception e) {
				throwExcption = e;
				HttpLOG.e(TAG, "try post exception retCode is: " + responseCode,
						e);
				break;
			}
		}
		if (responseCode != HttpStatus.SC_OK) {
			if (throwExcption != null) {
				throw throwExcption;
			} else {
				throw new Exception(retLines + "  retCode: " + responseCode);
			}
		}
		return response;
	}

	/**
	 * May run on another thread while post executes: the flag stops post at its next check, and
	 * the shutdown closes the client that post runs on. get never stores its client here, so it is
	 * not shut down by cancel.
	 */
	public void cancel() {
		isCancel = true;
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}
	}
	
	/**
	 * Asks a market server for share data on the given package list, taking the host from a system
	 * property, and makes up to three attempts.
	 */
	public String uploadApkOnCoolmart(Context context,String apkName){
		String packlistJson = "";
		int ServerReturnCode = -1;
		StringBuffer tmp = new StringBuffer();
		tmp.append("{");
		tmp.append("\"status\"");
		tmp.append(":0,");
		tmp.append("\"list\"");
		tmp.append(":[]}");
		// The JSON {"status":0,"list":[]} is treated as an empty result, and it triggers another
		// attempt.
		String unKnowError = tmp.toString();
		int retry = 0;
		HttpClient mClient = null;
		while(retry < 3){

			try {
				String domain = System.getProperty("host.api.market.example", "api.market.example");
				// The host is resolved first; an unknown host ends all attempts, and the method
				// returns the empty string.
				InetAddress.getAllByName(domain);
			} catch (UnknownHostException e) {
				HttpLOG.e("CoolmartForUrl", "host api.market.example is unknow");
				break;
			}
			try {
				String url="http://" + System.getProperty("host.api.market.example", "api.market.example") + "/coolmart/getShareResList?packageNameList=" + apkName;
				HttpPost mPost=new HttpPost(url);
				// Each attempt makes a new client with 20 s connect and read timeouts and shuts it
				// down in finally, even after a return.
				mClient=new DefaultHttpClient();
				
				mClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 20*1000); //设置请求超时20秒
				mClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 20*1000); //设置等待数据超时20秒

				HttpResponse httpResponse=mClient.execute(mPost);  //执行请求，取得响应
				ServerReturnCode=httpResponse.getStatusLine().getStatusCode();
				if(200==ServerReturnCode){                     //如果响应码为200，取得返回的数据
					packlistJson=EntityUtils.toString(httpResponse.getEntity()).trim();
					// 返回为空或为默认空列表时重试
					if(!TextUtils.isEmpty(packlistJson) && !packlistJson.equals(unKnowError)){
						return packlistJson;
					}
				}
			} catch (Exception e) {
				HttpLOG.e(TAG, "uploadApkOnCoolmart error the return code is"+ServerReturnCode, e);
			}finally{
				if (mClient != null) {
					mClient.getConnectionManager().shutdown();
				}
			}
			retry++;
		}

		// After three attempts this holds the body of the last 200 reply, which may be the
		// empty-list JSON, or the empty string if no 200 reply came.
		return packlistJson;

	}

	/**
	 * 打印所有的header
	 */
	private void printHeader(Header[] headers) {
		// Logs all headers on one line as key and value pairs; nothing is logged for a null or
		// empty array.
		if (headers != null && headers.length > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("server response header is: ");
			for (Header header : headers) {
				sb.append(" key=").append(header.getName()).append(" value=")
						.append(header.getValue());
			}
			HttpLOG.i(TAG, sb.toString());
		}
	}

	/**
	 * Makes a single GET with the stored headers and no retries. The status code is not checked,
	 * so any reply body is returned, read as UTF-8 without gzip decoding, with each line ending in
	 * a newline; a reply without a body returns "".
	 */
	public String get(String url) throws Exception {
		String result = "";
		HttpClient client = null;
		client = createHttpClient();
		HttpGet get = new HttpGet(url);
		applyHeaders(get);
		HttpResponse resp = null;
		try {
			resp = client.execute(get);
		} catch (Exception e) {
			close(client);
			throw e;
		}
		String inputLine = "";
		HttpEntity entity = resp.getEntity();
		if (entity != null) {
			InputStream inputStream = entity.getContent();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						inputStream, "utf-8"));
				while ((inputLine = in.readLine()) != null) {
					result += inputLine + "\n";
				}
				in.close();
			} catch (IOException ex) {
				throw ex;
			} catch (RuntimeException ex) {
				// Aborting the request on a runtime error releases the connection before the
				// client is shut down in finally.
				get.abort();
				throw ex;
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (client != null)
					client.getConnectionManager().shutdown();
			}
		} else {
			close(client);
		}
		return result;
	}

	/**
	 * 域名服务地址解析
	 * @param url
	 * @param host
	 * @param hostkey
	 * @param hostType
	 * @return
	 */
	public String getUrl(String url, String host, String hostkey, int hostType) {
		// String.replace swaps every occurrence of host in url, not just the first, for the host
		// that Url.getHost gives for hostkey and hostType; the URL stays unchanged if host does
		// not occur in it.
		String lastedHost = Url.getHost(hostkey, hostType);
		String retUrl = url.replace(host, lastedHost);
		HttpLOG.e(TAG, "retUrl : " + retUrl + " lastedHost : " + lastedHost);
		return retUrl;
	}
}
