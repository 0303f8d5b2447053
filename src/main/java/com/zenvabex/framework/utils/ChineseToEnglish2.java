/*
 * Turns Chinese text into lowercase, toneless pinyin with pinyin4j, one character at a time, and
 * keeps any character that has no reading.
 */
package com.zenvabex.framework.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class ChineseToEnglish2 {

	/**
	 * Full pinyin of the text, lowercase and without tones: "北京" gives "beijing". Characters
	 * that are not Chinese are kept as they are.
	 */
	public static String getFullSpell(String chinese) {
		// A null input gives an empty string instead of throwing.
		if (chinese == null) {
			return "";
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, so 女 gives "nv".
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		for (char c : chinese.toCharArray()) {
			String[] pinyin = null;
			try {
				// pinyin4j returns null for a character that is not Chinese, and several readings
				// for a character that has more than one.
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				FFLogUtil.e("ChineseToEnglish2", e);
			}
			// Only the first reading is used, so a character with several readings can get the
			// wrong one.
			sb.append(pinyin == null || pinyin.length == 0 ? String.valueOf(c) : pinyin[0]);
		}
		return sb.toString();
	}
}
