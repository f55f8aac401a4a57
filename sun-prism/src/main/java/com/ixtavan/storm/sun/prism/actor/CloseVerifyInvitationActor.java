/*
 * Handles a record by building a task for its chatroom with genInstance4UpdateChatroomQrcodeRel
 * and pushing that task onto the chatroom queue through SunTaskService.
 */
package com.ixtavan.storm.sun.prism.actor;

import com.ixtavan.storm.sun.api.common.model.PrismRecord;
import com.ixtavan.storm.sun.api.common.model.SunTask;
import com.ixtavan.storm.sun.sal.factory.SunTaskFactory;
import com.ixtavan.storm.sun.service.task.SunTaskService;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class CloseVerifyInvitationActor implements PrismRecordActor {

    @Resource
    private SunTaskFactory sunTaskFactory;

    @Resource
    private SunTaskService sunTaskService;

    @Override
    public void act(PrismRecord prismRecord) {
        // This actor does not extend AbstractActor and makes no recipient check. Each record
        // passed to act leads to one task push, with the chatroom taken from the record as is.
        String chatroom = prismRecord.getChatroom();
        SunTask sunTask = sunTaskFactory.genInstance4UpdateChatroomQrcodeRel(chatroom);
        sunTaskService.pushTask2ChatroomQueue(sunTask, true);
    }
}
