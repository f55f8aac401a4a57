/*
 * Defines chatroom pool occupancy codes: 0 means free and 1 means occupied.
 */
package com.ixtavan.storm.sun.dal.constant;

public class StormSunChatroomPoolConstant {

    /**
     * 是否空闲状态：空闲
     */
    public static final byte STATUS_FREE      = 0;


    /**
     * 是否空闲状态：占用
     */
    public static final byte STATUS_NOT_FREE      = 1;
}
