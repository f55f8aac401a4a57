package com.ixtavan.storm.sun.service.callback;

/**
 * Event keys that callbacks are registered under and fired by.
 */
public class TaskCallbackFactory {

    /** Event type 2: the robot wechatUsername joined chatroom. */
    public static String genJoinChatroomEventKey(String wechatUsername, String chatroom) {
        return "join_chatroom#" + wechatUsername + "#" + chatroom;
    }

    /** Event type 4: the robot wechatUsername became owner of chatroom. */
    public static String genBeOwnerEventKey(String wechatUsername, String chatroom) {
        return "be_owner#" + wechatUsername + "#" + chatroom;
    }
}
