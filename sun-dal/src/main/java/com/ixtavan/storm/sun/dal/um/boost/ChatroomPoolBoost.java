/*
 * Hands out one free chatroom from a pool and marks it not free. The unit-based selectOne chooses
 * the candidate device logic ids, either from exclusive clusters or from other available devices.
 * It then calls the list-based selectOne, which reads free rows for those masters through a
 * locking query, picks one at random, and changes its status in the same transaction.
 */
package com.ixtavan.storm.sun.dal.um.boost;

import com.ixtavan.storm.sun.api.common.exception.ResourceNotEnoughException;
import com.ixtavan.storm.sun.api.common.util.ListUtil;
import com.ixtavan.storm.sun.dal.constant.StormSunChatroomPoolConstant;
import com.ixtavan.storm.sun.dal.po.StormSunChatroomPoolPo;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunChatroomPoolPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ChatroomPoolBoost {
    private static final Logger log = LoggerFactory.getLogger(ChatroomPoolBoost.class);

    @Resource
    private StormSunDevicePoMapper stormSunDevicePoMapper;
    @Resource
    private StormSunChatroomPoolPoMapper stormSunChatroomPoolPoMapper;
    @Resource
    private ExclusiveBoost exclusiveBoost;

    /**
     * With fansCluster the caller's unit is replaced by the fans cluster unit and there is no
     * fallback. Otherwise an empty exclusive list falls back to available devices. The pick below
     * is a call on this object, not through its proxy, so this method holds the transaction in
     * which the picked row stays locked until its status is changed.
     */
    @Transactional("umTransactionManager")
    public StormSunChatroomPoolPo selectOne(int unit, boolean fansCluster) throws ResourceNotEnoughException {
        if (fansCluster) {
            // The passed unit is discarded, and the log line below records the replaced unit.
            unit = exclusiveBoost.toFansClusterUnit();
        }
        List<Integer> exclusiveMasters = exclusiveBoost.availableLogicIdsByUnit(unit);
        if (CollectionUtils.isEmpty(exclusiveMasters)) {
            if (fansCluster) {
                throw new ResourceNotEnoughException("No exclusivFe fans cluster for this unit.");
            }
            List<Integer> allExclusiveLogicIds = exclusiveBoost.allLogicIds();
            // The fallback excludes every exclusive logic id from every unit, so a device in any
            // exclusive cluster is never picked through this path.
            exclusiveMasters = stormSunDevicePoMapper.selectAvailableNotIn((byte) 2, allExclusiveLogicIds) // 独占集群以外的可用设备
                    .stream().map(StormSunDevicePo::getLogicId).collect(Collectors.toList());
        }
        // The fallback can also come back empty, in which case the exception carries no message.
        if (CollectionUtils.isEmpty(exclusiveMasters)) {
            throw new ResourceNotEnoughException();
        }
        StormSunChatroomPoolPo result = selectOne(exclusiveMasters);
        log.info("Chatroom pool fansCluster [{}], unit [{}], result chatroom [{}]",
                fansCluster, unit, result.getChatroom());
        return result;
    }

    @Transactional("umTransactionManager")
    public StormSunChatroomPoolPo selectOne(List<Integer> availableMasterLogicIdList) throws ResourceNotEnoughException {
        // The mapper gets the free status, the candidate logic ids, and a time five minutes before
        // now. Reading and the status change below share one transaction, so the chosen row is
        // marked not free before the lock is released.
        List<StormSunChatroomPoolPo> chatroomPoolPoList = stormSunChatroomPoolPoMapper
                .selectByStatusAndLogicIdsAndTimeForUpdate(StormSunChatroomPoolConstant.STATUS_FREE,
                        availableMasterLogicIdList, DateUtils.addMinutes(new Date(), -5));
        if (CollectionUtils.isEmpty(chatroomPoolPoList)) {
            throw new ResourceNotEnoughException();
        }
        // A random pick among the candidates avoids always handing out the same row, and the
        // status change keeps later calls from choosing it again.
        StormSunChatroomPoolPo win = ListUtil.getRandom(chatroomPoolPoList);
        stormSunChatroomPoolPoMapper.updateStatusById(win.getId(), StormSunChatroomPoolConstant.STATUS_NOT_FREE);
        return win;
    }

}
