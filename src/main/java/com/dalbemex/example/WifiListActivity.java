/*
 * Shows nearby Wi-Fi networks as text. onCreate queues WifiListLoadTask on the shared executor,
 * and each onResume queues WifiListRefreshTask. sendWifiListInfo scans and posts the formatted
 * result as message 0 to a WifiListHandler built on the main looper. The finished flag, read
 * through isFinished, is the state these tasks share.
 */
package com.dalbemex.example;

import android.app.Activity;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import com.dalbemex.wifi.WifiAdmin;
import com.qihoo360.xysdk.wifi.util.GlobalThread;
import com.qihoo360.xysdk.wifi.util.WifiUtil;
import com.qihoo360.feichuan.R;

import java.util.List;

import unnamed.ExitClickListener;
import unnamed.WifiListHandler;
import unnamed.WifiListLoadTask;
import unnamed.WifiListRefreshTask;

public class WifiListActivity extends Activity {
	private Button exitButton;
	private TextView wifiListInfo;
	private WifiListHandler handler;
	/**
	 * True while the screen is not in front (set on pause and destroy, cleared on resume); the
	 * refresh task stops when it is set.
	 */
	private boolean finished = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.wifilist);
		
		wifiListInfo = (TextView) this.findViewById(R.id.wifilistinfo);
		exitButton = (Button) this.findViewById(R.id.exitwifilist);
		
		handler = new WifiListHandler(this, getMainLooper());
		
		// 开启线程，获取当前可用Wifi状态
		GlobalThread.getExecutor().execute(new WifiListLoadTask(this));
		
		exitButton.setOnClickListener(new ExitClickListener(this));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.finished = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.finished = true;
	}
	
	/**
	 * finished is cleared before the new refresh task is queued, so the task does not see the
	 * paused state and stop at once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		this.finished = false;
		GlobalThread.getExecutor().execute(new WifiListRefreshTask(this));
	}
	
	public static boolean isFinished(WifiListActivity wifiListActivity) {
		return wifiListActivity.finished;
	}
	
	/**
	 * Turns Wi-Fi on, starts a scan and reads the list. Each entry is numbered from 1 and shows
	 * SSID, frequency, the channel from WifiUtil.getChannel, and level. An empty scan posts an
	 * empty string.
	 */
	public static void sendWifiListInfo(WifiListActivity wifiListActivity) {
		// 当前可用Wifi列表
		int i = 1;
		String wifiList = "";
		WifiAdmin scanner = new WifiAdmin(wifiListActivity);
		scanner.openWifi();
		scanner.startWifiScan();
		List<ScanResult> wifiScanList = scanner.getWifiList();
		for(ScanResult result : wifiScanList) {
			int channel = WifiUtil.getChannel(result.frequency);
			wifiList += " " + i + " ---------------------\n" +
					"SSID: " + result.SSID +
					"\nfrequency: " + result.frequency +
					"\nchannel: " + channel +
					"\nlevel: " + result.level; 
			wifiList += "\n---------------------\n";
			++i;
		}
		Message msg = new Message();
		msg.what = 0;
		msg.obj = wifiList;
		wifiListActivity.handler.sendMessage(msg);
	}
	
	public static TextView getWifiListInfo(WifiListActivity wifiListActivity) {
		return wifiListActivity.wifiListInfo;
	}
}
