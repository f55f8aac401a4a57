/*
 * Holds the maximum length of 255 allowed for a WeChat chatroom name.
 */
package com.ixtavan.storm.sun.dal.constant;

public class StormSunWeChatChatroomConstant {

    /**
     * 微信群名称长度限制
     */
    public static final int WECHAT_CHATROOM_LEN_MAX = 255;

}
