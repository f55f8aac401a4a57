/*
 * Serializable view of one WeChat friend; the fields have getters only, with no setter or
 * constructor to fill them.
 */
package com.ixtavan.storm.lib.model;

import java.io.Serializable;

/**
 * 微信好友的信息
 *
 */
public class WeChatFriend implements Serializable {
	// 好友的username
	private String username;
	// 微信号
	private String alias;
	// 昵称
	private String nickname;
	private String softbankName;

	public String getUsername() {
		return username;
	}

	public String getAlias() {
		return alias;
	}

	public String getNickname() {
		return nickname;
	}

	public String getSoftbankName() {
		return softbankName;
	}
}
