package com.qihoo360.xysdk.wifi.services;

import com.qihoo360.xysdk.wifi.dao.ApShareCircleInfo;
import com.qihoo360.xysdk.wifi.nearfield.callback.AppApCallback;

/** One requested hotspot task: its type (ApTaskProcessor.TASK_TYPE_*), progress (STATUS_TASK_*) and result callback. */
public class TargetStatusInfo {
	public int statusTaskType;
	public int taskStatus;
	public long sessionID;
	public ApShareCircleInfo shareCircleInfo;
	/**
	 * Both auto flags default to false and take effect only when set explicitly.
	 */
	public boolean autoStop3G = false;
	public boolean autoOpenWifi = false;
	public AppApCallback resultCallback;

	@Override
	public String toString() {
		// Leaves out the two auto flags and the callback.
		return "TargetStatusInfo [statusTaskType=" + statusTaskType + ", sessionID=" + sessionID + ", shareCircleInfo="
				+ shareCircleInfo + ", taskStatus=" + taskStatus + "]";
	}
}
