package com.ixtavan.storm.sun.prism.actor;

import com.ixtavan.storm.sun.api.common.model.PrismRecord;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;

public abstract class AbstractActor implements PrismRecordActor{
    @Resource
    private StormSunDevicePoMapper stormSunDevicePoMapper;

    @Override
    public final void act(PrismRecord prismRecord) {
        doAct(prismRecord);
    }

    protected abstract void doAct(PrismRecord prismRecord);

    /**
     * 消息接收者中是否包含当前设备自己
     */
    protected final boolean toDoWithMe(PrismRecord prismRecord) {
        List<StormSunDevicePo> devicePoList
                = stormSunDevicePoMapper.selectByUsernameList(prismRecord.getToUsernames());
        if (CollectionUtils.isEmpty(devicePoList)) {
            return false;
        }
        for (StormSunDevicePo devicePo : devicePoList) {
            // Comparing intValue results compares the numbers rather than the wrapper objects. A
            // null logic id on either side would throw here.
            if (devicePo.getLogicId().intValue() == prismRecord.getLogicId().intValue()) {
                return true;
            }
        }
        return false;
    }
}
