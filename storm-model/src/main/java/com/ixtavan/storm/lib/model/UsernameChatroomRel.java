/*
 * Holds one link between a chatroom and a member username, plus that member's display name in the
 * chatroom; all fields are set once in the constructor and have no setters.
 */
package com.ixtavan.storm.lib.model;

import java.io.Serializable;

/**
 * 群和用户的关系
 *
 */
public class UsernameChatroomRel implements Serializable {
	// 群的username
	private String chatroomName;
	// 用户的username
	private String username;
	// 用户在该群中的显示名字
	private String nicknameInChatroom;

	/**
	 * Values are stored unchecked, so any of them may be null.
	 */
	public UsernameChatroomRel(String chatroomName, String username, String nicknameInChatroom) {
		this.chatroomName = chatroomName;
		this.username = username;
		this.nicknameInChatroom = nicknameInChatroom;
	}

	public String getChatroomName() {
		return chatroomName;
	}

	public String getUsername() {
		return username;
	}

	public String getNicknameInChatroom() {
		return nicknameInChatroom;
	}
}
