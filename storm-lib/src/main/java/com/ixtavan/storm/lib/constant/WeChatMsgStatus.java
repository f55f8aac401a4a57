/*
 * Deprecated status codes 1, 3 and 4, the same values as EMessage STATUS__SEND, STATUS__RECEIVE
 * and STATUS__OPERATE.
 */
package com.ixtavan.storm.lib.constant;

@Deprecated
public class WeChatMsgStatus {

    public static final int SEND = 1;
    public static final int RECEIVE = 3;
    public static final int CHATROOM_OPERATION = 4;

}
