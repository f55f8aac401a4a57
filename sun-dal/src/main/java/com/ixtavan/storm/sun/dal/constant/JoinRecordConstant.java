/*
 * Holds numeric limits for join records: a cap on removal counts, a member-count threshold for an
 * effective join, an initial count, and a negative hour offset.
 */
package com.ixtavan.storm.sun.dal.constant;

public class JoinRecordConstant {

    /**
     * 被移除的次数上限
     */
    public static final int JOIN_COUNT_LIMIT = 10;

    /**
     * 有效加群需>40人
     */
    public static final int MEMBER_COUNT_EFFECT_JOIN = 40;

    /**
     * 初始化被踢次数
     */
    public static final int JOIN_COUNT_INITIAL = 0;

    /**
     * 两小时内的数据
     */
    public static final int JOIN_INTERVAL_HOUR = -2;
}
