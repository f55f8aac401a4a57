/*
 * Keeps stored friend relations of robot accounts in line with the friend lists they upload, and
 * answers friend queries from those relations. saveFriendList compares an upload with the stored
 * relations for that username: it deletes relations and allocation queue entries for friends that
 * are gone, then batch-inserts relations for new friends. updateFriendList does not change data
 * itself; it queues an upload-friend-list task for each device that can pick tasks, so fresh lists
 * come back through saveFriendList. queryFriendCount joins devices to relation counts through the
 * WeChat username, and syncWechatFriend walks stored friend rows page by page to refresh alias and
 * name columns.
 */
package com.ixtavan.storm.sun.biz.service.friend;

import com.ixtavan.storm.lib.model.WeChatFriend;
import com.ixtavan.storm.sun.api.common.conf.BizConf;
import com.ixtavan.storm.sun.api.common.dto.request.UploadFriendListRequest;
import com.ixtavan.storm.sun.api.common.enumeration.DeviceConstant;
import com.ixtavan.storm.sun.api.common.exception.ParamException;
import com.ixtavan.storm.sun.api.common.proto.FriendRequestInfo;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.po.StormSunFriendRelationPo;
import com.ixtavan.storm.sun.dal.po.StormSunFriendRequestPo;
import com.ixtavan.storm.sun.dal.po.StormSunWeChatFriendPo;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunAllocationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunDevicePoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunFriendRelationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunFriendRequestPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunWeChatFriendPoMapper;
import com.ixtavan.storm.sun.sal.factory.SunTaskFactory;
import com.ixtavan.storm.sun.service.task.SunTaskService;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FriendServiceImpl implements FriendService {

  private static final Logger log = LoggerFactory.getLogger(FriendServiceImpl.class);

  @Resource
  private StormSunFriendRelationPoMapper friendRelationPoMapper;

  @Resource
  private StormSunDevicePoMapper devicePoMapper;

  @Resource
  private StormSunAllocationPoMapper allocationPoMapper;

  @Resource
  private SunTaskFactory sunTaskFactory;

  @Resource
  private SunTaskService sunTaskService;

  @Resource
  private StormSunFriendRequestPoMapper friendRequestPoMapper;

  @Resource
  private StormSunWeChatFriendPoMapper stormSunWeChatFriendPoMapper;

  @Override
  public void saveFriendList(UploadFriendListRequest uploadFriendListRequest) {
    // isValid is decided by the request class, and a failed check throws ParamException to the
    // caller.
    if (uploadFriendListRequest == null || !uploadFriendListRequest.isValid()) {
      throw new ParamException("request parameter is not valid.");
    }

    // A null or empty upload returns before any delete, so it never clears the stored relations of
    // an account.
    if (CollectionUtils.isEmpty(uploadFriendListRequest.getFriendList())) {
      return;
    }

    String fromUser = uploadFriendListRequest.getUsername();
    // The set drops duplicate names and gives fast lookups in the filter below; later it is cut
    // down to only the names that must be inserted.
    Set<String> friendNameSet = new HashSet<>(uploadFriendListRequest.getFriendList());

    // 先查询机器人账号已经拥有的联系
    List<StormSunFriendRelationPo> oldFriendRelation = friendRelationPoMapper.selectByFromUsername(fromUser);
    // A stored relation is stale when its target is missing from the upload. Example: stored {a,
    // b} with upload {b, c} marks a for removal.
    List<StormSunFriendRelationPo> relationNeedRemove = oldFriendRelation.stream().filter(relationPo -> !friendNameSet.contains(relationPo.getToUsername())).collect(Collectors.toList());

    List<String> friendNameBeDeleted = relationNeedRemove.stream().map(StormSunFriendRelationPo::getToUsername).collect(Collectors.toList());

    List<Long> relationIdNeedRemove = relationNeedRemove.stream().map(StormSunFriendRelationPo::getId).collect(Collectors.toList());

    // 删除不存在的联系人
    if (CollectionUtils.isNotEmpty(relationNeedRemove)) {
      friendRelationPoMapper.deleteByPrimaryKey(relationIdNeedRemove);
    }

    // 在联系人队列中，删除不存在的联系人
    if (CollectionUtils.isNotEmpty(friendNameBeDeleted)) {
      // Queue entries are keyed by the device's logic id. If no device has this username, the
      // relations are still deleted but the queue entries stay.
      StormSunDevicePo devicePo = devicePoMapper.selectByUsername(fromUser);
      if (devicePo != null) allocationPoMapper.deleteByLogicAndQueueKeyList(devicePo.getLogicId(), friendNameBeDeleted.stream().map(QueueKeyGenerator::genFriendQueueKey).collect(Collectors.toList()));
    }

    // 提取需要插入的人
    friendNameSet.removeAll(oldFriendRelation.stream().map(StormSunFriendRelationPo::getToUsername).collect(Collectors.toList()));

    // 插入新的联系人
    if (CollectionUtils.isNotEmpty(friendNameSet)) {
      List<StormSunFriendRelationPo> friendRelationPoList =
              friendNameSet.stream().map(friendName -> new
                      StormSunFriendRelationPo(fromUser, friendName)).collect(Collectors.toList());
      // Only names that had no stored relation before this call reach this insert.
      friendRelationPoMapper.insertBatchIgnore(friendRelationPoList);
    }
  }

  @Override
  public List<String> getFriendListInContacts(String username) {
    // Only relations whose from-side is this username are read, so the list is one-directional.
    return friendRelationPoMapper.selectByFromUsername(username).stream().map(StormSunFriendRelationPo::getToUsername).collect(Collectors.toList());
  }

  @Override
  public List<String> getBiDirectionFriendList(String username) {
    return friendRelationPoMapper.getBiDirectionFriendList(username);
  }

  @Override
  public int insertFriendRequest(Integer logicId, FriendRequestInfo friendRequestInfo) {
    StormSunFriendRequestPo friendRequestPo = new StormSunFriendRequestPo();
    friendRequestPo.setLogicId(logicId);
    friendRequestPo.setFromUsername(friendRequestInfo.getUsername());
    friendRequestPo.setFromNickname(friendRequestInfo.getNickname());
    friendRequestPo.setContent(friendRequestInfo.getContent());
    friendRequestPo.setTicket(friendRequestInfo.getTicket());
    friendRequestPo.setScene(friendRequestInfo.getScene());
    // new Date(long) reads the value as milliseconds since the epoch, so createTime has to be in
    // milliseconds.
    friendRequestPo.setRequestCreateTime(new Date(friendRequestInfo.getCreateTime()));
    return friendRequestPoMapper.insert(friendRequestPo);
  }

  @Override
  public int deleteFriendRelation(String fromUsername, String toUsername) {
    return friendRelationPoMapper.deleteByFromUsernameAndToUsername(fromUsername, toUsername);
  }

  @Override
  public void updateFriendList() {
    // Only devices whose status is in COULD_PICK_TASK_STATUS get a task. Each one gets its own
    // factory-made task, pushed to that device's logic-id queue.
    devicePoMapper.selectByStatusList(DeviceConstant.COULD_PICK_TASK_STATUS).forEach(devicePo -> {
      Integer logicId = devicePo.getLogicId();
      log.info("friend list of {}[{}] will be uploaded.", devicePo.getMachineInfo(), devicePo.getLogicId());
      sunTaskService.pushTask(QueueKeyGenerator.genLogicIdQueueKey(logicId), sunTaskFactory.genInstance4UploadFriendList());
    });
  }

  @Override
  public Map<Integer, Integer> queryFriendCount(List<Integer> logicIds) {
    if (CollectionUtils.isEmpty(logicIds)) {
      return Collections.emptyMap();
    }
    // 查询出所有的设备
    Map<String, Integer> username2LogicId = devicePoMapper.selectByLogicIdList(logicIds).stream().collect(Collectors.toMap(StormSunDevicePo::getWechatUsername, StormSunDevicePo::getLogicId));

    // 查询出这些设备对应的好友的数目
    Map<String, Integer> username2Count = friendRelationPoMapper.selectFriendsCount(username2LogicId.keySet()).stream().collect(Collectors.toMap(StormSunFriendRelationPo::getFromUsername, StormSunFriendRelationPo::getCount));
    if (MapUtils.isEmpty(username2Count)) {
      return Collections.emptyMap();
    }
    Map<Integer, Integer> result = Maps.newHashMapWithExpectedSize(username2Count.size());
    // Counts are re-keyed from username back to logic id through the first map.
    username2Count.forEach((username, count) -> result.put(username2LogicId.get(username), count));
    return result;
  }

  @Override
  public void syncWechatFriend() {
    // Paging is keyed on row id rather than an offset: startId starts at 0, moves to the last id
    // of each page, and the loop ends only when a page comes back empty.
    int startId = 0;
    int limit = 5000;

    while (true) {
      List<StormSunWeChatFriendPo> wechatFriendPos = stormSunWeChatFriendPoMapper.selectByIdAndLimit(startId, limit);
      if (CollectionUtils.isEmpty(wechatFriendPos)) {
        break;
      }

      wechatFriendPos.forEach(weChatFriendPo -> {
        StormSunWeChatFriendPo stormSunWeChatFriendPo = new StormSunWeChatFriendPo();
        stormSunWeChatFriendPo.setWechatUsername(weChatFriendPo.getWechatUsername());

        // rawContent is parsed with the shared Gson instance, and only alias, nickname and
        // softbankName are taken from the result.
        WeChatFriend weChatFriend = BizConf.gson.fromJson(weChatFriendPo.getRawContent(), WeChatFriend.class);

        // A null field becomes an empty string, so the update writes "" instead of null.
        stormSunWeChatFriendPo.setAlias(weChatFriend.getAlias() == null ? "" : weChatFriend.getAlias());
        stormSunWeChatFriendPo.setNickname(weChatFriend.getNickname() == null ? "" : weChatFriend.getNickname());
        stormSunWeChatFriendPo.setSoftbankName(weChatFriend.getSoftbankName() == null ? "" : weChatFriend.getSoftbankName());

        // One update is issued per row, on a new object that carries only the username and the
        // three name fields.
        stormSunWeChatFriendPoMapper.updateAliasNicknameSoftbankName(stormSunWeChatFriendPo);
      });

      // 以本页最后一条的id作为下一页的起点
      startId = wechatFriendPos.get(wechatFriendPos.size() - 1).getId().intValue();
    }
  }
}
