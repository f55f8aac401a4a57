/*
 * Stores, dispatches and marks batches of prism records reported by devices. The store path passes
 * the raw batch to the log stash and drops type 1, 2 and 8 records that fail the device and
 * allocation checks in ignore. It then fills derived fields on each record, builds a PrismRecordPo
 * from it, fills reporter and isFromRobot on the PO and batch-inserts with ignore. The act path
 * looks up each record's actor by type in the lazily injected map and isolates failures per
 * record. The anti path keeps type 1 records reported by a chatroom master and sent by a robot,
 * then upserts an anti row for each with -1.
 */
package com.ixtavan.storm.sun.prism.service;

import com.ixtavan.storm.sun.api.common.constant.PrismRecordType;
import com.ixtavan.storm.sun.api.common.model.PrismRecord;
import com.ixtavan.storm.sun.api.common.model.SunTaskFeedback;
import com.ixtavan.storm.sun.api.common.util.LogUtil;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.dal.constant.StormSunDeviceConstant;
import com.ixtavan.storm.sun.dal.po.PrismRecordPo;
import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;
import com.ixtavan.storm.sun.dal.po.StormSunAntiPo;
import com.ixtavan.storm.sun.dal.po.StormSunChatroomModificationPo;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.um.boost.AllocationBoost;
import com.ixtavan.storm.sun.dal.um.boost.DeviceBoost;
import com.ixtavan.storm.sun.dal.um.mapper.PrismRecordPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAllocationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAntiPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunChatroomModificationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.ixtavan.storm.sun.prism.actor.PrismRecordActor;
import com.ixtavan.storm.sun.service.control.ControlService;
import com.ixtavan.storm.sun.service.log.LogStashService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class PrismServiceImpl  implements PrismService{

    private static final Logger log = LoggerFactory.getLogger(PrismServiceImpl.class);
    
    @Resource
    private PrismRecordPoMapper prismRecordPoMapper;
    // Lazy: the actors reach back to this service, so the map is built on first use, once every actor is in it.
    @Lazy
    @Resource(name="prismRecordActorMap")
    private Map<Integer,PrismRecordActor> prismRecordActorMap;
    @Resource
    private StormSunAllocationPoMapper stormSunAllocationPoMapper;
    @Resource
    private AllocationBoost allocationBoost;
    @Resource
    private StormSunDevicePoMapper stormSunDevicePoMapper;
    @Resource
    private DeviceBoost deviceBoost;
    @Resource
    private StormSunAntiPoMapper stormSunAntiPoMapper;
    @Resource
    private StormSunChatroomModificationPoMapper modificationPoMapper;
    @Resource
    private ControlService controlService;
    @Resource
    private LogStashService logStashService;
    
    
    
    /**
     * Record-level fills must run before the PO is built from the record, while reporter and
     * isFromRobot are filled on the PO afterwards; fillExtContent may update the chatroom
     * modification row even when the later insert writes nothing.
     */
    @Override
    public void storePrismRecord(List<PrismRecord> recordList) {
        // The raw batch goes to the log stash before filtering, so records dropped by ignore are
        // still passed there.
        logStashService.storePrismRecords(recordList);
        recordList = filterByWorkOn(recordList);
        if (recordList.isEmpty()) return;
        
        List<PrismRecordPo> poList = new LinkedList<>();
        for (PrismRecord record : recordList) {
            fillExtContent(record);
            fillToUserType(record);
            fillIsRobotMentioned(record);
            PrismRecordPo po = new PrismRecordPo(record);
            fillReporter(po);
            fillIsFromRobot(po);
            poList.add(po);
        }
        int affectedRows = prismRecordPoMapper.insertBatchIgnore(poList);
        // A row count different from the batch size is only logged as a warning; nothing is
        // retried or thrown.
        if(affectedRows!=recordList.size()){
            log.warn("try insert {} PrismRecords, {} rows affected.",recordList.size(),affectedRows);
        }
    }
    /**
     * 去掉需要忽略的记录
     */
    private List<PrismRecord> filterByWorkOn(List<PrismRecord> recordList) {
        // A null or empty list is returned unchanged; otherwise a new list keeps input order
        // without the ignored records.
        if (CollectionUtils.isEmpty(recordList)) return recordList;
        List<PrismRecord> result = new LinkedList<>();
        for (PrismRecord record : recordList) {
            if(!ignore(record)){
                result.add(record);
            }
        }
        return result;
    }
    
    /**
     * Only these record types go through the checks in ignore; every other type is kept.
     */
    private Set<Integer> prismTypeNeedFilter = Collections.unmodifiableSet(new HashSet<Integer>(){
        private static final long serialVersionUID = -8194457646762914999L;
        {
            add(1);
            add(2);
            add(8);
        }
    }) ;
    /**
     * Checks run in order and the first decisive one wins: an unknown reporter device drops,
     * specialized 1 keeps, a type 2 record mentioning the reporter keeps, a type 8 record
     * addressed to any specialized 1 device drops. Otherwise the record is kept only when the
     * chatroom has an allocation for the same logicId with status 1. Example: a type 2 record from
     * logicId 7, not mentioning it, with allocations [{7, status 0}] is dropped and logged.
     */
    private boolean ignore(PrismRecord record){
        if(!prismTypeNeedFilter.contains(record.getType())) return false;
        StormSunDevicePo devicePo = stormSunDevicePoMapper.selectByLogicId(record.getLogicId());
        if(devicePo == null){
            log.warn("can not found device with logicId {}.",record.getLogicId());
            return true;
        }
        if(devicePo.getSpecialized()==1) return false;
        if(2 == record.getType() && record.getToUsernames().contains(devicePo.getWechatUsername())){
            return false;
        }
        if(8 == record.getType()){
            List<StormSunDevicePo> devicePoList = stormSunDevicePoMapper.selectByUsernameList(record.getToUsernames());
            if(CollectionUtils.isNotEmpty(devicePoList)){
                for (StormSunDevicePo device : devicePoList) {
                    if(device.getSpecialized()==1) return true;
                }
            }
        }
        
        boolean workOn = false;
        List<StormSunAllocationPo> chatroomAllocations = controlService.queryAllocationByChatroom(record.getChatroom());
        for (StormSunAllocationPo allocationPo : chatroomAllocations) {
            // Comparing intValue() results checks the numbers; == on the Integer objects would
            // compare references.
            if (allocationPo.getLogicId().intValue() == record.getLogicId().intValue()
                    && allocationPo.getStatus() == 1) {
                workOn = true;
                break;
            }
        }
        if(workOn) return false;
        
        log.warn("PRISM RECORD FILTERD {}",LogUtil.toString(record));
        return true;
    }

    /**
     * 根据发送者对应的机器人设备填写 isFromRobot。
     * @param prismRecordPo
     */
    private void fillIsFromRobot(PrismRecordPo prismRecordPo) {
        if(prismRecordPo == null || prismRecordPo.getFromUsername() == null){
            return ;
        }
        String fromUsername = prismRecordPo.getFromUsername();
        
        if(fromUsername.contains(";")){ //多个发送者
            // StringUtils.split treats adjacent separators as one, so "a;;b" yields two names and
            // the count compared below is two.
            List<String> fromUsernames = Arrays.asList(StringUtils.split(fromUsername, ";"));
            List<StormSunDevicePo> devicePoList = deviceBoost.robotDeviceByUsernames(fromUsernames);
            if (CollectionUtils.isEmpty(devicePoList)) {
                prismRecordPo.setIsFromRobot((byte) 0);
            } else {
                boolean containIndividual = false;
                for (StormSunDevicePo device : devicePoList) {
                    if (device.getSpecialized() == 4) {
                        containIndividual = true;
                        break;
                    }
                }
                // The specialized 4 check comes first, so any such device yields 3 even when every
                // sender is a robot; otherwise 1 means every split name matched a robot device and
                // 4 means only some did. Example: "a;b;c" with robot devices for a and b, neither
                // specialized 4, compares 2 against 3 and gives 4.
                if (containIndividual) {
                    prismRecordPo.setIsFromRobot((byte) 3);
                } else if (devicePoList.size() == fromUsernames.size()) {
                    prismRecordPo.setIsFromRobot((byte) 1);
                } else {
                    prismRecordPo.setIsFromRobot((byte) 4);
                }
            }
        }else{//单个发送者
            // A single sender maps to 0 with no robot device, 2 for a specialized 4 device and 1
            // for any other robot device.
            StormSunDevicePo devicePo = deviceBoost.robotDeviceByUsername(fromUsername);
            if (devicePo == null) {
                prismRecordPo.setIsFromRobot((byte) 0);
            } else if (devicePo.getSpecialized() == 4) {
                prismRecordPo.setIsFromRobot((byte) 2);
            } else {
                prismRecordPo.setIsFromRobot((byte) 1);
            }
        }
        
    }
    
    /**
     * 根据上报设备的 specialized 及其在该群的分配情况填写 reporter。
     * @param prismRecordPo
     */
    private void fillReporter(PrismRecordPo prismRecordPo){
        if(prismRecordPo==null) return;
        
        StormSunDevicePo devicePo =  stormSunDevicePoMapper.selectByLogicId(prismRecordPo.getLogicId());
        // Specialized 4 gives reporter 4 and specialized 1 gives reporter 3. Any other value,
        // including null and an unknown device, falls through to the allocation check.
        Byte specialized = devicePo == null ? null : devicePo.getSpecialized();
        if (specialized != null) {
            if (specialized == 4) {
                prismRecordPo.setReporter((byte) 4);
                return;
            }
            if (specialized == 1) {
                prismRecordPo.setReporter((byte) 3);
                return;
            }
        }
        
        // Without a chatroom the reporter stays unset, since the allocation lookup below needs it.
        if(prismRecordPo.getChatroom()==null) return;
        //普通设备，查看是否在该群具有主机功能
        List<StormSunAllocationPo> allocationPoList = stormSunAllocationPoMapper.selectByQueueKey(QueueKeyGenerator.genChatroomQueueKey(prismRecordPo.getChatroom(),true));
        for (StormSunAllocationPo allocationPo : allocationPoList) {
            if(allocationPo.getLogicId().intValue() == prismRecordPo.getLogicId().intValue()){
                prismRecordPo.setReporter((byte) 1);
                return;
            }
        }
        prismRecordPo.setReporter((byte) 2);
    }
    
    private void fillExtContent(PrismRecord prismRecord) {
        
        // Only type 10 records get extContent; with no modification row for the chatroom the
        // record is left unchanged.
        if(prismRecord.getType() == 10){
            StormSunChatroomModificationPo modificationPo = modificationPoMapper.selectByChatroom(prismRecord.getChatroom());
            
            // A null content compares as the empty string, though the raw content is what gets
            // stored as the new nickname below.
            String newNickname = prismRecord.getContent() == null ? "" :prismRecord.getContent();
            
            if(modificationPo != null){
                String oldNickname = modificationPo.getNowNickname();
                // A repeated report of the current nickname reuses the stored old nickname and
                // writes nothing. A row without a current nickname counts as a change.
                if(newNickname.equals(oldNickname)){
                    prismRecord.setExtContent(modificationPo.getOldNickname());
                }else{
                    // extContent carries the nickname being replaced, and the row is updated with
                    // the new nickname and the sender as operator, so a second report of the same
                    // nickname takes the branch above.
                    prismRecord.setExtContent(modificationPo.getNowNickname());
                    modificationPo.setNicknameOpNickname(prismRecord.getFromNickname());
                    modificationPo.setNicknameOpUsername(prismRecord.getFromUsername());
                    modificationPo.setNowNickname(prismRecord.getContent());
                    modificationPoMapper.updateNicknameByChatroom(modificationPo);
                }
            }
        }
    }
    /**
     * 根据@列表填写 isReporterMentioned 和 toUserType。
     * @param prismRecord
     */
    private void fillToUserType(PrismRecord prismRecord) {
        
        // Only type 2 records are classified; an empty or null mention list sets
        // isReporterMentioned false and leaves toUserType unset.
        if (prismRecord.getType() == 2) {
            List<String> toUsernames = prismRecord.getToUsernames();
            if (CollectionUtils.isEmpty(toUsernames)) {
                prismRecord.setIsReporterMentioned(false);
            } else {
                StormSunDevicePo devicePo = stormSunDevicePoMapper.selectByLogicId(prismRecord.getLogicId());
                // Without a reporter device neither the self check nor toUserType can be worked
                // out, so only isReporterMentioned is set.
                if (devicePo == null) {
                    prismRecord.setIsReporterMentioned(false);
                    return;
                }
                
                String selfUsername = devicePo.getWechatUsername();
                //@列表中是否包含自己
                prismRecord.setIsReporterMentioned(toUsernames.contains(selfUsername));
                
                //只@了一个人
                if (toUsernames.size() == 1) {
                    // One mention gives 1 for the reporter itself, 3 when the name has no robot
                    // device and 2 for another robot.
                    String toUsername = toUsernames.get(0);
                    if (toUsername.equals(selfUsername)) {
                        prismRecord.setToUserType((byte) 1);
                    } else if (deviceBoost.robotDeviceByUsername(toUsername) == null) {
                        prismRecord.setToUserType((byte) 3);
                    } else {
                        prismRecord.setToUserType((byte) 2);
                    }
                } else {//@了多个人
                    // Several mentions give 3 when none is a robot, 1 when the reporter's own name
                    // is among the robots, 2 when every mentioned name is a robot and 4 for a mix.
                    // Example: [x, y] with only x a robot device, neither being the reporter,
                    // gives 4.
                    List<String> robotUsernames = deviceBoost.robotDeviceByUsernames(toUsernames)
                            .stream()
                            .map(StormSunDevicePo::getWechatUsername)
                            .collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(robotUsernames)) {
                        prismRecord.setToUserType((byte) 3);
                    } else if (robotUsernames.contains(selfUsername)) {
                        prismRecord.setToUserType((byte) 1);
                    } else if (robotUsernames.containsAll(toUsernames)) {
                        prismRecord.setToUserType((byte) 2);
                    } else {
                        prismRecord.setToUserType((byte) 4);
                    }
                }
            }
        }
    }
    
    private void fillIsRobotMentioned(PrismRecord prismRecord) {
        // Runs for every record type; the flag is true when any mentioned name matches a device
        // whose status is in IS_VALID_ROBOT_STATUS, and false for a null or empty list.
        List<String> toUsernames = prismRecord.getToUsernames();
        boolean isMentioned = false;
        if (CollectionUtils.isNotEmpty(toUsernames)) {
            List<StormSunDevicePo> devicePoList = stormSunDevicePoMapper.selectByUsernameListAndStatusList(toUsernames, StormSunDeviceConstant.IS_VALID_ROBOT_STATUS);
            if (CollectionUtils.isNotEmpty(devicePoList)) {
                isMentioned = true;
            }
        }
        prismRecord.setIsRobotMentioned(isMentioned);
    }
    
    @Override
    public void actPrismRecord(List<PrismRecord> recordList) {
        // Each record gets its own try, so one failing actor is logged with that record and the
        // rest of the batch still runs.
        for (PrismRecord prismRecord : recordList) {
            try {
                actPrismRecord(prismRecord);
            } catch (Exception e) {
                log.error(new StringBuilder().append("SYS_ERROR prismRecord[").append(LogUtil.toString(prismRecord)).append("]").toString(), e);
            }
        }
    }

    @Override
    public void negativeAntiRecord(List<PrismRecord> recordList) {
        // One try covers the whole batch, so an exception on any record ends processing of the
        // remaining ones and logs the full list.
        try {
            List<PrismRecord> antiRecordList = filter4AntiRecordList(recordList);
            for (PrismRecord prismRecord : antiRecordList) {
                StormSunDevicePo devicePo = stormSunDevicePoMapper.selectByUsername(prismRecord.getFromUsername());
                // The sender's device supplies the logicId; with the chatroom and md5 it forms the
                // feedback written through insertOrUpdate with -1.
                SunTaskFeedback sunTaskFeedback = new SunTaskFeedback(devicePo.getLogicId(), prismRecord.getChatroom(), prismRecord.getMd5());
                stormSunAntiPoMapper.insertOrUpdate(new StormSunAntiPo(sunTaskFeedback, -1));
            }
        } catch (Exception e) {
            log.error(new StringBuilder().append("SYS_ERROR recordList[").append(LogUtil.toString(recordList)).append("]").toString(), e);
        }
    }

    private List<PrismRecord> filter4AntiRecordList(List<PrismRecord> recordList) {
        List<PrismRecord> result = new LinkedList<>();
        for (PrismRecord record : recordList) {
            // The conditions short-circuit, so the allocation and robot lookups run only for type
            // 1 records and the robot lookup only when the reporter is master in the chatroom.
            if (record.getType() == 1
                    && allocationBoost.isMasterInChatroom(record.getLogicId(), record.getChatroom())
                    && controlService.existRobot(Collections.singletonList(record.getFromUsername()))) {
                result.add(record);
            }
        }
        return result;
    }
    
    private void actPrismRecord(PrismRecord record) {
        // Types outside TYPE_SET_ACT are skipped silently, while a type in that set with no entry
        // in the actor map is logged as BIZ_ERROR.
        if(!PrismRecordType.TYPE_SET_ACT.contains(record.getType())) return;
        PrismRecordActor actor = prismRecordActorMap.get(record.getType());
        if(actor==null) {
            log.error("{} actor is null type[{}]", "BIZ_ERROR", record.getType());
            return;
        }
        actor.act(record);
    }

}
