package com.ixtavan.storm.lib.wechat.useable.dao.model;

/**
 * 群和用户的关系
 *
 */
public class UsernameChatroomRel {
	// 群的username
	private String chatroomName;
	// 用户的username
	private String username;
	// 用户在该群中的显示名字
	private String nicknameInChatroom;

	/**
	 * Stores all three values as given; nothing is checked for null or empty.
	 */
	public UsernameChatroomRel(String chatroomName, String username, String nicknameInChatroom) {
		this.chatroomName = chatroomName;
		this.username = username;
		this.nicknameInChatroom = nicknameInChatroom;
	}

}
