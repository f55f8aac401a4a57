package com.ixtavan.storm.sun.prism.actor;

import com.ixtavan.storm.sun.api.common.model.PrismRecord;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.po.StormSunFriendRelationPo;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAllocationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunFriendRelationPoMapper;

import java.util.Collections;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AddedFriendActor extends AbstractActor{
    @Resource
    private StormSunAllocationPoMapper stormSunAllocationPoMapper;
    @Resource
    private StormSunDevicePoMapper devicePoMapper;
    @Resource
    private StormSunFriendRelationPoMapper relationPoMapper;
    private static final Logger log  = LoggerFactory.getLogger(AddedFriendActor.class);
    @Override
    protected void doAct(PrismRecord prismRecord) {
        // Without the receiving device there is no account username to record the friendship
        // under, so nothing is written.
        StormSunDevicePo fromDevice = devicePoMapper.selectByLogicId(prismRecord.getLogicId());
        if (fromDevice == null) {
            log.warn("can not find device with logicId {}", prismRecord.getLogicId());
            return;
        }
        // The relation runs from this device's account to the new friend's username.
        insertFriendRelation(fromDevice.getWechatUsername(), prismRecord.getFromUsername());

        addFriendAllocation(prismRecord, fromDevice);

        // 如果对方是假人
        StormSunDevicePo toDevice = devicePoMapper.selectByUsername(prismRecord.getFromUsername());
        // When the friend is itself a virtual device, a second relation keyed from the friend's
        // username is inserted. A null virtual flag throws on unboxing.
        if (toDevice != null && toDevice.getMachineIsVirtual() == 1) {
            insertFriendRelation(prismRecord.getFromUsername(), fromDevice.getWechatUsername());
        }
    }

    private int insertFriendRelation(String fromUsername, String toUsername) {
        return relationPoMapper.insertBatchIgnore(Collections.singletonList(new StormSunFriendRelationPo(fromUsername,
                toUsername)));
    }

    private int addFriendAllocation(PrismRecord prismRecord, StormSunDevicePo devicePo) {
        // Only devices with specialized == 1 get a friend-queue allocation; others return 0 rows.
        // The allocation status is 1 when the device status is 0, otherwise 0.
        if (devicePo.getSpecialized() == 1) {
            StormSunAllocationPo stormSunAllocationPo = new StormSunAllocationPo(prismRecord.getLogicId(),
                    QueueKeyGenerator.genFriendQueueKey(prismRecord.getFromUsername()),
                    devicePo.getStatus().equals((byte)0)?(byte)1:(byte) 0
                    );
            return stormSunAllocationPoMapper.insertIgnore(stormSunAllocationPo);
        }
        return 0;
    }



}
