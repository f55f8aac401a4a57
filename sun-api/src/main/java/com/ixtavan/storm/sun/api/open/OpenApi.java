/*
 * Declares the remote operations offered to outside callers: sending messages, changing chatroom
 * settings, assigning and freeing robots, queries, block lists, device configuration and live
 * tasks. Every method returns a SunApiResponse. The methods that take a PageDto or a
 * DeviceQueryRequest return a SunApiResponseWithPage instead, so callers check isCodeSuccess and
 * then read data, plus pageDto where present. Several methods take request objects that implement
 * Validatable, such as SunChat, LaunchChatroomStuff, LiveTask and ChatroomUnitRel, each with its
 * own isValid check.
 */
package com.ixtavan.storm.sun.api.open;

import com.ixtavan.storm.sun.api.common.dto.PageDto;
import com.ixtavan.storm.sun.api.common.dto.request.DeviceQueryRequest;
import com.ixtavan.storm.sun.api.common.dto.request.UnlockRobotRequest;
import com.ixtavan.storm.sun.api.common.model.ChatroomUnitRel;
import com.ixtavan.storm.sun.api.common.model.DeviceConf;
import com.ixtavan.storm.sun.api.common.model.LaunchChatroomStuff;
import com.ixtavan.storm.sun.api.common.model.LiveTask;
import com.ixtavan.storm.sun.api.common.proto.QueryCondition;
import com.ixtavan.storm.sun.api.common.proto.SunApiResponse;
import com.ixtavan.storm.sun.api.common.proto.SunApiResponseWithPage;
import com.ixtavan.storm.sun.api.common.proto.SunChat;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The open API, exported over Dubbo (version 1.0.0).
 */
public interface OpenApi {

    /**
     * In SunChat, addressType tells whether addressList holds chatrooms (1) or usernames (2); the
     * batch forms take a list of chats and a Long packageId, a field that SunTask also has.
     */
    SunApiResponse send(SunChat sunChat);
    SunApiResponse sendViaMaster(SunChat sunChat);
    /**
     * The only send variant that names the sending robot by logicId.
     */
    SunApiResponse sendByIndividual(Integer logicId, SunChat sunChat);
    SunApiResponse batchSend(List<SunChat> sunChatList, Long packageId);
    SunApiResponse batchSendViaMaster(List<SunChat> sunChatList, Long packageId);
    SunApiResponse alterChatroomNotice(String content, List<String> chatroomList);
    SunApiResponse batchAlterChatroomNotice(String content, List<String> chatroomList, Long packageId);
    /**
     * names is an array, unlike the List parameters used elsewhere in this interface.
     */
    SunApiResponse alterSelfDisplayName(String[] names, List<String> chatroomList);
    SunApiResponse alterChatroomName(String content, List<String> chatroomList);
    SunApiResponse kickSomeBody(String username, String chatroom);
    SunApiResponse kickMembers(List<String> usernameList, String chatroom);
    SunApiResponse transferOwner(String username, String chatroom);
    SunApiResponse manage(String chatroom, Integer xLogicId, Integer unit);
    SunApiResponse prompt(String chatroom, Integer xLogicId, String content);
    SunApiResponse status(List<String> chatroomList);
    SunApiResponse chatroomStatus(List<String> chatroomList);
    SunApiResponse liberate(String chatroom);
    SunApiResponse liberateIndividual(String chatroom);
    SunApiResponse queryChatroomInfo(List<String> chatroomList, QueryCondition condition);
    SunApiResponse queryChatroomNickname(List<String> chatroomList);
    /**
     * The name queryChatrommMemberCount is part of the remote contract as written; renaming it
     * breaks callers that are compiled against it.
     */
    SunApiResponse queryChatrommMemberCount(List<String> chatroomList);
    SunApiResponse queryFriendInfo(List<String> usernameList);
    /**
     * Two overloads: one chatroom with several usernames, or a list of commons-lang3 Pairs, each
     * mapping a chatroom to its usernames.
     */
    SunApiResponse queryUsernameChatroomInfo(String chatroom, List<String> usernameList);
    SunApiResponse queryUsernameChatroomInfo(List<Pair<String, List<String>>> chatroomUserListPairList);
    SunApiResponse applyXRobot(Integer n);
    /**
     * priority is an Integer, the same type as QueueKey's priority field, which defaults to
     * QueueKeyPriority.NORMAL's level.
     */
    SunApiResponse alterEntityPriority(List<String> entityList, Integer priority);
    SunApiResponse fire(String chatroom, Integer logicId);
    /**
     * Takes a whole LaunchChatroomStuff, so a new launch option becomes a field there rather than
     * a new parameter here.
     */
    SunApiResponse launchChatroom(LaunchChatroomStuff stuff);
    SunApiResponse queryRobotIpList();
    SunApiResponse optimize4Live(List<String> chatroomList, Integer max);
    SunApiResponse givebackChatroomOwner();
    SunApiResponse retreat();
    SunApiResponse surface(List<Integer> logicIdList, String chatroom);
    SunApiResponse surface2Friend(Integer logicId, String toUsername, String content);
    SunApiResponse updateChatroomUnitRel(List<ChatroomUnitRel> rels);
    SunApiResponse contactable(List<String> usernameList);
    /**
     * Takes any Collection rather than a List, so a Set of usernames can be passed directly.
     */
    SunApiResponse cleanUpXRobotFriend(Collection<String> usernameList);
    SunApiResponseWithPage queryDeviceReport(DeviceQueryRequest request);
    SunApiResponseWithPage getChatroomByNameLike(String keyword, PageDto pager);
    SunApiResponse getRobotStat();
    SunApiResponse getChatroomStatusAnalysis(List<String> chatroomList);
    SunApiResponse updateChatroomQrcode(List<String> chatroomList);
    /**
     * logicId is a primitive int here, so null cannot be passed, unlike the Integer logicId
     * parameters elsewhere; this method and markRobotUnlocked work on the banned state that
     * RobotApiImpl.bannedByWeChat records.
     */
    SunApiResponse markRobotBannedForever(int logicId, String username);
    SunApiResponse markRobotUnlocked(UnlockRobotRequest request);
    SunApiResponseWithPage getChatroomManagedByRobot(int logicId, PageDto pager);
    SunApiResponse getLiveDeviceReport(List<String> liveChatrooms);
    SunApiResponseWithPage getBannedRecordByLogicId(List<Integer> logicIdList, PageDto pager);
    SunApiResponseWithPage getAllBannedRecord(PageDto pager);
    /**
     * Adding and altering take the whole LiveTask; cancelling needs only its id, as a primitive
     * long.
     */
    SunApiResponse addLiveTask(LiveTask liveTask);
    SunApiResponse alterLiveTask(LiveTask liveTask);
    SunApiResponse cancelLiveTask(long liveId);
    SunApiResponse chatroomInvite(Integer logicId, String chatroom, List<String> usernameList);
    SunApiResponse acceptFriendRequest(Integer logicId, String username);
    SunApiResponse robotSurvey(String username);
    SunApiResponse chatroomOpenVerifyInvitation(String chatroom);
    SunApiResponse chatroomCloseVerifyInvitation(String chatroom);
    SunApiResponse addContactLabel(Integer logicId, List<String> usernameList, String labelName);
    SunApiResponse removeContactLabel(Integer logicId, List<String> usernameList, String labelName);
    /**
     * specialized is a Byte; updateDeviceConf and insertDeviceConf instead target a single robot
     * by logicId.
     */
    SunApiResponse updateDeviceSpecializedConf(Byte specialized, DeviceConf deviceConf);
    SunApiResponse updateDeviceConf(Integer logicId, DeviceConf deviceConf);
    SunApiResponse insertDeviceConf(Integer logicId, DeviceConf deviceConf);
    SunApiResponse queryRobotFriendCount(List<Integer> logicIdList);
    SunApiResponse queryChatroomMaster(String chatroom);
    /**
     * Only addBlockUser is scoped by unit and has no remove counterpart here; the global user,
     * nickname and message-regex lists each have a paired add and remove.
     */
    SunApiResponse addBlockUser(Integer unit, List<String> usernameList);
    SunApiResponse addGlobalBlockUser(List<String> usernameList);
    SunApiResponse removeGlobalBlockUser(List<String> usernameList);
    SunApiResponse addBlockNickname(List<String> nicknameList);
    SunApiResponse removeBlockNickname(List<String> nicknameList);
    SunApiResponse addBlockMsgRegex(String content);
    SunApiResponse removeBlockMsgRegex(String content);
    SunApiResponse replace2NormalCluster(String chatroom);
    SunApiResponse robotLoad(List<String> chatrooms);
    SunApiResponse liveLoadLimit();
    /**
     * Overloaded for one chatroom or a list; a bare null argument is ambiguous at compile time, so
     * callers have to cast it.
     */
    SunApiResponse chatroomSelfRepair(String chatroom);
    SunApiResponse chatroomSelfRepair(List<String> chatroomList);
}
