/*
 * Contract for keeping each robot account's friend list: storing uploaded lists, asking devices to
 * upload them again, and reading relations back. It also records incoming friend requests, deletes
 * single relations, counts friends per device logic id and refreshes stored WeChat friend details.
 */
package com.ixtavan.storm.sun.biz.service.friend;

import com.ixtavan.storm.sun.api.common.dto.request.UploadFriendListRequest;
import com.ixtavan.storm.sun.api.common.proto.FriendRequestInfo;

import java.util.List;
import java.util.Map;

public interface FriendService {

    /**
     * 保存好友的列表，如果好友列表发生变化，相关好友联系人也要发生变化，添加新的联系人倒队列中，删除不存在的联系人
     *
     * @param uploadFriendListRequest 机器人的好友列表
     */
    void saveFriendList(UploadFriendListRequest uploadFriendListRequest);

    /**
     * 更新各个账号的好友列表
     */
    void updateFriendList();

    /**
     * @param username 微信账号
     * @return 该账号对应的好友列表
     */
    List<String> getFriendListInContacts(String username);

    List<String> getBiDirectionFriendList(String username);

    int insertFriendRequest(Integer logicId, FriendRequestInfo info);

    int deleteFriendRelation(String fromUsername, String toUsername);

    /**
     * Keys of the returned map are device logic ids; values are their friend counts.
     */
    Map<Integer, Integer> queryFriendCount(List<Integer> logicIds);

    void syncWechatFriend();
}
