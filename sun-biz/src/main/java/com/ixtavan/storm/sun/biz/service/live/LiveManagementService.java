/*
 * Declares operations to add, alter and cancel scheduled lives by id, and to rebalance chatroom
 * allocations across devices under a per-device ceiling.
 */
package com.ixtavan.storm.sun.biz.service.live;

import com.ixtavan.storm.sun.api.common.model.LiveTask;

import java.util.List;

public interface LiveManagementService {

    boolean addLiveTask(LiveTask liveTask);

    boolean alterLiveTask(LiveTask liveTask);

    boolean cancelLiveTask(long liveId);

    void optimize4Live(List<String> chatroomList, Integer max);

}
