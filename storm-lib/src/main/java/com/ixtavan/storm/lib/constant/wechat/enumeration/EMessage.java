/*
 * Integer codes for message records: status values, the is_send flag, type codes, money message
 * codes, and TYPE__CHAT_MSG_SET, which groups the types counted as chat messages.
 */
package com.ixtavan.storm.lib.constant.wechat.enumeration;

import java.util.HashSet;
import java.util.Set;

public class EMessage {

    //status
    public static final int STATUS__SEND = 1;
    /**
     * Status codes run from 1 to 6 without gaps; SEND, RECEIVE and OPERATE repeat the
     * WeChatMsgStatus values.
     */
    public static final int STATUS__COMPLETE = 2;
    public static final int STATUS__RECEIVE = 3;
    public static final int STATUS__OPERATE = 4;
    public static final int STATUS__FAILED = 5;
    public static final int STATUS__FRIEND_REQUEST = 6;

    //is_send
    public static final int IS_SEND__TRUE = 1;
    /**
     * is_send holds only 1 or 0, a flag kept apart from the status codes above.
     */
    public static final int IS_SEND__FALSE = 0;

    //type
    public static final int TYPE__TEXT = 1;
    public static final int TYPE__IMAGE = 3;
    public static final int TYPE__VOICE = 34;
    public static final int TYPE__CONTACT_CARD = 42;
    public static final int TYPE__VIDEO = 43;
    public static final int TYPE__STICKER = 47; // 表情
    public static final int TYPE__LOCATION_CARD = 48; // 位置卡片
    public static final int TYPE__MSG_CARD = 49; // 包括链接，公众号文章，音乐，自定义样式的文章等

    public static final int TYPE__SIGHT = 62;
    public static final int TYPE__GIF = 1048625;
    public static final int TYPE__TRANSFER = 419430449; // 微信转账
    public static final int TYPE__WC_PAY = 436207665;
    public static final int TYPE__SYS = 10000;
    public static final int TYPE__SYS_B = 10002;

    //money msg type
    public static final int TYPE__LUCK_MONEY = 23333302;
    public static final int TYPE__SPLIT_PAY = 23333301;

    /**
     * Nine codes: text, image, voice, contact card, message card, video, sight, GIF and sticker;
     * location cards, transfers, payments, system and money types stay out, so contains(48) is
     * false while contains(47) is true. An int argument is autoboxed to Integer, which HashSet
     * matches by value.
     */
    public static Set<Integer> TYPE__CHAT_MSG_SET = new HashSet<Integer>() {
        {
            add(TYPE__TEXT);
            add(TYPE__IMAGE);
            add(TYPE__VOICE);
            add(TYPE__CONTACT_CARD);
            add(TYPE__MSG_CARD);
            add(TYPE__VIDEO);
            add(TYPE__SIGHT);
            add(TYPE__GIF);
            add(TYPE__STICKER);
        }
    };

}
