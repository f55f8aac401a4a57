/*
 * Undoes a device's chatroom state when a leave record arrives. Its allocations under the
 * chatroom's queue keys are deleted. Its QR-code relation rows are deleted, and if any were
 * removed, a follow-up prism record of type 15 is stored. Its username is then dropped from the
 * stored member list. The three steps run in that order after one device lookup.
 */
package com.ixtavan.storm.sun.prism.actor;

import com.ixtavan.snowflake.client.SClient;
import com.ixtavan.storm.sun.api.common.conf.BizConf;
import com.ixtavan.storm.sun.api.common.model.PrismRecord;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.dal.po.StormSunChatroomPo;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.um.boost.ChatroomBoost;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAllocationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunWeChatQrCodeChatroomRelPoMapper;
import com.ixtavan.storm.sun.prism.service.PrismService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class LeaveChatroomActor extends AbstractActor {
    @Resource
    private StormSunAllocationPoMapper stormSunAllocationPoMapper;
    @Resource
    private StormSunWeChatQrCodeChatroomRelPoMapper qrCodeChatroomRelPoMapper;
    @Resource
    private StormSunDevicePoMapper devicePoMapper;
    @Resource
    private PrismService prismService;
    @Resource
    private ChatroomBoost chatroomBoost;
    @Resource
    private SClient sClient;

    @Override
    protected void doAct(PrismRecord prismRecord) {
        // 所有logicId都可以直接走这块逻辑
        // 退群后删除allocation、二维码关系及群成员
        Integer logicId = prismRecord.getLogicId();
        StormSunDevicePo devicePo = devicePoMapper.selectByLogicId(logicId);

        // The device row supplies the WeChat username that the QR and member steps need, so an
        // unknown logicId skips every step, including the allocation delete.
        if (devicePo == null) {
            log.warn("can not find logicId {}.", logicId);
            return;
        }
        deleteAllocation(prismRecord.getLogicId(), prismRecord.getChatroom());
        deleteQrcodeRel(prismRecord, devicePo.getWechatUsername());
        deleteFromMembers(prismRecord.getChatroom(), devicePo.getWechatUsername());
    }

    private void deleteAllocation(Integer logicId, String chatroom) {
        // genChatroomQueueKeyAll yields a list of the chatroom's keys, so a single delete covers
        // that whole list rather than one role's key.
        stormSunAllocationPoMapper.deleteByLogicAndQueueKeyList(logicId,
                QueueKeyGenerator.genChatroomQueueKeyAll(chatroom));
    }

    private void deleteQrcodeRel(PrismRecord prismRecord, String username) {
        String chatroom = prismRecord.getChatroom();
        Integer logicId = prismRecord.getLogicId();
        int deletedCount = qrCodeChatroomRelPoMapper.deleteByChatroomAndUsername(
                username, chatroom);
        // The follow-up record reuses the leave record's chatroom, logicId, sender and time. It
        // gets a new id from sClient.getOne() and is stored through prismService as a one-element
        // list.
        if (deletedCount > 0) {
            // 二维码关系被删除，再记录一条二维码删除记录
            PrismRecord qrcodeDeletedPrism = new PrismRecord();
            qrcodeDeletedPrism.setId(sClient.getOne());
            qrcodeDeletedPrism.setChatroom(chatroom);
            qrcodeDeletedPrism.setLogicId(logicId);
            qrcodeDeletedPrism.setType(15);
            qrcodeDeletedPrism.setFromUsername(prismRecord.getFromUsername());
            qrcodeDeletedPrism.setCreateTime(prismRecord.getCreateTime());
            prismService.storePrismRecord(Collections.singletonList(qrcodeDeletedPrism));
        }
    }

    private void deleteFromMembers(String chatroom, String username) {
        StormSunChatroomPo chatroomPo = chatroomBoost.queryChatroomPo(chatroom);
        if (chatroomPo == null) {
            return;
        }

        // Copying into a new ArrayList keeps the remove off the list that getMemberUsernames
        // returned, and remove drops only the first match.
        List<String> memberList = new ArrayList<>(chatroomPo.getMemberUsernames());
        if (memberList.remove(username)) {
            // Nothing is written when the username was absent. Otherwise the JSON member list and
            // the count are rewritten together, so 41 members become 40.
            chatroomPo.setMemberList(BizConf.gson.toJson(memberList));
            chatroomPo.setMemberCount(memberList.size());
            chatroomBoost.updateChatroom(Collections.singletonList(chatroomPo));
        }
    }
}
