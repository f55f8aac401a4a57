package com.ixtavan.storm.sun.api.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Type codes of the SunTasks robots pick. Chatroom tasks are below 100, friend tasks from 100,
 * device tasks from 200.
 */
public class SunTaskType {

    public static final int CHATROOM_CHAT = 1;
    public static final int CHATROOM_INVITE = 2;
    public static final int KICK = 3;
    public static final int TRANSFER_OWNER = 4;
    public static final int CHATROOM_NOTICE = 5;
    public static final int CHATROOM_NAME = 6;
    public static final int CHATROOM_LEAVE = 7;
    public static final int SELF_DISPLAY_NAME = 8;
    public static final int CREATE_CHATROOM = 9;
    public static final int UPDATE_CHATROOM_QRCODE_REL = 10;
    // The master robot picks a slave from its own friends and invites it.
    public static final int CALLBACK_CHATROOM_INVITE = 11;
    public static final int OPEN_VERIFY_INVITATION = 12;
    public static final int CLOSE_VERIFY_INVITATION = 13;

    public static final int FRIEND_CHAT = 100;
    public static final int DELETE_FRIEND = 101;
    public static final int ACCEPT_FRIEND_REQUEST = 102;
    public static final int ADD_CONTACT_LABEL = 103;
    public static final int REMOVE_CONTACT_LABEL = 104;
    public static final int UPLOAD_FRIEND_LIST = 105;

    public static final int SYNC_CONF = 200;
    public static final int SYNC_BASIC_INFO = 201;
    public static final int REBOOT = 202;
    public static final int CLEAR_CHAT_MSG = 203;

    // Pushed to the head of their queue.
    public static final Set<Integer> SET_HIGH_PRIORITY = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            SYNC_CONF, SYNC_BASIC_INFO, REBOOT, CLEAR_CHAT_MSG)));

    // Dropped, not run, when a protected device picks them.
    public static final Set<Integer> SET_PROTECTED_TYPE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            CHATROOM_CHAT, CHATROOM_INVITE, FRIEND_CHAT)));
}
