package com.qihoo360.feichuan.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.qihoo360.feichuan.FastTransferApplication;
import com.qihoo360.feichuan.R;
import com.qihoo360.feichuan.business.media.model.FileBaseInfo;
import com.qihoo360.feichuan.datatransfer.DataTransferCenter;
import com.qihoo360.feichuan.engine.DataCenter;
import com.qihoo360.feichuan.model.History_FileInfo;
import com.qihoo360.feichuan.util.DBOperator;
import com.qihoo360.feichuan.util.Md5Util;
import com.qihoo360.feichuan.util.QRCodeUtil;
import com.qihoo360.feichuan.util.Utils;
import com.qihoo360.xysdk.httpd.server.NanoHTTPServer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shares files to browsers on the same network: extra "type" "file" shares
 * DataCenter.selectedForWebList, "self" (or the application's share-self flag) the app's own APK.
 * NanoHTTPServer serves /getFile?filePath=&fileType=&fileMd5= only for files recorded in the
 * history table, so each shared file is recorded there (under group "web", which no history group
 * has, so the history list leaves them out). The screen lists each file's address and shows the
 * QR code of the one tapped (the first at the start). A server this screen started stops with it.
 */
public class WebShareFileActivity extends BaseActivity {

	private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	private boolean startedServer;
	private ImageView qrCode;
	private TextView urlView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_share_file);
		findViewById(R.id.webshare_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		qrCode = (ImageView) findViewById(R.id.webshare_qrcode);
		urlView = (TextView) findViewById(R.id.webshare_url);
		TextView hint = (TextView) findViewById(R.id.webshare_hint);

		FastTransferApplication app = FastTransferApplication.getInstance();
		boolean self = "self".equals(getIntent().getStringExtra("type")) || app.isShareSelfApp();
		app.setShareSelfApp(false);
		((TextView) findViewById(R.id.webshare_title)).setText(self ? R.string.webshare_title_self : R.string.webshare_title);

		if (!NanoHTTPServer.getInstance().mIsRunning) {
			startedServer = DataTransferCenter.getInstance().startHttpServer();
			if (!startedServer) {
				hint.setText(R.string.webshare_server_failed);
				return;
			}
		}
		String base = "http://" + NanoHTTPServer.getInstance().getHostname() + ":"
				+ NanoHTTPServer.getInstance().getMyPort() + "/getFile";
		if (self) {
			addFile(getString(R.string.app_name) + ".apk", getApplicationInfo().sourceDir, "APP", base);
		} else {
			for (FileBaseInfo info : DataCenter.getInstance().selectedForWebList) {
				addFile(info.fileName, info.filePath, info.fileType, base);
			}
		}
		if (rows.isEmpty()) {
			hint.setText(R.string.webshare_nothing);
			return;
		}
		ListView list = (ListView) findViewById(R.id.webshare_list);
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.web_share_file_item, new String[]{"name", "url"},
				new int[]{R.id.webshare_item_name, R.id.webshare_item_url}));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showCode(rows.get(position).get("url"));
			}
		});
		showCode(rows.get(0).get("url"));
	}

	/** Records the file for the server (once) and adds its row with the address that fetches it. */
	private void addFile(String name, String path, String fileType, String base) {
		if (path == null) {
			return;
		}
		DBOperator db = DataCenter.getInstance().getDbOperator();
		String md5 = Md5Util.md5("web" + path);
		if (db.getFileInfosByMd5(md5) == null) {
			History_FileInfo info = new History_FileInfo();
			info.md5 = md5;
			info.groupMd5 = "web";
			info.fileName = name;
			info.fileDisplayName = name;
			info.filePath = path;
			info.sendPath = path;
			info.fileSize = new File(path).length();
			info.fileType = fileType;
			info.type = "send";
			info.state = 0;
			info.createTime = System.currentTimeMillis();
			db.saveFileInfo(info);
		}
		Map<String, String> row = new HashMap<String, String>();
		row.put("name", name);
		try {
			row.put("url", base + "?filePath=" + URLEncoder.encode(path, "UTF-8") + "&fileType=" + fileType
					+ "&fileMd5=" + md5);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		rows.add(row);
	}

	private void showCode(String url) {
		int size = Utils.dip2px(this, 200);
		qrCode.setImageBitmap(QRCodeUtil.createQRImage(url, size, size, null));
		urlView.setText(url);
	}

	@Override
	protected void onDestroy() {
		if (startedServer) {
			NanoHTTPServer.getInstance().stop();
		}
		super.onDestroy();
	}
}
