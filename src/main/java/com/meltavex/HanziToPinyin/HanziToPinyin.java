package com.meltavex.HanziToPinyin;

import android.content.Context;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;

/**
 * Splits a name into tokens for pinyin ordering: each Hanzi becomes one token whose target is its
 * pinyin in upper case; each run of other characters becomes one token whose target equals its
 * source. Whitespace separates tokens. The pinyin comes from pinyin4j.
 */
public class HanziToPinyin {

	public static class Token {
		/** The characters of the name this token covers. */
		public String source;
		/** Their pinyin, or the same text when they are not Hanzi. */
		public String target;

		Token(String source, String target) {
			this.source = source;
			this.target = target;
		}
	}

	private static HanziToPinyin sInstance;

	private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

	/** The context is not needed: pinyin4j reads its table from its own jar. */
	public static synchronized HanziToPinyin getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new HanziToPinyin();
		}
		return sInstance;
	}

	private HanziToPinyin() {
		mFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public synchronized ArrayList<Token> get(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		StringBuilder run = new StringBuilder();
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			String[] pinyins = null;
			try {
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// cannot happen with the format set above
			}
			if (pinyins != null && pinyins.length > 0) {
				addRun(tokens, run);
				tokens.add(new Token(String.valueOf(c), pinyins[0]));
			} else if (Character.isWhitespace(c)) {
				addRun(tokens, run);
			} else {
				run.append(c);
			}
		}
		addRun(tokens, run);
		return tokens;
	}

	private static void addRun(ArrayList<Token> tokens, StringBuilder run) {
		if (run.length() > 0) {
			tokens.add(new Token(run.toString(), run.toString()));
			run.setLength(0);
		}
	}
}
