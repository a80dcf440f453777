package com.qihoo360.weather.common.pinyin.order;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Search over data grouped by PinyinOrderManager.
 */
public class PinyinOrderUtils {

	/**
	 * Copies into out, under the same bucket keys and in the same order, every item of src whose
	 * name contains the query, whose joined pinyin contains it, or whose pinyin initials contain
	 * it (case ignored). The match is marked in mHighLightCS / mHighLightStartIndex /
	 * mHighLightLength; a pinyin match marks the matching characters when each character has
	 * its own pinyin, and the whole name otherwise.
	 */
	public static <T extends PinyinOrderData> void searchData(Map<String, List<T>> src, String query,
			Map<String, List<T>> out) {
		String q = query.toLowerCase(Locale.getDefault());
		for (Map.Entry<String, List<T>> entry : src.entrySet()) {
			List<T> found = new ArrayList<T>();
			for (T item : entry.getValue()) {
				if (item.needSearch() && match(item, q)) {
					found.add(item);
				}
			}
			if (!found.isEmpty()) {
				out.put(entry.getKey(), found);
			}
		}
	}

	private static boolean match(PinyinOrderData item, String q) {
		String name = item.mFullName == null ? "" : item.mFullName;
		int index = name.toLowerCase(Locale.getDefault()).indexOf(q);
		if (index >= 0) {
			return highLight(item, index, q.length());
		}
		String[] pinyins = item.mFullPinyins == null ? new String[0] : item.mFullPinyins;
		// token index of every character of the joined pinyin, and the initials
		StringBuilder joined = new StringBuilder();
		StringBuilder initials = new StringBuilder();
		List<Integer> owner = new ArrayList<Integer>();
		for (int i = 0; i < pinyins.length; i++) {
			joined.append(pinyins[i]);
			for (int k = 0; k < pinyins[i].length(); k++) {
				owner.add(i);
			}
			if (pinyins[i].length() > 0) {
				initials.append(pinyins[i].charAt(0));
			}
		}
		int first;
		int last;
		if ((index = joined.indexOf(q)) >= 0) {
			first = owner.get(index);
			last = owner.get(index + q.length() - 1);
		} else if (pinyins.length == initials.length() && (index = initials.indexOf(q)) >= 0) {
			first = index;
			last = index + q.length() - 1;
		} else {
			return false;
		}
		if (pinyins.length == name.length()) {
			return highLight(item, first, last - first + 1);
		}
		return highLight(item, 0, name.length());
	}

	private static boolean highLight(PinyinOrderData item, int start, int length) {
		item.mHighLightStartIndex = start;
		item.mHighLightLength = length;
		if (!item.changeCharSequenceColor(start, start + length)) {
			item.mHighLightCS = item.mFullName;
		}
		return true;
	}
}
