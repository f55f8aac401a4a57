package com.ixtavan.storm.sun.prism.actor;

import com.ixtavan.storm.sun.api.common.model.PrismRecord;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAllocationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunFriendRelationPoMapper;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DeletedFriendActor extends AbstractActor{
    private static final Logger log  = LoggerFactory.getLogger(DeletedFriendActor.class);
    @Resource
    private StormSunAllocationPoMapper allocationPoMapper;
    @Resource
    private StormSunFriendRelationPoMapper relationPoMapper;
    @Resource
    private StormSunDevicePoMapper devicePoMapper;

    @Override
    protected void doAct(PrismRecord prismRecord) {
        // The allocation update needs only the record, so it still runs when the device lookup in
        // deleteFriendRelation fails.
        deleteFriendAllocation(prismRecord);
        deleteFriendRelation(prismRecord);
    }

    private int deleteFriendAllocation(PrismRecord prismRecord) {
        String username = prismRecord.getFromUsername();
        Integer logicId = prismRecord.getLogicId();
        String queueKey = QueueKeyGenerator.genFriendQueueKey(username);
        // The allocation row for this device and friend queue is kept with status 0, not deleted.
        // Returns the number of rows changed.
        return allocationPoMapper.updateStatusByLogicIdAndQueueKey(logicId, queueKey, (byte) 0);
    }

    private int deleteFriendRelation(PrismRecord prismRecord) {
        StormSunDevicePo devicePo = devicePoMapper.selectByLogicId(prismRecord.getLogicId());
        if (devicePo != null) {
            // Removes the relation from this device's account username to the friend's username,
            // the one AddedFriendActor stores for every new friend.
            return relationPoMapper.deleteByFromUsernameAndToUsername(devicePo.getWechatUsername(),
                    prismRecord.getFromUsername());
        }
        log.warn("can not find device with logicId {}.", prismRecord.getLogicId());
        return 0;
    }
}
