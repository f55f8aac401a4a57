/*
 * Builds SunTask objects for chatroom, chat, friend and device operations. Each builder creates a
 * task with a type constant and either a chatroom or null, assigns an id through getSunTaskId, and
 * then fills in target usernames, content or other fields. The list builders loop over their input
 * and draw one id per element, so a batch of n tasks makes n separate id calls. The only shared
 * state is the injected id client; the factory keeps no per-call state between builders.
 */
package com.ixtavan.storm.sun.sal.factory;

import com.ixtavan.snowflake.client.SClient;
import com.ixtavan.storm.sun.api.common.conf.BizConf;
import com.ixtavan.storm.sun.api.common.constant.SunTaskType;
import com.ixtavan.storm.sun.api.common.model.SunTask;
import com.ixtavan.storm.sun.api.common.proto.FriendRequestInfo;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * Builds SunTask objects for the chatroom and chat operations. Every task gets its own id from the
 * snowflake client, one client call per task.
 */
@Component
public class SunTaskFactory {

	/**
	 * Every builder reaches this client through getSunTaskId, so if injection has not happened,
	 * the first build fails with NullPointerException.
	 */
	@Resource
	private SClient sClient;

	/************************************* ChatRoomTask *********************************************/

	public SunTask genInstance4ChatroomInvite(String chatroom, List<String> toUsernames) {
		// toUsernames is handed to the task without any null or empty check.
		SunTask sunTask = new SunTask(SunTaskType.CHATROOM_INVITE, chatroom);
		sunTask.setId(getSunTaskId());
		sunTask.setToUsernames(toUsernames);
		return sunTask;
	}
	

	/**
	 * Produces one task per chatroom, all sharing the same content but each with a distinct id. An
	 * empty chatroom list yields an empty list.
	 */
	public List<SunTask> genInstances4AlterChatroomNotice(String content, List<String> chatroomList) {
		// A null chatroomList throws NullPointerException at the loop. For example, ["a","b"]
		// gives two CHATROOM_NOTICE tasks with the same content and two ids from two client calls.
		List<SunTask> sunTaskList = new LinkedList<SunTask>();
		for (String chatroom : chatroomList) {
			SunTask sunTask = new SunTask(SunTaskType.CHATROOM_NOTICE, chatroom);
			sunTask.setId(getSunTaskId());
			sunTask.setContent(content);
			sunTaskList.add(sunTask);
		}
		return sunTaskList;
	}


	/**
	 * This follows the notice loop, but the display name goes into content under
	 * SELF_DISPLAY_NAME. The single-room builder further down produces the same task for one
	 * chatroom.
	 */
	public List<SunTask> genInstances4AlterSelfDisplayName(String name, List<String> chatroomList) {
		List<SunTask> sunTaskList = new LinkedList<SunTask>();
		for (String chatroom : chatroomList) {
			SunTask sunTask = new SunTask(SunTaskType.SELF_DISPLAY_NAME, chatroom);
			sunTask.setId(getSunTaskId());
			sunTask.setContent(name);
			sunTaskList.add(sunTask);
		}
		return sunTaskList;
	}


	/**
	 * The new name is carried in content, one task per chatroom, in the same order as
	 * chatroomList.
	 */
	public List<SunTask> genInstances4AlterChatroomName(String content, List<String> chatroomList) {
		List<SunTask> sunTaskList = new LinkedList<SunTask>();
		for (String chatroom : chatroomList) {
			SunTask sunTask = new SunTask(SunTaskType.CHATROOM_NAME, chatroom);
			sunTask.setId(getSunTaskId());
			sunTask.setContent(content);
			sunTaskList.add(sunTask);
		}
		return sunTaskList;
	}


	public SunTask genInstance4KickSomeBody(String username, String chatroom) {
		SunTask sunTask = new SunTask(SunTaskType.KICK, chatroom);
		sunTask.setId(getSunTaskId());
		// The target list has exactly one element and is fixed-size.
		sunTask.setToUsernames(Arrays.asList(username));
		return sunTask;
	}


	/**
	 * As with the single-user kick, the target is wrapped in a fixed-size one-element list.
	 */
	public SunTask genInstance4TransferOwner(String username, String chatroom) {
		SunTask sunTask = new SunTask(SunTaskType.TRANSFER_OWNER, chatroom);
		sunTask.setId(getSunTaskId());
		sunTask.setToUsernames(Arrays.asList(username));
		return sunTask;
	}

	
	/**
	 * All n tasks are alike apart from their ids. If n is zero or negative, the list is empty.
	 */
	public List<SunTask> genInstances4ChatroomLeave(String chatroom, int n) {
		List<SunTask> sunTaskList = new LinkedList<SunTask>();
		// For n = 3 the loop runs three times and yields three CHATROOM_LEAVE tasks with three
		// distinct ids.
		for(int i = 0 ; i < n ; i++) {
			SunTask sunTask = new SunTask(SunTaskType.CHATROOM_LEAVE, chatroom);
			sunTask.setId(getSunTaskId());
			sunTaskList.add(sunTask);
		}
		return sunTaskList;
	}


	/**
	 * The task built here matches one element of genInstances4ChatroomLeave(chatroom, 1), but it
	 * is returned directly rather than inside a list.
	 */
	public SunTask genInstance4ChatroomLeave(String chatroom) {
		SunTask sunTask = new SunTask(SunTaskType.CHATROOM_LEAVE, chatroom);
		sunTask.setId(getSunTaskId());
		return sunTask;
	}


	public SunTask genInstance4AlterSelfDisplayName(String name, String chatroom) {
		SunTask sunTask = new SunTask(SunTaskType.SELF_DISPLAY_NAME, chatroom);
		sunTask.setId(getSunTaskId());
		sunTask.setContent(name);
		return sunTask;
	}


	/**
	 * This list overload passes usernameList through as given, while the single-username overload
	 * wraps its argument with Arrays.asList.
	 */
	public SunTask genInstance4KickSomeBody(List<String> usernameList, String chatroom) {
		SunTask sunTask = new SunTask(SunTaskType.KICK, chatroom);
		sunTask.setId(getSunTaskId());
		sunTask.setToUsernames(usernameList);
		return sunTask;
	}


	public SunTask genInstance4UpdateChatroomQrcodeRel(String chatroom) {
		SunTask sunTask = new SunTask(SunTaskType.UPDATE_CHATROOM_QRCODE_REL, chatroom);
		sunTask.setId(getSunTaskId());
		return sunTask;
	}


	public SunTask genInstance4CallbackChatroomInvite(String chatroom) {
		SunTask sunTask = new SunTask(SunTaskType.CALLBACK_CHATROOM_INVITE, chatroom);
		sunTask.setId(getSunTaskId());
		return sunTask;
	}


	public SunTask genInstance4OpenVerifyInvitation(String chatroom) {
		SunTask sunTask = new SunTask(SunTaskType.OPEN_VERIFY_INVITATION, chatroom);
		sunTask.setId(getSunTaskId());
		return sunTask;
	}


	public SunTask genInstance4CloseVerifyInvitation(String chatroom) {
		SunTask sunTask = new SunTask(SunTaskType.CLOSE_VERIFY_INVITATION, chatroom);
		sunTask.setId(getSunTaskId());
		return sunTask;
	}


	/************************************* Other Task *********************************************/

	public List<SunTask> genInstances4Chat(Integer weChatMsgType,String content, List<String> addressList,Integer addressType) {
		List<SunTask> sunTaskList = new LinkedList<SunTask>();
		for (String address : addressList) {
			SunTask sunTask = new SunTask();
			// The id is drawn before the switch, so an unsupported addressType uses up one id
			// before the exception is thrown.
			sunTask.setId(getSunTaskId());
			// Unboxing a null addressType throws NullPointerException. Any value other than 1 or 2
			// throws, dropping the tasks built so far.
			switch (addressType) {
			case 1:// roomName
				// For addressType 1 the address becomes the chatroom and no target usernames are
				// set.
				sunTask.setType(SunTaskType.CHATROOM_CHAT);
				sunTask.setChatroom(address);
				break;
			case 2:// username
				// For addressType 2 the address becomes the only target and the chatroom stays
				// unset.
				sunTask.setType(SunTaskType.FRIEND_CHAT);
				sunTask.setToUsernames(Arrays.asList(address));
				break;
			default:
				throw new UnsupportedOperationException();
			}
			// weChatMsgType and content are the same for every task in the batch. For example,
			// ["r1","r2"] with addressType 1 gives two CHATROOM_CHAT tasks that differ only in
			// chatroom and id.
			sunTask.setWeChatMsgType(weChatMsgType);
			sunTask.setContent(content);
			sunTaskList.add(sunTask);
		}
		return sunTaskList;
	}

	public SunTask genInstance4CreateChatroom(List<String> toUsernames,String content,String owner,String whatever) {
		// No chatroom is set; the members are carried in toUsernames.
		SunTask sunTask = new SunTask(SunTaskType.CREATE_CHATROOM, null);
		sunTask.setId(getSunTaskId());
		sunTask.setToUsernames(toUsernames);
		sunTask.setContent(content);
		sunTask.setOwner(owner);
		sunTask.setWhatever(whatever);
		return sunTask;
	}

	/************************************* Friend Task *********************************************/

	public SunTask genInstance4DeleteFriend(String username) {
		// Friend tasks pass null as chatroom and name their targets only through toUsernames.
		SunTask sunTask = new SunTask(SunTaskType.DELETE_FRIEND, null);
		sunTask.setId(getSunTaskId());
		sunTask.setToUsernames(Arrays.asList(username));
		return sunTask;
	}


	public SunTask genInstance4AcceptFriendRequest(FriendRequestInfo requestInfo) {
		SunTask sunTask = new SunTask(SunTaskType.ACCEPT_FRIEND_REQUEST, null);
		sunTask.setId(getSunTaskId());
		// A null requestInfo throws NullPointerException here. The username appears both as the
		// target and inside the JSON content set next.
		sunTask.setToUsernames(Arrays.asList(requestInfo.getUsername()));
		// The robot needs the ticket and scene of the request, so the whole request goes as JSON.
		sunTask.setContent(BizConf.gson.toJson(requestInfo));
		return sunTask;
	}


	public SunTask genInstance4AddContactLabel(List<String> usernameList, String labelName) {
		// The label name travels in content and applies to every username in the list.
		SunTask sunTask = new SunTask(SunTaskType.ADD_CONTACT_LABEL, null);
		sunTask.setId(getSunTaskId());
		sunTask.setToUsernames(usernameList);
		sunTask.setContent(labelName);
		return sunTask;
	}


	public SunTask genInstance4RemoveContactLabel(List<String> usernameList, String labelName) {
		SunTask sunTask = new SunTask(SunTaskType.REMOVE_CONTACT_LABEL, null);
		sunTask.setId(getSunTaskId());
		sunTask.setToUsernames(usernameList);
		sunTask.setContent(labelName);
		return sunTask;
	}


	public SunTask genInstance4UploadFriendList() {
		SunTask sunTask = new SunTask(SunTaskType.UPLOAD_FRIEND_LIST, null);
		sunTask.setId(getSunTaskId());
		return sunTask;
	}


	/************************************* Device Task *********************************************/

	public SunTask genInstance4SyncConf() {
		// Device tasks carry only a type and an id, with no chatroom, targets or content.
		SunTask sunTask = new SunTask(SunTaskType.SYNC_CONF, null);
		sunTask.setId(getSunTaskId());
		return sunTask;
	}


	public SunTask genInstance4SyncBasicInfo() {
		SunTask sunTask = new SunTask(SunTaskType.SYNC_BASIC_INFO, null);
		sunTask.setId(getSunTaskId());
		return sunTask;
	}


	public SunTask genInstance4Reboot() {
		SunTask sunTask = new SunTask(SunTaskType.REBOOT, null);
		sunTask.setId(getSunTaskId());
		return sunTask;
	}


	public SunTask genInstance4ClearChatMsg() {
		SunTask sunTask = new SunTask(SunTaskType.CLEAR_CHAT_MSG, null);
		sunTask.setId(getSunTaskId());
		return sunTask;
	}


	/**
	 * Each call invokes sClient.get once, so a batch of n tasks makes n separate calls rather than
	 * a single get(n).
	 */
	private Long getSunTaskId() {
		// Asks for a batch of one id and takes its only element.
		return sClient.get(1).get(0);
	}
}
