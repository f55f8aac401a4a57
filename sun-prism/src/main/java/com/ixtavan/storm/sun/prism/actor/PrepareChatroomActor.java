/*
 * Each prepare record stores its logicId and chatroom as a pair through insertIgnore into the
 * chatroom pool table. No checks or follow-up tasks are done.
 */
package com.ixtavan.storm.sun.prism.actor;

import com.ixtavan.storm.sun.api.common.model.PrismRecord;
import com.ixtavan.storm.sun.dal.po.StormSunChatroomPoolPo;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunChatroomPoolPoMapper;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class PrepareChatroomActor extends AbstractActor {

    @Resource
    private StormSunChatroomPoolPoMapper stormSunChatroomPoolPoMapper;

    @Override
    protected void doAct(PrismRecord prismRecord) {
        stormSunChatroomPoolPoMapper.insertIgnore(new StormSunChatroomPoolPo(prismRecord.getLogicId(),
                prismRecord.getChatroom()));
    }
}
