/*
 * Defines the chatroom class status codes: pending 1, canceled 2, living 3 and ended 4. Also
 * provides a check for the canceled state.
 */
package com.ixtavan.storm.sun.dal.constant;

import com.ixtavan.storm.sun.dal.po.StormSunLiveHistoryPo;

import java.util.Objects;

public class StormSunLiveHistoryConstant {

    /**
     * 聊天室上课状态：等待上课
     */
    public static final byte STATUS_LIVE_PENDING = 1;

    /**
     * 聊天室上课状态：课程取消
     */
    public static final byte STATUS_LIVE_CANCELED = 2;

    /**
     * 聊天室上课状态：正在上课
     */
    public static final byte STATUS_LIVE_LIVING = 3;

    /**
     * 聊天室上课状态：已经下课
     */
    public static final byte STATUS_LIVE_ENDED = 4;

    /**
     * Objects.equals boxes the byte constant, so it matches only when getStatus returns a Byte
     * equal to 2. A null record or a null status gives false.
     */
    public static boolean isLiveCanceled(StormSunLiveHistoryPo liveHistoryPo) {

        if (liveHistoryPo != null && Objects.equals(STATUS_LIVE_CANCELED, liveHistoryPo.getStatus())) {
            return true;
        }
        return false;
    }
}
