package com.ixtavan.storm.lib.util;

public class TextUtils {

	/**
	 * The text between the first start marker and the next end marker after it, or null when the
	 * text is null or either marker is missing.
	 */
	public static String subString(String text, String start, String end) {
		if (text == null) {
			return null;
		}
		int from = text.indexOf(start);
		if (from < 0) {
			return null;
		}
		from += start.length();
		int to = text.indexOf(end, from);
		return to < 0 ? null : text.substring(from, to);
	}
}
