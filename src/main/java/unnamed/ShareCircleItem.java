package unnamed;

import com.dalbemex.wifi.dao.ApShareCircleInfo;

/** A row of SharelistActivity: one share circle found by the scan. */
public class ShareCircleItem {
	public ApShareCircleInfo circleInfo;
}
