package com.ixtavan.storm.lib.util;

import org.dom4j.Element;

/**
 * getAttributeValue and getValue read XML as plain text (first match wins, entities stay as
 * written); getElementValue reads a parsed element.
 */
public class XmlUtils {

	public static String getAttributeValue(String xmlContent, String attribute) {
		return TextUtils.subString(xmlContent, " " + attribute + "=\"", "\"");
	}

	/**
	 * The text of the first <child> inside the first <parent ...>...</parent>, or null.
	 */
	public static String getValue(String xmlContent, String parent, String child) {
		String parentContent = TextUtils.subString(xmlContent, "<" + parent, "</" + parent + ">");
		return TextUtils.subString(parentContent, "<" + child + ">", "</" + child + ">");
	}

	/**
	 * The text of the named child, or null when the element or the child is missing.
	 */
	public static String getElementValue(Element element, String name) {
		return element == null ? null : element.elementText(name);
	}
}
