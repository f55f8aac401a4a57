/*
 * Shared string constants: the "@chatroom" suffix, a one-character mention separator, status and
 * marker strings, separators for member, user and display name lists, key names such as msg_id and
 * rawUrl, and a query string tail.
 */
package com.ixtavan.storm.lib.constant;

public class Symbol {

    public static final String GROUP_TALKER_SUFFIX = "@" + "chatroom";

    public static final String AT_STRANGER = "@stranger";

    /**
     * Holds the single character U+2005, a four-per-em space; String.valueOf is not a constant
     * expression, so users read this field at class initialization instead of inlining it.
     */
    public static final String WX_AT_TAG = String.valueOf('\u2005');

    public static final String NOT_YET = "downloadNotComplete";

    public static final String FILE_NOT_FOUND = "fileNotFound";

    public static final String ROBOT_MARK = "robotMark";

    public static final String JUST_CLOSE = "justClose";

    public static final String ROBOT_MARK_BE_INVITE_TO_CHATROOM = "bjhl_fetchQRCode";
    public static final String ROBOT_MARK_ = "bjhl_robot";

    public static final String ROBOT_MARK_CHATROOMNAME = "bjhl_chatroom";

    public static final String HTTP = "http";

    /**
     * Member and user lists share the separator ";", which has no special meaning in a regular
     * expression.
     */
    public static final String MEMBERLIST_SPLIT = ";";

    public static final String USERNAME_SPLIT = ";";

    /**
     * Display names are split on the ideographic comma instead.
     */
    public static final String DISPLAYNAME_SPLIT = "、";

    public static final String MSG_ID = "msg_id";

    public static final String PRE_CHATNAME = "preChatName";

    public static final String RAW_URL = "rawUrl";
    //公众号的短链接
    public static final String SHORT_URL = "shortUrl";

    public static final String VERSION_CODE = "version_code";

    /**
     * PRE_USERNAME ("pre_username") and PREUSERNAME ("preUsername") differ only in snake case
     * versus camelCase.
     */
    public static final String PRE_USERNAME = "pre_username";

    public static final String WEB_PAGE_TITLE = "webpageTitle";

    public static final String PRE_MSG_INDEX = "preMsgIndex";

    public static final String GET_A8_KEY_USERNAME = "geta8key_username";

    public static final String GET_A8_KEY_RESULT_FULL = "geta8key_result_full_url";

    public static final String PREUSERNAME = "preUsername";

    //公众号文章的rawUrl后拼接的字符串
    public static final String RAW_URL_APPEND = "&from=singlemessage&isappinstalled=0";

}
