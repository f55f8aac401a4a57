/*
 * Contract for the two background chatroom jobs: launching a room and moving a room off its master
 * device.
 */
package com.ixtavan.storm.sun.biz.service.chatroom;

import com.ixtavan.storm.sun.api.common.model.LaunchChatroomStuff;

public interface ChatroomServiceAsync {
    void task4LaunchChatroom(LaunchChatroomStuff stuff, String chatroomname, Integer logicId);

    void task4Replace2NormalCluster(String chatroom, Integer masterLogicId);
}
