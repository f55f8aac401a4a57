/*
 * Serializable link between a chatroom, a user and the chatroom's QR code url, with a creation
 * time; only getters are declared, with no setter or constructor to fill the fields.
 */
package com.ixtavan.storm.lib.model;

import java.io.Serializable;

/**
 * 群和群二维码的关系
 *
 */
public class QrCodeChatroomRel implements Serializable {
	// 群的username
	private String chatroomName;
	// 用户的username
	private String username;
	// 群二维码的url
	private String qrcodeUrl;
	private long createTime;

	public String getChatroomName() {
		return chatroomName;
	}

	public String getUsername() {
		return username;
	}

	public String getQrcodeUrl() {
		return qrcodeUrl;
	}

	public long getCreateTime() {
		return createTime;
	}
}
