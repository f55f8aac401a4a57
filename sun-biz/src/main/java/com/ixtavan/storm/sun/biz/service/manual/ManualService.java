/*
 * Declares manual chatroom maintenance: replacing masters, inviting a broker robot to repair
 * groups, repairing by account and backfilling chatroom records.
 */
package com.ixtavan.storm.sun.biz.service.manual;

import java.util.List;

public interface ManualService {
    void replaceMaster(List<String> chatroomList);

    /**
     * 修复群，邀请brokerUsername进群。
     */
    void repairChatrooms(List<String> chatroomList, String brokerUsername);

    /**
     * 根据account修复群。
     */
    void repairByAccount(int accountId);

    /**
     * 拉取历史群信息，并填充保存
     */
    void fillChatroomAndExt();
}
