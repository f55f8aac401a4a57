/*
 * Holds the title, url, description and thumbnail url taken from a link card; each field is a
 * plain mutable property with no checks and stays null until set.
 */
package com.ixtavan.storm.lib.model;

/**
 * 链接卡片的内容
 *
 */
public class LinkMsgStuff {
	private String title;
	private String url;
	private String desc;
	private String thumbUrl;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}
}
