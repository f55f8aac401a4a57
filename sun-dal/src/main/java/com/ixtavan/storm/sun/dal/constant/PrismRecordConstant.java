/*
 * Defines byte codes for two Prism record fields. The crawler reporter status uses 1 to 4, and 9
 * for unknown. Whether chatroom Prism data came from a robot uses 0 to 4.
 */
package com.ixtavan.storm.sun.dal.constant;

/**
 * Reporter codes skip 5 to 8, so the status values do not form a contiguous range.
 */
public class PrismRecordConstant {
    /** 爬虫状态：Master */
    public static final byte REPORTER_MASTER      = 1;
    /** 爬虫状态：Slave */
    public static final byte REPORTER_SLAVE       = 2;
    /** 爬虫状态：X */
    public static final byte REPORTER_X           = 3;
    /** 爬虫状态：未上报&上报不合规，即i */
    public static final byte REPORTER_I           = 4;
    /** 爬虫状态：未知 */
    public static final byte REPORTER_OTHERS      = 9;

    /** 聊天室Prism信息是否来源机器人：否 */
    public static final byte IS_FROM_ROBOT_FALSE = 0;
    /** 聊天室Prism信息是否来源机器人：是 */
    public static final byte IS_FROM_ROBOT_TRUE  = 1;
    /** 聊天室Prism信息是否来源机器人：爬虫为个人活码而进 */
    public static final byte IS_FROM_ROBOT_INDIVIDUAL  = 2;
    /** 聊天室Prism信息是否来源机器人：包含个人号的爬虫 */
    public static final byte IS_FROM_ROBOT_CONTAIN_INDIVIDUAL  = 3;
    /** 聊天室Prism信息是否来源机器人：包含普通机器人号的爬虫 */
    public static final byte IS_FROM_ROBOT_CONTAIN_NORMAL= 4;
}
