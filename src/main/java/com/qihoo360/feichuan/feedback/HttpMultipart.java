/*
 * Builds and sends one multipart/form-data POST. Text and file parts are collected through
 * chainable add and remove methods, where each name maps to a list so a name can repeat. send()
 * computes the exact body length from those lists, opens the connection in fixed-length streaming
 * mode, then writes the file parts, the text parts and the closing boundary. clearParameter
 * empties both lists so the instance can be filled and sent again.
 */
package com.qihoo360.feichuan.feedback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * @description:建立HTTP post连接（Multipart）
*/
public class HttpMultipart {
	//边界标识 是随机的字符串
	private String boundary = "--------" + UUID.randomUUID().toString().replace("-", "");
	private URL url;
	//存放文本参数
	private Map<String, List<String>> textParams = new HashMap<String, List<String>>();
	//存放文件参数
	private Map<String, List<File>> fileParams = new HashMap<String, List<File>>();
	
	/**
	 * 发送HTTP请求(示例程序)
	 * @throws Exception
	 * */
	public static void main(String[] args) throws Exception {
		// Example sequence only: construct, add a file and a text part, send, then clear.
		String link = "http://www.xxx.com/upload";

		HttpMultipart hm = new HttpMultipart(link)//URL地址
			.addParameter("file", new File("d:\\xxx.doc"))//附件
			.addParameter("other", "somevalue");//其它参数的键值对
	
		hm.send();
		hm.clearParameter();
	}
	
	/**
	 * 构造函数
	 * @param url URL地址
	 * @throws Exception
	 * */
	public HttpMultipart(String url) throws Exception {
		// new URL throws for a malformed string, so construction fails before any part is added.
		this.url = new URL(url);
	}
	
	/**
	 * 得到文件参数列表
	 * @return
	 */
	protected Map<String, List<File>> getFileParams() {
		return fileParams;
	}
	
	/**
	 * 得到文本参数列表
	 * @return
	 */
	protected Map<String, List<String>> getTextParams() {
		return textParams;
	}
	
	/**
	 * 添加文本参数
	 * @param name
	 * @param value
	 * @return
	 */
	public HttpMultipart addParameter(String name, String value) {
		// Repeated names append: adding "k" twice yields two parts, both named k.
		List<String> list = textParams.get(name);
		if (list == null) {
			list = new LinkedList<String>();
			list.add(value);
			textParams.put(name, list);
		} else {
			list.add(value);
		}
		return this;
	}
	
	
	/**
	 * 添加文件参数
	 * @param name
	 * @param value
	 * @return
	 */
	public HttpMultipart addParameter(String name, File value) {
		List<File> list = fileParams.get(name);
		if (list == null) {
			list = new LinkedList<File>();
			list.add(value);
			fileParams.put(name, list);
		} else {
			list.add(value);
		}
		return this;
	}
	
	/**
	 * 删除同名的文本参数
	 * @param name
	 * @return
	 */
	public HttpMultipart removeTextParameter(String name) {
		textParams.remove(name);
		return this;
	}
	
	/**
	 * 删除同名文本参数中的其中一个
	 * @param name
	 * @param index
	 * @return
	 */
	public HttpMultipart removeTextParameter(String name, int index) {
		List<String> list = textParams.get(name);
		if (list != null) {
		    // An index at or past the list size is ignored. Removing the last value drops the
		    // name, so no empty list remains.
		    if (list.size() > index) list.remove(index);
		    if (list.size() == 0) textParams.remove(name);
		}
		return this;
	}
	
	/**
	 * 删除同名文件参数
	 * @param name
	 * @return
	 */
	public HttpMultipart removeFileParameter(String name) {
		fileParams.remove(name);
		return this;
	}
	
	/**
	 * 删除同名文件参数中的其中一个
	 * @param name
	 * @param index
	 * @return
	 */
	public HttpMultipart removeFileParameter(String name, int index) {
		List<File> list = fileParams.get(name);
		if (list != null) {
		    // Same index rule as for text parameters: an out-of-range index is ignored, and an
		    // emptied list removes the name.
		    if (list.size() > index) list.remove(index);
		    if (list.size() == 0) fileParams.remove(name);
		}
		return this;
	}
	

	/**
	 * 清空文本参数列表
	 * @return
	 */
	public HttpMultipart clearTextParameter() {
		textParams.clear();
		return this;
	}
	
	/**
	 * 清空文件参数列表
	 * @return
	 */
	public HttpMultipart clearFileParameter() {
		fileParams.clear();
		return this;
	}
	
	/**
	 * 清空所有参数
	 * @return
	 */
	public HttpMultipart clearParameter() {
		// Clears both maps but keeps the boundary and URL, so later parts share the same boundary.
		textParams.clear();
		fileParams.clear();
		return this;
	}
	
	/**
	 * 发送http请求
	 * @return 返回响应码，只有2xx或3xx时是成功。其它都是失败。
	 * @throws Exception
	 */
	public int send() throws Exception {
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		// The length must be known before connecting because setFixedLengthStreamingMode needs it.
		// The bytes written afterwards must match it exactly.
		long length = getLength();
		
		connection.setDoOutput(true);//指示应用程序要将数据写入URL连接,其值默认为 false.
        connection.setUseCaches(false);//不使用缓存
        connection.setConnectTimeout(10000);//请求连接超时设置
        connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		connection.setRequestProperty("Content-Length", length + "");//长度
		connection.setFixedLengthStreamingMode( (int) length );
	    connection.connect();
	    
		try {
		OutputStream o = connection.getOutputStream();

		//开始写入附件
		writeFileParams(o);
		//开始写入文本参数
		writeTextParams(o);
		
		//写入结束
		paramsEnd(o);
		
		//获取服务器的响应信息
		int retCode = connection.getResponseCode();

        // For status 400 and up, HttpURLConnection throws here, so send() throws instead of
        // returning the code. The response body is read and discarded.
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();//造缓存
        transfer(in, out, 1024);//转存
        out.close();
        in.close();
        
		
        connection.disconnect();
		
		return retCode;
		} finally {
			// Also disconnects when writing or reading throws.
			connection.disconnect();
		}
	}
	
	/**
	 * 获取文本参数输出流长度
	 * @param name
	 * @param value
	 * @return
	 * @throws Exception
	 */
	private long getParamLength(String name, String value) throws Exception {
		// 49 is the fixed text of a text part: "--" and CRLF around the boundary (4), the
		// Content-Disposition prefix up to the opening quote (38), the quote and two CRLFs after
		// the name (5), and the trailing CRLF (2). The boundary is 8 dashes plus 32 hex digits, 40
		// chars, so name "descinfo" with a 3-byte value counts 40+49+8+3 = 100.
		return boundary.length() + 49 + name.length() + value.getBytes("utf-8").length;
	}
	
	/**
	 * 获取文件参数输出流总长度
	 * @param name
	 * @param value
	 * @return
	 * @throws Exception
	 */
	private long getParamLength(String name, File value) throws Exception {
		// 102 = 4 (boundary line) + 38 (disposition prefix) + 13 ("; filename=") + 45 (closing
		// quote, CRLF, Content-Type line and blank line) + 2 (CRLF after the data). The file size
		// is read now, so the file must not change before it is written.
		return boundary.length()+102+name.length()+value.getName().getBytes("utf-8").length+value.length();
	}
	
	/**
	 * 计算Multipart输出流长度
	 * @return
	 * @throws Exception
	 */
	private long getLength() throws Exception {
		// Sums every part in both maps, then adds the closing delimiter written by paramsEnd: the
		// boundary plus 8 bytes for two "--" and two CRLFs.
		long length = 0;
		for (String name : textParams.keySet()) {
			List<String> list = textParams.get(name);
			for (String value : list) {
				length += getParamLength(name, value);	
			}
		}
		for (String name : fileParams.keySet()) {
			List<File> list = fileParams.get(name);
			for (File value : list) {
				length += getParamLength(name, value);	
			}
		}
		//最后是结尾边界
		return boundary.length()+length+8;
	}
	
	/**
	 * 向输出流写入文本参数
	 * @param o
	 * @throws Exception
	 */
	private void writeTextParams(OutputStream o) throws Exception {
		// Each list value becomes its own UTF-8 part, with the same header text that
		// getParamLength(String, String) counts.
		for (String name : textParams.keySet()) {
			List<String> list = textParams.get(name);
			for (String value : list) {
				o.write((new StringBuffer() //写入一个参数，用“--”+边界串开始  
					.append("--").append(boundary).append("\r\n")
					.append("Content-Disposition: form-data; name=\"")
					.append(name).append("\"\r\n\r\n")
					.append(value).append("\r\n")
					.toString()).getBytes("utf-8"));
			}
		}
	}
	
	/**
	 * 向输出流写入文件参数
	 * @param o
	 * @throws Exception
	 */
	private void writeFileParams(OutputStream o) throws Exception {//写入文件的流   
		// File parts are written before text parts. The header text matches getParamLength(String,
		// File), and the data is streamed straight from disk.
		for (String name : fileParams.keySet()) {
			List<File> list = fileParams.get(name);
			for (File value : list) {
				o.write((new StringBuffer()
					.append("--").append(boundary).append("\r\n")
					.append("Content-Disposition: form-data; name=\"")
					.append(name).append("\"; filename=\"")
					.append(value.getName())
					.append("\"\r\nContent-Type: application/octet-stream\r\n\r\n")
					.toString()).getBytes("utf-8"));
				writeFile(value, o);
				o.write("\r\n".getBytes("utf-8"));
			}
		}
	}
	
	/**
	 * 向输出流写入文件数据
	 * @param f
	 * @param o
	 * @throws Exception
	 */
	private void writeFile(File f,OutputStream o) throws Exception {
		// The file stream is closed in finally; the output stream stays open for the following
		// parts.
		InputStream in = new FileInputStream(f);
		try {
			transfer(in, o);
		} finally {
			in.close();
		}
	}
	
	/**
	 * 向输出流写入结束数据
	 * @param o
	 * @throws Exception
	 */
	private void paramsEnd(OutputStream o) throws Exception {
		// The boundary is wrapped in "--" on both sides and followed by two CRLFs; these are the 8
		// extra bytes counted in getLength.
		o.write((new StringBuffer().append("--")
		.append(boundary).append("--\r\n\r\n")
		.toString()).getBytes("utf-8"));
	}
	
	/**
	 * 将输入流的数据传送给输出流
	 * @param in
	 * @param out
	 * @throws Exception
	 */
	public static void transfer(InputStream in, OutputStream out)
			throws Exception {
		// Uses a 64 KB buffer for file copies; send() uses 1024 bytes for the response.
		transfer(in, out, 65536);
	}
	
	/**
	 * 将输入流的数据传送给输出流
	 * @param in
	 * @param out
	 * @param buffer
	 * @throws Exception
	 */
	public static void transfer(InputStream in, OutputStream out, int buffer)
			throws Exception {
		byte[] b = new byte[buffer];
		int n;
		// Copies until read returns -1; neither stream is closed here.
		while ((n = in.read(b)) != -1) {
			out.write(b, 0, n);
		}
	}
}
