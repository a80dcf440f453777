package com.qihoo360.filebrowser.netdisk.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Hanzi to pinyin, through pinyin4j.
 */
public class CharacterParser {

	/** getCharType values: first character is a Latin letter, a Hanzi, or something else. */
	private static final int TYPE_OTHER = 0;
	private static final int TYPE_LETTER = 1;
	private static final int TYPE_HANZI = 2;

	private static CharacterParser sInstance;

	private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

	public static synchronized CharacterParser getInstance() {
		if (sInstance == null) {
			sInstance = new CharacterParser();
		}
		return sInstance;
	}

	private CharacterParser() {
		mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/** First pinyin of a Hanzi, or null for any other character. */
	private String toPinyin(char c) {
		try {
			String[] all = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
			return all != null && all.length > 0 ? all[0] : null;
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			return null;
		}
	}

	/** Spells each Hanzi of the text in pinyin and keeps every other character, e.g. "微信a" gives "weixina". */
	public String getSelling(String chs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < chs.length(); i++) {
			char c = chs.charAt(i);
			String pinyin = toPinyin(c);
			sb.append(pinyin != null ? pinyin : String.valueOf(c));
		}
		return sb.toString();
	}

	/** Type of the first character: TYPE_HANZI (2), TYPE_LETTER or TYPE_OTHER. */
	public int getCharType(String str) {
		char c = str.charAt(0);
		if (toPinyin(c) != null) {
			return TYPE_HANZI;
		}
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ? TYPE_LETTER : TYPE_OTHER;
	}
}
