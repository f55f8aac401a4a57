/*
 * Serializable record of a chatroom: its username, owner, name, notice and member username list.
 * Three constructors fill growing subsets of fields, and the widest delegates to the
 * three-argument one; only the notice and member list can change afterwards.
 */
package com.ixtavan.storm.lib.model;

import java.io.Serializable;
import java.util.List;

/**
 * 微信群的信息
 *
 */
public class WeChatroom implements Serializable {
	// 群的username
	private String chatroomName;
	// 群主的username
	private String roomowner;
	// 群的名称
	private String chatroomNickname;
	// 群公告
	private String chatroomNotice;
	// 成员列表
	private List<String> usernameList;

	/**
	 * Owner, name and notice stay null when built this way.
	 */
	public WeChatroom(String chatroomName, List<String> usernameList) {
		this.chatroomName = chatroomName;
		this.usernameList = usernameList;
	}
	
	/**
	 * Owner and notice stay null here.
	 */
	public WeChatroom(String chatroomName, String chatroomNickname, List<String> usernameList) {
		this.chatroomName = chatroomName;
		this.chatroomNickname = chatroomNickname;
		this.usernameList = usernameList;
	}

	/**
	 * The sixth value is always passed as null and is not kept.
	 */
	public WeChatroom(String chatroomName, String roomowner, String chatroomNickname, List<String> usernameList,
			String chatroomNotice, Object sixth) {
		// Delegation first sets the chatroom username, name and list, then the owner and notice
		// are added on top.
		this(chatroomName, chatroomNickname, usernameList);
		this.roomowner = roomowner;
		this.chatroomNotice = chatroomNotice;
	}

	public String getChatroomName() {
		return chatroomName;
	}

	public String getRoomowner() {
		return roomowner;
	}

	public String getChatroomNickname() {
		return chatroomNickname;
	}

	public String getChatroomNotice() {
		return chatroomNotice;
	}

	public void setChatroomNotice(String chatroomNotice) {
		this.chatroomNotice = chatroomNotice;
	}

	/**
	 * Returns the stored list itself, so changes callers make to it show up in this object.
	 */
	public List<String> getMemberUsernameList() {
		return usernameList;
	}

	public void setMemberUsernameList(List<String> usernameList) {
		this.usernameList = usernameList;
	}
}
