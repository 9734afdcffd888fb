/*
 * Left-pads each run of ASCII digits with zeros to at least eight characters, so plain string
 * comparison orders the numbers by value. For example, "v3.12" becomes "v00000003.00000012".
 */
package com.garsavel.jxwbook.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SortUtil {

	private static final int LENGTH = 8;
	private static final Pattern DIGITS = Pattern.compile("\\d+");

	/**
	 * 把每一串数字补零到同一长度，使 第2章 排在 第10章 之前
	 */
	public static String changeIntToSpecifyLength(String str) {
		Matcher matcher = DIGITS.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			StringBuilder digits = new StringBuilder(matcher.group());
			// Runs already eight digits or longer are left as they are.
			while (digits.length() < LENGTH)
				digits.insert(0, '0');
			// The replacement holds only digits, with no $ or backslash, so appendReplacement
			// inserts it literally.
			matcher.appendReplacement(sb, digits.toString());
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}
