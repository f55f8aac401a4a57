package com.ixtavan.storm.sun.service.control;

import com.ixtavan.storm.sun.api.common.constant.ChatroomStatus;
import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Chatroom status queries and device allocation. The allocation overloads that take a chatroom
 * exclude every device already allocated to that chatroom, in either role. The chatroom-less
 * allocateMaster excludes nothing. commonFriend keeps only logic ids linked to every given
 * username, in the order of the first username's list. The sync methods copy the old device's
 * in-chatroom nickname, and push nothing when it has none.
 */
public interface ControlService {

    /**
     * 查询一组群聊的状态
     *
     * @param chatroomList
     * @return
     */
    Map<String, ChatroomStatus> status(Collection<String> chatroomList);

    /**
     * 查询单个群聊的状态
     *
     * @param chatroom
     * @return
     */
    ChatroomStatus status(String chatroom);

    /**
     * 判断logicId为id的机器是否在专用机器列表里
     *
     * @param logicId
     * @return
     */
    boolean isXRobot(Integer logicId);

    /**
     * 判断群成员中是否有机器人
     *
     * @param usernameList
     * @return
     */
    boolean existRobot(List<String> usernameList);

    /**
     * 查询一个群聊的群聊信息
     *
     * @param chatroom
     * @return
     */
    List<StormSunAllocationPo> queryAllocationByChatroom(String chatroom);

    /**
     * 与list内所有成员都有好友关系的机器列表
     *
     * @param usernameList 微信用户名列表
     * @return 共同好友机器列表
     */
    List<Integer> commonFriend(List<String> usernameList, List<StormSunAllocationPo> allocationPoList);

    /**
     * 当调度slave时，将slave名称修改成和旧名称一致的
     *
     * @param chatroom
     * @param oldOne
     */
    void syncSlaveNickNameInChatroomWhenDispatch(String chatroom, Integer oldOne);

    /**
     * 将master在群聊中的名称修改成和旧机器一致的
     *
     * @param chatroom
     * @param oldOne
     */
    void syncMasterNickNameInChatroomWhenDispatch(String chatroom, Integer oldOne);

    /**
     * 获取专用机器列表
     *
     * @param num 分配数量
     * @return 专用机器列表
     */
    List<StormSunDevicePo> allocateX(int num);

    /**
     * 分配master机器列表
     *
     * @param num            分配数量
     * @param cluster        集群ID
     * @param friendUsername 需要与master成为好友的slave用户名
     * @return master机器列表
     */
    List<StormSunDevicePo> allocateMaster(int num, int cluster, String friendUsername);

    /**
     * 分配master机器列表
     *
     * @param num            分配数量
     * @param cluster        集群ID
     * @param friendUsername 需要与master成为好友的slave用户名
     * @param chatroom       群聊ID
     * @return master机器列表
     */
    List<StormSunDevicePo> allocateMaster(String chatroom, int num, int cluster, String friendUsername);

    /**
     * 分配一台master机器
     *
     * @param cluster        集群ID
     * @param friendUsername 需要与master成为好友的slave用户名
     * @param chatroom       群聊ID
     * @return master机器
     */
    StormSunDevicePo allocateOneMaster(String chatroom, int cluster, String friendUsername);

    /**
     * 判断群聊是否要分配备用机 如果有就不分配
     *
     * @param chatroom
     */
    void maybeAllocateANewSubstitutedSlave(String chatroom, Integer oldOne);

    /**
     * 新分配一个slave到群聊
     *
     * @param chatroom
     */
    void allocateANewSlave(String chatroom);

    /**
     * 新分配一个slave到群聊，不同步机器名称，仅查询masterLogicId获取集群ID进行分配
     *
     * @param chatroom
     * @return
     */
    StormSunDevicePo allocateANewSlave(String chatroom, Integer masterLogicId);
}
