/*
 * Answers which device logic ids are allocated to a chatroom's master or slave queue, reading
 * allocation rows through the mapper under queue keys built by QueueKeyGenerator. The two
 * membership checks scan every row under one key whatever its status. The logic-id lookups and the
 * batch query only consider rows with the managed status.
 */
package com.ixtavan.storm.sun.dal.um.boost;

import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.dal.constant.StormSunAllocationConstant;
import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAllocationPoMapper;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class AllocationBoost {
    @Resource
    private StormSunAllocationPoMapper mapper;

    /**
     * query whether the device with this logic id is allocated as master of the chatroom
     */
    public boolean isMasterInChatroom(int logicId, String chatroom) {
        return isSMInChatroom(logicId, chatroom, true);
    }

    /**
     * query whether the device with this logic id is allocated as slave of the chatroom
     */
    public boolean isSlaveInChatroom(int logicId, String chatroom) {
        return isSMInChatroom(logicId, chatroom, false);
    }

    /**
     * isMaster picks which of the chatroom's two queue keys is read; a match on any row's logic id
     * gives true, and no rows at all gives false.
     */
    private boolean isSMInChatroom(int logicId, String chatroom, boolean isMaster) {
        List<StormSunAllocationPo> allocationPoList = mapper.selectByQueueKey(QueueKeyGenerator.genChatroomQueueKey(chatroom, isMaster));
        if (CollectionUtils.isEmpty(allocationPoList)) {
            return false;
        }
        for (StormSunAllocationPo allocationPo : allocationPoList) {
            if (allocationPo.getLogicId() == logicId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every queue key that genChatroomQueueKeyAll returns for each chatroom is collected into one
     * list, so the mapper is called once for the whole collection.
     */
    public List<StormSunAllocationPo> queryManagedAllocationByChatroomList(Collection<String> chatroomList) {
        List<String> queueKeyList = new LinkedList<>();
        for (String chatroom : chatroomList) {
            queueKeyList.addAll(QueueKeyGenerator.genChatroomQueueKeyAll(chatroom));
        }
        return mapper.selectByQueueKeyListAndStatus(queueKeyList, StormSunAllocationConstant.STATUS_MANAGED);
    }

    public Integer queryMasterLogicId(String chatroom) {
        String queueKey = QueueKeyGenerator.genChatroomQueueKey(chatroom, true);
        List<StormSunAllocationPo> allocationPos = mapper.selectByQueueKeyAndStatus(queueKey, StormSunAllocationConstant.STATUS_MANAGED);
        // When several managed rows exist, the last one in the order the mapper returns wins; for
        // example, rows with logic ids 3 and 7 give 7. No rows gives null.
        return CollectionUtils.isEmpty(allocationPos) ? null : allocationPos.get(allocationPos.size() - 1).getLogicId();
    }

    public Integer querySlaveLogicId(String chatroom) {
        String queueKey = QueueKeyGenerator.genChatroomQueueKey(chatroom, false);
        List<StormSunAllocationPo> allocationPos = mapper.selectByQueueKeyAndStatus(queueKey, StormSunAllocationConstant.STATUS_MANAGED);
        // Mirrors queryMasterLogicId on the slave key, so again the last managed row wins and an
        // empty result gives null.
        return CollectionUtils.isEmpty(allocationPos) ? null : allocationPos.get(allocationPos.size() - 1).getLogicId();
    }

}
