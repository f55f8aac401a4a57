/*
 * Each robot-said record copies the public IPv4 held in ThreadLocalHelper for the current thread
 * onto the device row of the record's logicId. When no address is set on the thread, it logs a
 * warning and updates nothing.
 */
package com.ixtavan.storm.sun.prism.actor;

import com.ixtavan.storm.sun.api.common.model.PrismRecord;
import com.ixtavan.storm.sun.common.util.ThreadLocalHelper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class RobotSaidActor extends AbstractActor {
    @Resource
    private StormSunDevicePoMapper devicePoMapper;

    @Override
    protected void doAct(PrismRecord prismRecord) {
        String ipStr = ThreadLocalHelper.getPublicIpv4();
        Integer logicId = prismRecord.getLogicId();

        if (StringUtils.isBlank(ipStr)) {
            log.warn("can not find ip address from threadLocal");
        } else {
            int affectedRows = devicePoMapper.updatePublicIpv4ByLogicId(logicId, ipStr);
            // Success is logged only when a row changed, so a logicId with no device row passes
            // without a log line.
            if (affectedRows > 0) {
                log.info("public ip address of logicId {} has been set to {}", logicId, ipStr);
            }
        }
    }
}
