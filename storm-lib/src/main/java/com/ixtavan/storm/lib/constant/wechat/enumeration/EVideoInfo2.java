/*
 * Status codes 102, 111 and 199 for sent, received and finished video records.
 */
package com.ixtavan.storm.lib.constant.wechat.enumeration;

public class EVideoInfo2 {

    public static final int STATUS__SEND = 102;
    public static final int STATUS__RECEIVE = 111;
    public static final int STATUS__DONE = 199;

}
