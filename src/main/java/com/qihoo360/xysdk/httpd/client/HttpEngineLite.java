/*
 * Downloads one HTTP resource over a single HttpURLConnection that is opened only in the
 * constructor. The body is either written to the caller's stream or, for album directory
 * responses, unpacked as a framed stream of files onto disk. get() or post() sets the method and
 * an optional RANGE offset. sendRequest() then connects, checks the status, derives the total size
 * from Content-Length plus the offset, and copies the body while reporting progress through
 * IHttpEngineLiteHandler at most once a second. stop() only sets a flag that the read loops check
 * between reads.
 */
package com.qihoo360.xysdk.httpd.client;

import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.model.History_FileInfo;
import com.qihoo360.qikulog.Log;
import com.qihoo360.xysdk.vendor.socket.util.CharsetUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class HttpEngineLite {

	private static final String TAG = "HttpEngineLite";
	private static final int HTTP_ENGINE_LITE_CONNECT_TIMEOUT = 5000;
	private static final int HTTP_ENGINE_LITE_READ_TIMEOUT = 5000;

	private static final int RESULT_CONNECT_ERR = 1;
	private static final int RESULT_RESPONSE_ERR = 2;

	private URL mUrl = null;
	/**
	 * Left null if the URL is malformed or opening fails; get() and post() then report
	 * RESULT_RESPONSE_ERR instead of sending.
	 */
	private HttpURLConnection mHttpURLConnection = null;

	/**
	 * Expected total in bytes: resume offset plus Content-Length, so progress covers the whole
	 * file. For example, offset 1000 and Content-Length 4000 give 5000.
	 */
	private long mDownloadSize = 0;
	/**
	 * Starts at the resume offset and grows with every byte read; checkWhole() compares it with
	 * mDownloadSize.
	 */
	private long mCurrentDownloadSize = 0;
	private IHttpEngineLiteHandler mHttpEngineLiteHandler = null;

	/**
	 * Checked before reading and after each read; once set, the transfer returns without calling
	 * onOk, onCountOk or onError.
	 */
	private boolean mIsStop = false;

	/**
	 * "ALBUM" or "DIR_ALBUM" send non-thumbnail bodies to handDirStream(); any other value copies
	 * the body to the output stream.
	 */
	public  String currentFileType ="";
	/**
	 * Parent folder under which handDirStream() creates each received entry; names that resolve
	 * outside it are rejected.
	 */
	public  String currentDirName ="";
	/**
	 * Stored as parentMd5 on each received sub-file record and used as the key when the sub-file
	 * count is updated.
	 */
	public  String currentFileMd5 ="";
	public String currentSubFileType = "";
	/**
	 * Only consulted for album types: true makes an album body copy straight to the output stream
	 * like a plain file.
	 */
	public boolean isThumbnail = false;

	/**
	 * Starting value of the sub-file count, so numbering continues from files counted earlier.
	 */
	public int currentCountRange =0;
	/**
	 * Callbacks run on the thread that calls get() or post(), except onStop, which runs on the
	 * thread calling stop(); onError receives RESULT_CONNECT_ERR, RESULT_RESPONSE_ERR or 404.
	 */
	public interface IHttpEngineLiteHandler {
		void onStart();
		void onProgress(long totalSize, long currentSize, long speed);
		void onOk();
		void onCountProgress(String dirName,String currentFileName,int fileCount,String filePath);
		void onCountOk();
		void onError(int errNo);
		void onStop();
	}

	/**
	 * Only prepares the connection with 5-second connect and read timeouts; nothing is sent until
	 * get() or post().
	 */
	public HttpEngineLite(String strUrl) {
		Log.d(TAG, "url = " + strUrl);
		try {
			mUrl = new URL(strUrl);
			mHttpURLConnection = (HttpURLConnection) mUrl.openConnection();
			mHttpURLConnection.setConnectTimeout(HTTP_ENGINE_LITE_CONNECT_TIMEOUT);
			mHttpURLConnection.setReadTimeout(HTTP_ENGINE_LITE_READ_TIMEOUT);
		} catch (MalformedURLException e) {
			Log.e(TAG, "", e);
		} catch (IOException e) {
			Log.e(TAG, "", e);
		}
	}
	
	public void setCallback(IHttpEngineLiteHandler httpEngineLiteHandler) {
		mHttpEngineLiteHandler = httpEngineLiteHandler;
	}
	
	public void get(OutputStream out) {
		get(out, 0);
	}
	
	/**
	 * A positive currentDownloadSize asks the server for the bytes from that offset on and makes
	 * progress start there; 0 or less requests the whole body. The transfer then runs
	 * synchronously in sendRequest().
	 */
	public void get(OutputStream out, long currentDownloadSize) {
		if(mHttpURLConnection == null) {
			if(mHttpEngineLiteHandler != null) {
				mHttpEngineLiteHandler.onError(RESULT_RESPONSE_ERR);
			}
		} else {
			try {
				mHttpURLConnection.setRequestMethod("GET");
				mCurrentDownloadSize = 0;
				if (currentDownloadSize > 0) {
					mHttpURLConnection.setRequestProperty("RANGE", "bytes=" + currentDownloadSize + "-");
					mCurrentDownloadSize = currentDownloadSize;
				}
			} catch (ProtocolException e) {
				Log.e(TAG, "", e);
			}
			
			sendRequest(out);
		}
	}
	
	public void post(OutputStream out, BasicNameValuePair... params) {
		post(out, 0, params);
	}
	
	/**
	 * Writes params as a form body before sendRequest(); size works as the resume offset as in
	 * get(). A failure while writing the body is only logged, and the response is still read.
	 */
	public void post(OutputStream out, long size, BasicNameValuePair... params) {
		if(mHttpURLConnection == null) {
			if(mHttpEngineLiteHandler != null) {
				mHttpEngineLiteHandler.onError(RESULT_RESPONSE_ERR);
			}
		} else {
            OutputStream postOut = null;
            try {
                mHttpURLConnection.setRequestMethod("POST");
                mCurrentDownloadSize = 0;
                if (size > 0) {
                    mHttpURLConnection.setRequestProperty("RANGE", "bytes=" + size + "-");
                    mCurrentDownloadSize = size;
                }

                mHttpURLConnection.setDoOutput(true);
                postOut = mHttpURLConnection.getOutputStream();
                for (int i = 0; i < params.length; i++) {
                    // Null values are sent as empty; for example, pairs (a,"x y") and (b,null)
                    // produce "a=x+y&b=".
                    String value = params[i].getValue() == null ? "" : params[i].getValue();
                    String val = (i > 0 ? "&" : "") + URLEncoder.encode(params[i].getName(), "utf-8")
                            + "=" + URLEncoder.encode(value, "utf-8");
                    byte[] data = val.getBytes("utf-8");
                    postOut.write(data);
                }

                postOut.flush();
            } catch (ProtocolException e) {
                Log.e(TAG, "", e);
            } catch (IOException e) {
                Log.e(TAG, "", e);
            } finally {
                if (null != postOut) {
                    try {
                        // Closing the body stream ends the request body; the response is then read
                        // from the same connection by sendRequest().
                        postOut.close();
                    } catch (IOException e) {
                        Log.e(TAG, "", e);
                    }
                }
            }
			
			sendRequest(out);
		}
	}

	/**
	 * Does nothing when out is null, with no callback. Otherwise it calls onStart, connects,
	 * checks the status and copies the body. It ends with onOk or onError, or for directory
	 * streams with the callbacks from handDirStream().
	 */
	private void sendRequest(OutputStream out) {
		if (out != null) {
			if (mHttpEngineLiteHandler != null) {
				mHttpEngineLiteHandler.onStart();
			}
			
			try {
				// Streaming mode only applies to a request body; on a GET the JDK's connection fails with it.
				// Once post() has opened the body the connection is up and the mode can no longer be set.
				try {
					if (mHttpURLConnection.getDoOutput()) mHttpURLConnection.setChunkedStreamingMode(Integer.MAX_VALUE);
				} catch (IllegalStateException ignore) {
				}
				mHttpURLConnection.connect();
				final int responseCode = mHttpURLConnection.getResponseCode();
				Log.d(TAG, "responseCode = " + responseCode);
				// A 404 is passed to onError as the status itself, so callers can tell a missing
				// file from other failures; any other non-2xx status becomes RESULT_CONNECT_ERR.
				if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
					Log.e(TAG, "connect failed!");
					if(mHttpEngineLiteHandler != null) {
						mHttpEngineLiteHandler.onError(HttpURLConnection.HTTP_NOT_FOUND);
					}
					return;
				} else if (responseCode >= 200 && responseCode < 300) {
					// do nothing yet
				} else {
					Log.e(TAG, "connect failed!");
					if(mHttpEngineLiteHandler != null) {
						mHttpEngineLiteHandler.onError(RESULT_CONNECT_ERR);
					}
					return;
				}

				// Without a Content-Length header fileSize is 0, so mDownloadSize equals the
				// offset and checkWhole() then passes for any body length.
				final long fileSize = getContentSize(mHttpURLConnection);
				mDownloadSize = mCurrentDownloadSize + fileSize;
				
				Log.i(TAG, "total fileSize = " + mDownloadSize+","+mCurrentDownloadSize+","+fileSize);
				
			} catch (IOException e1) {
				Log.e(TAG, "##################", e1);
				if(mHttpEngineLiteHandler != null) {
					mHttpEngineLiteHandler.onError(RESULT_CONNECT_ERR);
				}
				return;
			}

			// stop() may have been called while connecting; returning here skips the body without
			// any further callback.
			if (mIsStop) {
				return;
			}

			InputStream in = null;
			try {
				in = mHttpURLConnection.getInputStream();
				
				if (mIsStop) {
					return;
				}
				
				// speed counts bytes read since the last progress callback, so each report is the
				// byte count of roughly one second.
				final byte[] buff = new byte[4096];
				int len;
				long totalSize = 0;
				long lastCallbackTime = System.currentTimeMillis();
				long speed=0;
				long nowTime =0;

				if (currentFileType.equals("ALBUM") || currentFileType.equals("DIR_ALBUM")) {
					if (isThumbnail) {
						while ((len = in.read(buff)) != -1) {

							if (mIsStop) {
								return;
							}

							totalSize += len;

							out.write(buff, 0, len);
							mCurrentDownloadSize += len;
							nowTime = System.currentTimeMillis();
							speed =speed + len ;
							if(mHttpEngineLiteHandler != null && nowTime - lastCallbackTime >= 1000) {
								mHttpEngineLiteHandler.onProgress(mDownloadSize, mCurrentDownloadSize, speed);
								lastCallbackTime = nowTime;
								Log.d(TAG, "current progress = " + (int) ((float) mCurrentDownloadSize * 100 / mDownloadSize));
								speed=0;
							}
						}
					}else{
						// The directory path reports completion itself through onCountOk or
						// onError, so this returns without onOk.
						handDirStream(in);
						return;
					}
				}else {
					while ((len = in.read(buff)) != -1) {

					 	if (mIsStop) {
							return;
					 	}

					 	totalSize += len;

					 	out.write(buff, 0, len);
					 	mCurrentDownloadSize += len;
						nowTime = System.currentTimeMillis();
						speed =speed + len ;
						if(mHttpEngineLiteHandler != null && nowTime - lastCallbackTime >= 1000) {
							mHttpEngineLiteHandler.onProgress(mDownloadSize, mCurrentDownloadSize, speed);
							lastCallbackTime = nowTime;
							Log.d(TAG, "current progress = " + (int) ((float) mCurrentDownloadSize * 100 / mDownloadSize));
							speed=0;
						}
					}
				}
				// Throws when fewer bytes arrived than expected, so a truncated body becomes
				// RESULT_RESPONSE_ERR through the catch below instead of onOk.
				checkWhole();

				if (mHttpEngineLiteHandler != null) {
					// Final report shows 100% by passing mDownloadSize for both sizes; speed holds
					// only the bytes since the last throttled callback.
					mHttpEngineLiteHandler.onProgress(mDownloadSize, mDownloadSize, speed);
					Log.d(TAG, "current progress = 100");
				}
			} catch (IOException e) {
				Log.e(TAG, "", e);
				if(mHttpEngineLiteHandler != null) {
					mHttpEngineLiteHandler.onError(RESULT_RESPONSE_ERR);
				}
				return;
			} finally {
				// Runs on every exit from this try, including the stop returns, so the connection
				// is released before onOk.
				mHttpURLConnection.disconnect();
			}			

			if(mHttpEngineLiteHandler != null) {
				mHttpEngineLiteHandler.onOk();
			}
			
		}
	}

	/**
	 * Parses records, each made of a 6-byte header (2-byte marker plus a 4-byte little-endian
	 * length), a UTF-8 JSON description of that length, then filelength content bytes for
	 * non-empty regular files. jsonStatus tracks the phase: 0 reads the header, 1 the JSON, 2 the
	 * file bytes. index counts bytes within the phase. Directories and empty files are created at
	 * once and return to state 0. Completed files are batched as history records and saved at most
	 * once a second and at the end.
	 */
	private void handDirStream(InputStream in) {
		BufferedOutputStream fos = null;
		try {
			//json数据头标记
			byte[] msgHand = new byte[2];
			msgHand[0] = 0x1f;
			msgHand[1] = 0x1f;

			byte[] jsonHand = new byte[4];
			// 2字节标记 + 4字节json长度
			byte[] headBuffer = new byte[6];

			int jsonStatus = 0;
			int jsonLength = 0;
			int index = 0;
			long fileLength = 0;
			byte[] byteData = new byte[4096];
			byte[] data = null;
			File file = null;
			String path = null;
			String fileSendPath = "";
			boolean addData = false;
			String fileMd5="";
			long lastCallbackTime = System.currentTimeMillis();
			long lastCallFileCountbackTime = System.currentTimeMillis();
			long speed=0;
			final long startTime = System.currentTimeMillis();
			long totalSize =0;
			long nowTime =0;
			int fileCount=currentCountRange;
			List<History_FileInfo> listSendFiles=new ArrayList<>();
			int c;
			// Reads and handles one byte at a time, so every counter below advances per byte.
			while( -1 != (c = in.read())){
				if (mIsStop) {
					if (fos != null) {
						fos.close();
					}
					return;
				}
				totalSize=totalSize+1;
				speed= speed +1;
				mCurrentDownloadSize =mCurrentDownloadSize+1;
				// Progress is considered only every 4096 bytes, then sent at most once a second.
				if (totalSize % 4096 == 0) {
					nowTime = System.currentTimeMillis();
					speed = speed + 1;
					if (nowTime - lastCallbackTime >= 1000) {
						mHttpEngineLiteHandler.onProgress(mDownloadSize, mCurrentDownloadSize, speed);
						lastCallbackTime = nowTime;
						speed=0;
					}
				}

				switch (jsonStatus) {
					//找json数据头
					case 0:
						if (index < 6) {
							headBuffer[index] = (byte) c;
							if (index == 5) {

								if (Arrays.equals(msgHand, Arrays.copyOfRange(headBuffer, 0, msgHand.length))) {
									// The length is little-endian; for example, bytes 01 00 00 00
									// give 1.
									System.arraycopy(headBuffer, msgHand.length, jsonHand, 0, 4);
									jsonLength = bytes2int(jsonHand);
									// Rejects a negative length or, when the total is known, one
									// larger than the bytes still expected; the IOException ends
									// the transfer with RESULT_RESPONSE_ERR.
									if (jsonLength < 0 || (mDownloadSize >= mCurrentDownloadSize && jsonLength > mDownloadSize - mCurrentDownloadSize)) {
										throw new IOException("Invalid header length: " + jsonLength);
									}
									data = new byte[jsonLength];
								}
								index = 0;
								jsonStatus = 1;
							} else {
								index++;
							}
						}
						break;
					//获取json数据
					case 1:
						if (jsonLength > 0 && index < jsonLength) {
							data[index] = (byte) c;
							if (index == jsonLength - 1) {
								String jsonString = CharsetUtil.dataToString(data, "UTF-8");
								JSONObject jsonObject = null;
								try {
									jsonObject = new JSONObject(jsonString);
									String filename = jsonObject.getString("filename");
									String isDir = jsonObject.getString("isdir");
									fileLength = jsonObject.getLong("filelength");
									fileMd5 = jsonObject.getString("fileMd5");
									fileSendPath = jsonObject.getString("filepath");
									//currentDirName 下载回来的父文件夹
									path = currentDirName + File.separator + filename;
									file = new File(path);
									// Canonical paths are compared, so names with ".." or absolute
									// parts that land outside currentDirName are refused before
									// anything is deleted or created.
									if (!isInsideDir(new File(currentDirName + File.separator), file)) {
										throw new IOException("Invalid file name: " + filename);
									}
									// An existing regular file of that name is removed, so an
									// entry arriving as a directory or an empty file replaces it.
									if(file.exists()&&!file.isDirectory()){
										file.delete();
									}
									if (isDir.equals("true")) {
										if (!file.exists()) {
											file.mkdir();
										}
										index = 0;
										jsonStatus = 0;
										// continue skips the break but has the same effect: the
										// next byte starts a new header.
										continue;
									} else {
										if (fileLength == 0) {
											file.createNewFile();
											index = 0;
											jsonStatus = 0;
											continue;
										} else {
											// Content bytes follow; state 2 copies exactly
											// fileLength of them into this stream.
											fos = new BufferedOutputStream(new FileOutputStream(file));
											jsonStatus = 2;
											index =0;
										}
									}
								} catch (Exception e) {
									Log.e(TAG, "jsonDataLen " + e.getMessage());
									if (fos != null) {
										fos.close();
									}
									if (mHttpEngineLiteHandler != null) {
										mHttpEngineLiteHandler.onError(RESULT_RESPONSE_ERR);
									}
									return;
								}

							} else {
								index++;
							}

						}
						break;
					//获取文件数据
					case 2:
						if (fos != null) {
							byteData[index] = (byte) c;
							// Example: fileLength 5000 first fills one 4096-byte block, leaving
							// 904, then writes 904 bytes when index reaches 903.
							if (fileLength<4096&&index == fileLength - 1) {
								fos.write(byteData, 0, (int) fileLength);
								index = 0;
								fileLength = 0;
								jsonStatus = 0;
								addData = true;
							} else if (index == byteData.length - 1) {
								fos.write(byteData, 0, byteData.length);
								index = 0;
								fileLength = fileLength - 4096;
								if (fileLength == 0) {
									addData = true;
									jsonStatus = 0;
								}
							} else {
								index++;
							}

							// Directories and empty files never reach this point, so fileCount
							// counts only non-empty files.
							if (addData) {
								addData = false;
								fileCount = fileCount + 1;
								// The file's md5 is passed in the dirName position of
								// onCountProgress.
								mHttpEngineLiteHandler.onCountProgress(fileMd5, file.getName(),fileCount,file.getAbsolutePath());
								fos.flush();
								fos.close();
								nowTime = System.currentTimeMillis();

								History_FileInfo historyFileInfo = new History_FileInfo();
								historyFileInfo.parentMd5=currentFileMd5;
								historyFileInfo.downloadSize = file.length();
								historyFileInfo.state = 2;
								historyFileInfo.md5 = fileMd5;
								historyFileInfo.fileName = file.getName();
								historyFileInfo.filePath = "";
								historyFileInfo.fileSize = file.length();
								historyFileInfo.fileDisplayName = file.getName();
								historyFileInfo.fileType = currentSubFileType;
								historyFileInfo.fileThumbUrl = "";
								historyFileInfo.sendPath=fileSendPath;
								historyFileInfo.savePath = file.getAbsolutePath();
								historyFileInfo.createTime =nowTime;
								historyFileInfo.type = "recv";
								historyFileInfo.state = 2;
								historyFileInfo.subDownCount = "0";
								historyFileInfo.subTotalCount = "0";
								historyFileInfo.groupMd5 = "sub";

								listSendFiles.add(historyFileInfo);
								// Records accumulate and are saved together with the updated
								// sub-file count at most once a second.
								if (nowTime-lastCallFileCountbackTime>=1000) {
									/****1.保存计数的HistoryFile*******/
									DataCenter.getInstance().getDbOperator().saveFileInfos(listSendFiles);
									/****2计数保存到fileInfo*******/
									History_FileInfo history_fileInfo = new History_FileInfo();
									history_fileInfo.md5 = currentFileMd5;
									history_fileInfo.subDownCount = "" + fileCount;
									DataCenter.getInstance().getDbOperator().updateFileInfoSubDownCount(history_fileInfo);
									lastCallFileCountbackTime = System.currentTimeMillis();
									listSendFiles.clear();
								}
							}

						}
						break;

					default:
						break;
				}

			}
			// Saves the records left over from the last partial second.
			if(listSendFiles.size()>0){
				DataCenter.getInstance().getDbOperator().saveFileInfos(listSendFiles);
				/****2计数保存到fileInfo*******/
				History_FileInfo history_fileInfo = new History_FileInfo();
				history_fileInfo.md5 = currentFileMd5;
				history_fileInfo.subDownCount = "" + fileCount;
				DataCenter.getInstance().getDbOperator().updateFileInfoSubDownCount(history_fileInfo);
				listSendFiles.clear();
			}
			// A short stream throws here, so onError is reported instead of onCountOk.
			checkWhole();
			Log.i("##########", "END while>>>>>>>>>>");
			final long endTime = System.currentTimeMillis();
			Log.i("####", "Time:" + (endTime - startTime) + " totalSize:" + totalSize + " speed:" + ((totalSize / 1024.0) / 1024.0) / (endTime - startTime) * 1000);
			if (mHttpEngineLiteHandler != null) {
				mHttpEngineLiteHandler.onProgress(mDownloadSize, mDownloadSize, speed);
			}
			if (mHttpEngineLiteHandler != null) {
				mHttpEngineLiteHandler.onCountOk();
			}
		} catch (IOException e) {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ignore) {
				}
			}
			mHttpEngineLiteHandler.onError(RESULT_RESPONSE_ERR);
		}

	}

	/** A body that ends before its Content-Length (the sender stopped) is an error, as on the phone's HTTP stack. */
	private void checkWhole() throws IOException {
		if (mCurrentDownloadSize < mDownloadSize) {
			throw new IOException("body ended at " + mCurrentDownloadSize + " of " + mDownloadSize);
		}
	}
	
	/**
	 * Example: base /a/b and target /a/b/../c canonicalize to /a/b and /a/c; "/a/c" does not start
	 * with "/a/b/", so the result is false. The added separator also keeps /a/bc from counting as
	 * inside /a/b.
	 */
	private static boolean isInsideDir(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return target.getCanonicalPath().startsWith(prefix);
	}

	/**
	 * byte数组转int
	 * @param bytes
	 * @return
	 */
	public int bytes2int(byte[] bytes) {
		// Example: bytes {0x10,0x27,0,0} give 10000. A set high bit in bytes[3] makes the result
		// negative, and the caller rejects that.
		int addr = bytes[0] & 0xFF;
		addr |= ((bytes[1] << 8) & 0xFF00);
		addr |= ((bytes[2] << 16) & 0xFF0000);
		addr |= ((bytes[3] << 24) & 0xFF000000);
		return addr;
	}

	/**
	 * Big-endian over the first eight bytes; for example, seven zeros followed by 1 give 1, and
	 * {0,0,0,0,0,0,1,0} gives 256.
	 */
	public long bytes2long(byte[] b) {
		long temp = 0;
		long res = 0;
		for (int i = 0; i < 8; i++) {
			res <<= 8;
			temp = b[i] & 0xff;
			res |= temp;
		}
		return res;
	}

	/**
	 * 获取文件大小
	 * @param conn
	 * @return
	 */
	private long getContentSize(HttpURLConnection conn){
		long bytesTotal = 0;
		for(int i=0;;i++){
			String mine = conn.getHeaderFieldKey(i);
			if(mine==null){
				if (i == 0) continue; // index 0 is the status line, which has no key
				break;
			}
			if("Content-Length".equals(mine)){
				bytesTotal = Long.parseLong(conn.getHeaderField(i));
				break;
			}
		}
		return bytesTotal;
	}

	/**
	 * Returns -1 when the header is missing or not a number, since Long.parseLong throws
	 * NumberFormatException for null too.
	 */
	private long getLength( ) {
		long l = -1 ;
		try {
			l = Long.parseLong(mHttpURLConnection.getHeaderField( "Content-Length" ));
		}catch (NumberFormatException ignore) {
		}
		return l;
	}
	
	/**
	 * Only flags the read loops, so a blocked read still waits for data or the read timeout;
	 * onStop fires immediately on the calling thread.
	 */
	public void stop() {
		mIsStop = true;
		if(mHttpEngineLiteHandler != null) {
			mHttpEngineLiteHandler.onStop();
		}
	}
}
