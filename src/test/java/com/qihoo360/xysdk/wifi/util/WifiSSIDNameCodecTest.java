/*
 * Builds group names with ApShareCircleInfo.genSSIDAndShareKey from fixed device values, then
 * decodes them with the shared WifiSSIDNameCodec. Hotspot names, with and without isEncodeWifi,
 * and Wi-Fi Direct names with a "DIRECT-xx-" prefix must give back the user name, uuid and icon.
 * Names the codec didn't make must decode to null.
 */
package com.qihoo360.xysdk.wifi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.qihoo360.xysdk.wifi.dao.ApShareCircleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The group's hotspot / Wi-Fi Direct name, built as CreateGroupActivity builds it (ApShareCircleInfo.genSSIDAndShareKey)
 * and read back as the scan and the join screens read it.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSSIDNameCodecTest {
	private final WifiSSIDNameCodec codec = WifiSSIDNameCodec.getInstance();

	/**
	 * The fixed androidId and userIcon fix the expected uuid "9c" (its last two characters) and
	 * icon "12". Changing either changes every expected value below.
	 */
	private static ApShareCircleInfo group(String name, int secretType, boolean encode) {
		ApShareCircleInfo info = ApShareCircleInfo.createApShareCircleInfo(name, secretType, 3);
		info.androidId = "9774d56d682e549c";
		info.userIcon = "d12";
		info.isEncodeWifi = encode;
		info.genSSIDAndShareKey();
		return info;
	}

	@Test
	public void hotspotNameSurvivesRoundTrip() {
		ApShareCircleInfo plain = group("Bob", 19, false);
		// The whole SSID is pinned here; "9c" and "12" appear before the '-' that separates them
		// from the name.
		assertEquals("i2T9c12-Bob", plain.SSID);
		SSIDInfo decoded = codec.decodeWifiApName(plain.SSID);
		assertEquals("Bob", decoded.userName);
		assertEquals("9c", decoded.uuid);
		assertEquals("12", decoded.icon);

		// With encoding on, only the decoded name is checked, not the form of the SSID.
		ApShareCircleInfo chinese = group("飞传小组", 19, true);
		assertEquals("飞传小组", codec.decodeWifiApName(chinese.SSID).userName);
	}

	@Test
	public void directNameSurvivesRoundTrip() {
		ApShareCircleInfo info = group("张三的手机", 20, true);
		// the P2P group is named "DIRECT-xy-" + the device name that WifiDirectCenter sets to info.SSID
		SSIDInfo decoded = codec.decodeDirectName("DIRECT-k3-" + info.SSID);
		assertEquals("张三的手机", decoded.userName);
		assertEquals("9c", decoded.uuid);
		assertEquals("12", decoded.icon);
	}

	@Test
	public void foreignNamesAreRejected() {
		assertNull(codec.decodeWifiApName("TP-LINK_5G_A1B2"));
		// Same as the valid plain SSID except '_' in place of '-', so the separator alone decides
		// the rejection.
		assertNull(codec.decodeWifiApName("i2T9c12_Bob"));
		assertNull(codec.decodeWifiApName("i2T"));
		assertNull(codec.decodeDirectName("DIRECT-k3-Android_4f2a"));
		// A prefix that looks right is not enough: the rest must also decode.
		assertNull(codec.decodeDirectName("DIRECT-k3-9xFF9c12!!not base64!!"));
	}
}
