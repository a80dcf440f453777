package com.qihoo360.feichuan.feedback.common.http.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Server hosts of the feedback module by key ("analytics": the feedback upload), read from the
 * setting host.feedback.example each time they are asked for.
 */
public class BuildConfig {

	public static Map<String, String> getHostOfficial() {
		Map<String, String> hosts = new HashMap<String, String>();
		hosts.put("analytics", System.getProperty("host.feedback.example", "feedback.example"));
		return hosts;
	}

	/** The reserve line; it points at the same host. */
	public static Map<String, String> getHostReserve2() {
		return getHostOfficial();
	}
}
