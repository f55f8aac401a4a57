/*
 * Deprecated message type codes equal to EMessage TYPE__ values, with a set of seven chat types.
 */
package com.ixtavan.storm.lib.constant;

import java.util.HashSet;
import java.util.Set;

@Deprecated
public class WeChatMsgType {

    public static final int TEXT = 1;
    public static final int IMAGE = 3;
    public static final int VOICE = 34;
    public static final int CONTACT_CARD = 42;
    //包括链接，公众号文章，音乐，自定义样式的文章等
    public static final int MSG_CARD = 49;
    public static final int VIDEO = 43;

    //相当于一个短视频
    public static final int SIGHT = 62;
    public static final int SYS = 10000;
    public static final int SYS_B = 10002;

    /**
     * A HashSet filled in an anonymous subclass's instance initializer; unlike
     * EMessage.TYPE__CHAT_MSG_SET it has no sticker or GIF code, so contains(47) is false here.
     */
    public static Set<Integer> CHAT_MSG_TYPE_SET = new HashSet<Integer>() {
        {
            add(TEXT);
            add(IMAGE);
            add(VOICE);
            add(CONTACT_CARD);
            add(MSG_CARD);
            add(VIDEO);
            add(SIGHT);
        }
    };

}
