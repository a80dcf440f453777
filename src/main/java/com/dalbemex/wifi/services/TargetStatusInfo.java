/*
 * Mutable holder for one target-state request: the controllers fill it field by field and hand it
 * to a task processor.
 */
package com.dalbemex.wifi.services;

import com.dalbemex.nearfield.callback.AppApCallback;
import com.dalbemex.nearfield.dao.ShareCircleInfo;

public class TargetStatusInfo
{
	public int statusTaskType;
	public AppApCallback resultCallback;
	public long sessionID;
	public ShareCircleInfo shareCircleInfo;
	public boolean autoStop3G = false;
	public boolean autoOpenWifi = false;

	public int taskStatus;

	public TargetStatusInfo()
	{
		taskStatus = 0;
	}

	/**
	 * Leaves sessionID, autoStop3G and autoOpenWifi unchanged, so a reused instance keeps those
	 * values from its previous request.
	 */
	public void clear()
	{

		statusTaskType = 0;
		resultCallback = null;
		shareCircleInfo = null;
		taskStatus = 0;
	}

	@Override
	public String toString()
	{
		return "TargetStatusInfo [statusTaskType=" + statusTaskType
				+ ", resultHandler=" + resultCallback + ", shareCircleInfo="
				+ shareCircleInfo + ", taskStatus=" + taskStatus + "]";
	}
}
