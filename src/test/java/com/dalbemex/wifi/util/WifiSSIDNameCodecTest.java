/*
 * Checks that an owner's hotspot name and share key survive a Wi-Fi scan. createdBy makes two
 * circles as owners of phone types 1 and 2 would, and heard wraps each SSID as a WPA2 scan result.
 * The test feeds those results, plus three foreign SSIDs, into the shadow WifiManager and asks
 * WifiApManagerAdmin to rebuild the circle list from them. GlobalData.appInfo is static and
 * shared, so each createdBy call initialises it again, and the joining side initialises it once
 * more before the scan.
 */
package com.dalbemex.wifi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.dalbemex.nearfield.util.GlobalData;
import com.dalbemex.wifi.WifiApManagerAdmin;
import com.dalbemex.wifi.dao.ApShareCircleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The owner names its hotspot with ApShareCircleInfo.genSSIDAndShareKey (AppNearfieldInMain.
 * setApServerState); a joining phone turns scan results back into circles and keys with
 * WifiApManagerAdmin.refreshShareCircleList.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSSIDNameCodecTest {

	/** A circle as ShareCircleManager builds it (user name + head id), named by an owner of that phone type. */
	private static ApShareCircleInfo createdBy(int phoneType, String name) {
		// Initialising before phoneType is overridden means each owner's circle is generated from
		// this call's setup, not from the previous owner's.
		GlobalData.initAppInfo("360FC_", "GroupShare", "v1.0.0");
		GlobalData.appInfo.phoneType = phoneType;
		// The 19 passed here is the value the test later expects to read back as secretType on the
		// scanned copy.
		ApShareCircleInfo info = new ApShareCircleInfo(name, 19);
		// This fills SSID and shareKey on the object, and the test compares both fields with what
		// the scan rebuilds.
		info.genSSIDAndShareKey();
		return info;
	}

	/**
	 * Only the SSID varies between results; the BSSID, capability string, -40 level and 2437
	 * frequency are the same for every one.
	 */
	private static ScanResult heard(String ssid) {
		return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40, 2437);
	}

	@Test
	public void joiningPhoneFindsTheCircleWithTheOwnersKey() {
		// Two owners with different phone types and names let the test tell their circles apart
		// and check that their keys differ.
		ApShareCircleInfo mine = createdBy(1, "小明3");
		ApShareCircleInfo htc = createdBy(2, "Tom7");
		// Initialising again after the owners means the scan is decoded from fresh app info rather
		// than from the last owner's setup.
		GlobalData.initAppInfo("360FC_", "GroupShare", "v1.0.0");	// the joining phone
		Context context = RuntimeEnvironment.getApplication();
		// Besides the two circles, the scan holds a plain network, a name with a different prefix,
		// and the bare prefix plus one digit, and the size check below expects all three to be
		// dropped.
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
				heard(mine.SSID), heard(htc.SSID), heard("HomeNet"), heard("360XY_Tom71"), heard("360FC_1")));

		// The map is keyed by shareCircleName, so two scanned circles with the same name would
		// collapse into one entry and fail the size check.
		Map<String, ApShareCircleInfo> found = new HashMap<String, ApShareCircleInfo>();
		for (ApShareCircleInfo c : new WifiApManagerAdmin(context).refreshShareCircleList(null))
			found.put(c.shareCircleName, c);

		assertEquals(2, found.size());
		for (ApShareCircleInfo created : Arrays.asList(mine, htc)) {
			ApShareCircleInfo seen = found.get(created.shareCircleName);
			// The joining phone must arrive at exactly the owner's SSID and key from the scan
			// alone.
			assertEquals(created.SSID, seen.SSID);
			assertEquals(created.shareKey, seen.shareKey);
			assertEquals(19, seen.secretType);
			assertEquals(8, seen.shareKey.length());	// WPA needs at least 8
		}
		// Different names and phone types must give different keys.
		assertNotEquals(mine.shareKey, htc.shareKey);
	}
}
