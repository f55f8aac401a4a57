package com.ixtavan.storm.sun.prism.actor;

import com.ixtavan.storm.sun.api.common.model.PrismRecord;
import com.ixtavan.storm.sun.api.common.model.SunTask;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.dal.constant.StormSunAllocationConstant;
import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAllocationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.ixtavan.storm.sun.sal.factory.SunTaskFactory;
import com.ixtavan.storm.sun.service.callback.TaskCallbackFactory;
import com.ixtavan.storm.sun.service.callback.TaskCallbackService;
import com.ixtavan.storm.sun.service.task.SunTaskService;

import java.util.List;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TransferOwnerActor extends AbstractActor {

    @Resource
    private StormSunAllocationPoMapper stormSunAllocationPoMapper;
    @Resource
    private StormSunDevicePoMapper stormSunDevicePoMapper;
    @Resource
    private SunTaskFactory sunTaskFactory;
    @Resource
    private SunTaskService sunTaskService;
    @Resource
    private TaskCallbackService taskCallbackService;

    @Override
    protected void doAct(PrismRecord prismRecord) {
        if (!toDoWithMe(prismRecord)) return;
        Integer logicId = prismRecord.getLogicId();
        // Runs the continuations registered on this robot becoming owner.
        taskCallbackService.fire(4, TaskCallbackFactory.genBeOwnerEventKey(
                stormSunDevicePoMapper.selectByLogicId(logicId).getWechatUsername(), prismRecord.getChatroom()));

        // When this row exists and isAllocationManaged accepts it, nothing further happens and the
        // robot keeps ownership.
        StormSunAllocationPo masterAllocation = stormSunAllocationPoMapper.selectByLogicIdAndQueueKey(logicId, QueueKeyGenerator.genChatroomMasterQueueKey(prismRecord.getChatroom()));
        if (masterAllocation == null || !StormSunAllocationConstant.isAllocationManaged(masterAllocation)) {
            List<StormSunAllocationPo> allocationPoList4Master =
                    stormSunAllocationPoMapper.selectByQueueKeyAndStatus(QueueKeyGenerator.genChatroomMasterQueueKey(prismRecord.getChatroom()), (byte) 1);

            if (CollectionUtils.isEmpty(allocationPoList4Master)) {
                log.warn("{} prismRecord[{}] [not exist master]", "BIZ_ERROR", prismRecord);
                return;
            }

            // This takes the first row in the mapper's order. JoinChatroomActor instead sorts the
            // same lookup and takes the highest id.
            StormSunDevicePo masterDevicePo = stormSunDevicePoMapper.selectByLogicId(allocationPoList4Master.get(0).getLogicId());
            SunTask sunTask = sunTaskFactory.genInstance4TransferOwner(masterDevicePo.getWechatUsername(), prismRecord.getChatroom());

            // The transfer task is pushed to the queue of the robot named in this record, the one
            // now owning the chatroom, not to the master's queue.
            String ownerNowQueueKey = QueueKeyGenerator.genLogicIdQueueKey(logicId);

            sunTaskService.pushTask(ownerNowQueueKey, sunTask);

            log.info("chatroom owner will transfer from {} to {}[{}]", logicId, masterDevicePo.getLogicId(),
                    masterDevicePo.getMachineInfo());
        }
    }
}
