/*
 * Null-safe string checks on names, notice text and chatroom ids; each one treats null, empty and
 * whitespace-only input as invalid.
 */
package com.ixtavan.storm.sun.api.common.util;

import com.ixtavan.storm.lib.constant.Symbol;

import org.apache.commons.lang3.StringUtils;

public class WeChatUtils {

    public static boolean isNotValidNoticeContent(String content) {
        return StringUtils.isBlank(content);
    }

    public static boolean isNotValidName(String name) {
        return StringUtils.isBlank(name);
    }

    /**
     * A chatroom name is a non-blank id ending in "@chatroom", e.g. "123@chatroom".
     */
    public static boolean isValidChatroomname(String chatroom) {
        // isNotBlank runs first, so a null chatroom returns false before endsWith is reached.
        return StringUtils.isNotBlank(chatroom) && chatroom.endsWith(Symbol.GROUP_TALKER_SUFFIX);
    }

    public static boolean isNotValidChatroomname(String chatroom) {
        return !isValidChatroomname(chatroom);
    }
}
