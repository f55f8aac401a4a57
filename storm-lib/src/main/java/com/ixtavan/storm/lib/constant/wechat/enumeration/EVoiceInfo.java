/*
 * Voice record status codes: 3 while sending, 99 once sending is done.
 */
package com.ixtavan.storm.lib.constant.wechat.enumeration;

public class EVoiceInfo {

    public static final int STATUS__SENDING = 3;
    public static final int STATUS__SEND_DONE = 99;

}
