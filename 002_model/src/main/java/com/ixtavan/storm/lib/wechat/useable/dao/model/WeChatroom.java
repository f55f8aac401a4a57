package com.ixtavan.storm.lib.wechat.useable.dao.model;

import java.util.List;

/**
 * 微信群的信息
 *
 */
public class WeChatroom {
	// 群的username
	private String chatroomName;
	// 群的名称
	private String chatroomNickname;
	// 群公告
	private String chatroomNotice;
	// 成员列表
	private List<String> usernameList;

	/**
	 * Nickname and notice stay null; the member list is kept by reference, not copied.
	 */
	public WeChatroom(String chatroomName, List<String> usernameList) {
		this.chatroomName = chatroomName;
		this.usernameList = usernameList;
	}
	
	/**
	 * Notice stays null with this constructor too.
	 */
	public WeChatroom(String chatroomName, String chatroomNickname, List<String> usernameList) {
		this.chatroomName = chatroomName;
		this.chatroomNickname = chatroomNickname;
		this.usernameList = usernameList;
	}
}
