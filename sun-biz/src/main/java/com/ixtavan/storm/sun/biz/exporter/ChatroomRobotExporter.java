/*
 * Builds per-chatroom reports that combine stored chatroom data, robot device records, master
 * allocations, control status and the owning account, then either writes them to an Excel workbook
 * or cuts them down to a basic list. getChatroomInfoByAccountId and getChatroomInfo produce the
 * ChatroomInfo rows; the device list is loaded once per call and shared by every chatroom in that
 * call. generateWorkbook first queues kick tasks for banned robots through the owner robot's queue
 * and then renders the rows, while generateBasicChatroomInfo only maps them and queues nothing.
 */
package com.ixtavan.storm.sun.biz.exporter;

import com.ixtavan.storm.lib.model.WeChatFriend;
import com.ixtavan.storm.lib.model.WeChatroom;
import com.ixtavan.storm.sun.api.common.util.ListUtil;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.biz.service.manual.ForbiddenDeviceDict;
import com.ixtavan.storm.sun.common.util.excel.ColExtractor;
import com.ixtavan.storm.sun.common.util.excel.WorkbookGenerator;
import com.ixtavan.storm.sun.common.util.function.FunctionUtil;
import com.ixtavan.storm.sun.dal.constant.StormSunAllocationConstant;
import com.ixtavan.storm.sun.dal.constant.StormSunDeviceConstant;
import com.ixtavan.storm.sun.dal.po.AmAccountPo;
import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.po.StormSunWeChatFriendPo;
import com.ixtavan.storm.sun.dal.um.boost.ChatroomBoost;
import com.ixtavan.storm.sun.dal.um.mapper.AccountMapper;
import com.ixtavan.storm.sun.dal.um.mapper.AmAccountPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAllocationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunWeChatFriendPoMapper;
import com.ixtavan.storm.sun.sal.factory.SunTaskFactory;
import com.ixtavan.storm.sun.service.control.ControlService;
import com.ixtavan.storm.sun.service.task.SunTaskService;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.stereotype.Component;

@Component
public class ChatroomRobotExporter {

    @Resource
    private StormSunAllocationPoMapper allocationPoMapper;
    @Resource
    private StormSunDevicePoMapper devicePoMapper;
    @Resource
    private StormSunWeChatFriendPoMapper weChatFriendPoMapper;
    @Resource
    private AmAccountPoMapper amAccountPoMapper;

    @Resource
    private ControlService controlService;

    @Resource
    private SunTaskService sunTaskService;
    @Resource
    private SunTaskFactory sunTaskFactory;
    @Resource
    private AccountMapper accountMapper;
    @Resource
    private ChatroomBoost chatroomBoost;

    /**
     * Parses the JSON raw content of friend rows when looking up the owner's nickname.
     */
    private Gson gson = new Gson();

    /**
     * Each ColExtractor pairs a header with a value function, and the array order is the column
     * order; the null-checked columns print a fixed placeholder when no X robot or master was
     * found. The normal-robot column uses the negated banned-forever predicate, so it and the
     * to-kick column split otherDevices between them.
     */
    private static WorkbookGenerator<ChatroomInfo> chatroomWorkbookGenerator =
            new WorkbookGenerator<ChatroomInfo>(new ColExtractor[]{
                    new ColExtractor<>("所属客户", ChatroomInfo::getAccountName),
                    new ColExtractor<>("客户id", ChatroomInfo::getAccountId),
                    new ColExtractor<>("群id", ChatroomInfo::getChatroom),
                    new ColExtractor<>("群名称", ChatroomInfo::getChatroomNickName),
                    new ColExtractor<>("当前群主", ChatroomRobotExporter::parseOwner),
                    new ColExtractor<>("群主username", ChatroomInfo::getOwnerName),
                    new ColExtractor<>("X LogicId",
                            (ChatroomInfo chatroomInfo) -> (chatroomInfo.getXRobot() == null ? "无" : chatroomInfo.getXRobot().getLogicId().toString())),
                    new ColExtractor<>("群内master", (ChatroomInfo chatroomInfo) -> (chatroomInfo.getMaster() == null)
                            ? "无"
                            : chatroomInfo.getMaster().getMachineInfo()),
                    new ColExtractor<>("master logicId", (ChatroomInfo chatroomInfo) -> (chatroomInfo.getMaster() == null)
                            ? "无"
                            : chatroomInfo.getMaster().getLogicId()),
                    new ColExtractor<>("群内正常机器人", (ChatroomInfo chatroomInfo) -> chatroomInfo.getOtherDevices().stream().filter(FunctionUtil.makePredicate(StormSunDeviceConstant::isRobotBannedForever).negate())
                            .map(StormSunDevicePo::getMachineInfo).collect(Collectors.toList()).toString()),
                    new ColExtractor<>("要踢的机器人", ChatroomRobotExporter::extractBannedRobotNickNameList),
                    new ColExtractor<>("status", ChatroomInfo::getStatus)
                    });

    /**
     * Needs otherDevices to be non-null, which extractChatroomInfo always sets; shared by the
     * to-kick workbook column and BasicChatroomInfo.robotNeedRemove.
     */
    private static List<String> extractBannedRobotNickNameList(ChatroomInfo chatroomInfo){
        return chatroomInfo.getOtherDevices().stream().filter(StormSunDeviceConstant::isRobotBannedForever)
                .map(StormSunDevicePo::getMachineInfo).collect(Collectors.toList());
    }

    /**
     * Queuing kicks happens before rendering and does not change otherDevices, so the to-kick
     * column still lists robots whose kick was just queued.
     */
    public Workbook generateWorkbook(List<ChatroomInfo> chatroomInfoList) {
        chatroomInfoList.forEach(this::deleteBannedRobotIfPossible);
        return chatroomWorkbookGenerator.generateWorkbook(chatroomInfoList);
    }

    /**
     * A null or empty input gives an empty list; unlike generateWorkbook, no kick tasks are pushed
     * here.
     */
    public List<BasicChatroomInfo> generateBasicChatroomInfo(List<ChatroomInfo> chatroomInfoList){
        if(CollectionUtils.isEmpty(chatroomInfoList)){
            return Collections.emptyList();
        }
        return chatroomInfoList.stream().map(this::extractBasicChatroomInfo)
                .collect(Collectors.toList());
    }

    private BasicChatroomInfo extractBasicChatroomInfo(ChatroomInfo chatroomInfo){
        BasicChatroomInfo result = new BasicChatroomInfo();
        result.setChatroom(chatroomInfo.getChatroom());
        result.setChatroomNickname(chatroomInfo.getChatroomNickName());
        result.setOwnerName(chatroomInfo.getOwnerName());
        result.setRobotNeedRemove(extractBannedRobotNickNameList(chatroomInfo));
        result.setStatus(chatroomInfo.getStatus());
        return result;
    }

    /**
     * Kicks are sent only through an owner that is a robot and not itself banned forever. Example:
     * owner robot A is normal, members B (banned) and C (normal) → one task on A's logicId queue
     * to kick B's wechat username from this chatroom. The owner is never kicked here, because it
     * fails the banned filter.
     */
    private void deleteBannedRobotIfPossible(ChatroomInfo chatroomInfo) {
        if (!chatroomInfo.isOwnerIsRobot()) {
            return;
        }
        if (StormSunDeviceConstant.isRobotBannedForever(chatroomInfo.getOwnerDevice())) {
            return;
        }
        StormSunDevicePo ownerDevice = chatroomInfo.getOwnerDevice();
        chatroomInfo.getOtherDevices().stream().filter(StormSunDeviceConstant::isRobotBannedForever)
                .forEach(deviceNeedKickOut -> sunTaskService.pushTask(QueueKeyGenerator.genLogicIdQueueKey(ownerDevice.getLogicId().intValue()),
                        sunTaskFactory.genInstance4KickSomeBody(deviceNeedKickOut.getWechatUsername(), chatroomInfo.getChatroom())));
    }

    /**
     * Example: nickname "Tom" owned by a normal robot gives "Tom(正常机器人)"; a non-robot owner gets
     * just the nickname, or "" when none is known.
     */
    private static String parseOwner(ChatroomInfo chatroomInfo) {
        StringBuilder sb = new StringBuilder(chatroomInfo.getCurrentOwner());
        if (chatroomInfo.isOwnerIsRobot()) {
            sb.append(StormSunDeviceConstant.isRobotBannedForever(chatroomInfo.getOwnerDevice()) ? "(被封禁机器人)" : "(正常机器人)");
        }
        return sb.toString();
    }

    /**
     * @param accountPo if not null, info.account will not be queried
     */
    public List<ChatroomInfo> getChatroomInfo(List<String> chatroomList, AmAccountPo accountPo) {
        // Returns early before the full device table is read.
        if (CollectionUtils.isEmpty(chatroomList)) {
            return Collections.emptyList();
        }
        List<StormSunDevicePo> devicePoList = devicePoMapper.selectAll();
        // Devices held in the forbidden-device dictionary snapshot are added so that they are also
        // recognised as robots in every chatroom.
        devicePoList.addAll(ForbiddenDeviceDict.instance().snapshot().values());
        return chatroomBoost.queryChatroom(chatroomList).stream()
                .map(weChatroom -> extractChatroomInfo(weChatroom, devicePoList, accountPo))
                .collect(Collectors.toList());
    }

    /**
     * An unknown account id gives an empty list; passing the loaded account on means no account
     * lookup per chatroom.
     */
    public List<ChatroomInfo> getChatroomInfoByAccountId(Integer accountId){
        AmAccountPo accountPo = amAccountPoMapper.selectByPrimaryKey(accountId);
        if(accountPo==null){
            return Collections.emptyList();
        }
        List<String> chatroomList = accountMapper.selectChatroomByAccountId(accountId);
        return getChatroomInfo(chatroomList, accountPo);
    }

    private ChatroomInfo extractChatroomInfo(WeChatroom weChatroom, List<StormSunDevicePo> devicePoList,
            AmAccountPo accountPo) {
        // Both maps are rebuilt for each chatroom; Collectors.toMap throws IllegalStateException
        // if two devices share a wechat username or a logicId.
        Map<String, StormSunDevicePo> devicePoMap = devicePoList.stream().collect(Collectors.toMap(StormSunDevicePo::getWechatUsername, Function.identity()));
        Map<Integer, StormSunDevicePo> devicePoByLogicId = devicePoList.stream().collect(Collectors.toMap(StormSunDevicePo::getLogicId, Function.identity()));
        String chatroom = weChatroom.getChatroomName();
        ChatroomInfo info = new ChatroomInfo();
        info.setChatroom(chatroom);
        info.setChatroomNickName(weChatroom.getChatroomNickname());
        info.setOwnerName(weChatroom.getRoomowner());
        info.setCurrentOwner(getNicknameInChatroom(chatroom, weChatroom.getRoomowner()));
        // The owner counts as a robot only when their username matches a known device; otherwise
        // ownerIsRobot stays false and ownerDevice stays null.
        if (devicePoMap.containsKey(weChatroom.getRoomowner())) {
            info.setOwnerIsRobot(true);
            info.setOwnerDevice(devicePoMap.get(weChatroom.getRoomowner()));
        }
        List<StormSunAllocationPo> masterAllocations = allocationPoMapper
                .selectByQueueKeyAndStatus(QueueKeyGenerator.genChatroomMasterQueueKey(chatroom), StormSunAllocationConstant.STATUS_MANAGED);
        // With several managed master allocations one is chosen at random and masterIsSingle is
        // false; if the chosen logicId matches no device, master stays null.
        if (CollectionUtils.isNotEmpty(masterAllocations)) {
            info.setMasterIsSingle(masterAllocations.size() == 1);
            info.setMaster(devicePoByLogicId.get(ListUtil.getRandom(masterAllocations).getLogicId()));
        }
        // Robots are the devices whose username appears in the member list, so the owner robot is
        // included when it is a member.
        List<StormSunDevicePo> robotList =
                CollectionUtils.intersection(devicePoMap.keySet(), weChatroom.getMemberUsernameList())
                        .stream().map(username -> devicePoMap.get(username)).collect(Collectors.toList());
        // Picks one robot at random among the members that pass isXRobot.
        info.setXRobot(ListUtil.getRandom(robotList.stream().filter(StormSunDeviceConstant::isXRobot).collect(Collectors.toList())));
        info.setOtherDevices(robotList);
        info.setStatus(controlService.status(weChatroom.getChatroomName()).getStatus());
        // A passed-in account takes precedence; otherwise it is looked up by chatroom, and if
        // still null the account id and name stay null.
        accountPo = FunctionUtil.firstNotNull(accountPo, () -> amAccountPoMapper.getByChatroom(chatroom));
        if (accountPo != null) {
            info.setAccountId(accountPo.getId());
            info.setAccountName(accountPo.getAccount());
        }
        return info;
    }

    private String getNicknameInChatroom(String chatroom, String username) {
        // An owner without a friend row, or with empty raw content, has no known nickname: "".
        StormSunWeChatFriendPo friendPo = weChatFriendPoMapper.selectByUsername(username);
        if (friendPo == null || StringUtils.isBlank(friendPo.getRawContent())) {
            return "";
        }
        // The nickname comes from the JSON-parsed raw content, not from a column of the friend
        // row.
        WeChatFriend weChatFriend = gson.fromJson(friendPo.getRawContent(), WeChatFriend.class);
        return weChatFriend.getNickname();
    }

    @Data
    public static class ChatroomInfo {
        private String chatroom;
        private String chatroomNickName;
        private String currentOwner;
        private String ownerName;
        /**
         * True only when the owner's username matched a device; ownerDevice is set only in that
         * case.
         */
        private boolean ownerIsRobot;
        private StormSunDevicePo ownerDevice;
        private StormSunDevicePo master;
        private StormSunDevicePo xRobot;
        /**
         * True only when exactly one managed master allocation exists.
         */
        private boolean masterIsSingle;
        /**
         * Every robot device among the chatroom members, banned or not, possibly including the
         * owner.
         */
        private List<StormSunDevicePo> otherDevices;
        /**
         * Status code reported by the control service for this chatroom.
         */
        private int status;
        private String accountName;
        private Integer accountId;
    }
    @Data
    public static class BasicChatroomInfo{
        private String chatroom;
        private String chatroomNickname;
        private String ownerName;
        private List<String> robotNeedRemove;
        private int status;
    }
}
