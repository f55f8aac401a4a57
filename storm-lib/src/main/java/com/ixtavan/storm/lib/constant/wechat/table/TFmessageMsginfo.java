/*
 * Column names for fmessage_msginfo records: content, isSend, talker and its encrypted form,
 * server id, type, creation time and chatroom name.
 */
package com.ixtavan.storm.lib.constant.wechat.table;

public class TFmessageMsginfo {

    public static final String MSG_CONTENT = "msgContent";
    public static final String IS_SEND = "isSend";
    public static final String TALKER = "talker";
    public static final String ENCRYPT_TALKER = "encryptTalker";
    public static final String SVR_ID = "svrId";
    public static final String TYPE = "type";
    public static final String CREATE_TIME = "createTime";
    public static final String CHATROOM_NAME = "chatroomName";
    /**
     * rowid is all lowercase, unlike the camelCase names above.
     */
    public static final String ROW_ID = "rowid";

}
