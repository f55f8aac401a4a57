/*
 * Reads and writes chatroom rows through two mappers, one for the chatroom's basic and extended
 * data and one for nickname modification records, and turns the rows into WeChatroom models. Paged
 * and time-based queries fetch basic rows first, then make one batched lookup of extended rows,
 * which convertFromBasic merges by chatroom name. Query objects are built either from a keyword
 * and page numbers, or from a QueryCondition that can also attach the usernames of online devices.
 * updateChatroom upserts both parts of each row and records a modification entry, all in one
 * transaction.
 */
package com.ixtavan.storm.sun.dal.um.boost;

import com.ixtavan.storm.lib.model.WeChatroom;
import com.ixtavan.storm.sun.api.common.proto.QueryCondition;
import com.ixtavan.storm.sun.dal.condition.ChatroomQuery;
import com.ixtavan.storm.sun.dal.po.StormSunChatroomModificationPo;
import com.ixtavan.storm.sun.dal.po.StormSunChatroomPo;
import com.ixtavan.storm.sun.dal.po.StormSunDevicePo;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunChatroomModificationPoMapper;
import com.ixtavan.storm.sun.dal.um.mapper.StormSunChatroomPoMapper;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ChatroomBoost {
    @Resource
    private StormSunChatroomPoMapper chatroomPoMapper;
    @Resource
    private StormSunChatroomModificationPoMapper modificationPoMapper;
    @Resource
    private DeviceBoost deviceBoost;

    public StormSunChatroomPo queryChatroomPo(String chatroom) {
        return chatroomPoMapper.selectByChatroom(chatroom);
    }

    public StormSunChatroomPo queryChatroomBasicInfo(String chatroom) {
        return chatroomPoMapper.selectBasicByChatroom(chatroom);
    }

    /**
     * Returns null when no row exists; otherwise the full row is converted, including members and
     * notice.
     */
    public WeChatroom queryChatroom(String chatroomname) {
        StormSunChatroomPo po = chatroomPoMapper.selectByChatroom(chatroomname);
        if (po == null) {
            return null;
        }
        return po.genWeChatroom();
    }

    public List<WeChatroom> queryChatroom(List<String> chatrooms) {
        return chatroomPoMapper.selectByChatroomList(chatrooms).stream()
                .map(StormSunChatroomPo::genWeChatroom)
                .collect(Collectors.toList());
    }

    /**
     * Paging is set only when both values are positive, otherwise start and limit stay unset. For
     * example, pageNo 3 and pageSize 20 give start 40 and limit 20. The long cast keeps a large
     * product from overflowing int.
     */
    public ChatroomQuery genChatroomQuery(String key, Integer pageNo, Integer pageSize) {
        ChatroomQuery query = new ChatroomQuery();
        query.setKeyword(key);
        if (pageNo != null && pageNo > 0 && pageSize != null && pageSize > 0) {
            query.setStart((long) pageSize * (pageNo - 1));
            query.setLimit(pageSize);
        }
        return query;
    }

    public ChatroomQuery genChatroomQuery(List<String> chatroomList, QueryCondition qc) {
        ChatroomQuery query = new ChatroomQuery(chatroomList);
        if (qc != null) {
            query.setKeyword(qc.getTerm());
            if (qc.getPrivileged() != null) {
                // The robot list holds the WeChat usernames of devices online at the time of this
                // call, fetched through DeviceBoost each time a privileged condition is given.
                query.setIsRobotOwner(qc.getPrivileged());
                List<String> robotList = deviceBoost.onlineDevices().stream()
                        .map(StormSunDevicePo::getWechatUsername).collect(Collectors.toList());
                query.setRobotList(robotList);
            }
            Integer pageNo = qc.getPageNo();
            Integer pageSize = qc.getPageSize();
            if (pageNo != null && pageNo > 0 && pageSize != null && pageSize > 0) {
                query.setStart((long) pageSize * (pageNo - 1));
                query.setLimit(pageSize);
            }
        }
        return query;
    }

    public List<WeChatroom> queryChatroom(ChatroomQuery chatroomQuery) {
        return convertFromBasic(chatroomPoMapper.selectBasicByFilterPaging(chatroomQuery));
    }

    public Integer queryChatroomCount(ChatroomQuery chatroomQuery) {
        return chatroomPoMapper.selectBasicCountByFilter(chatroomQuery);
    }

    /**
     * Collectors.toMap throws if the mapper returns the same chatroom twice or a null member
     * count.
     */
    public Map<String, Integer> queryChatroomMemberCount(List<String> chatroomList) {
        return chatroomPoMapper.selectMemberCountByChatroomList(chatroomList).stream()
                .collect(Collectors.toMap(StormSunChatroomPo::getChatroom, StormSunChatroomPo::getMemberCount));
    }

    /**
     * Each row's member JSON is parsed through getMemberUsernames, so a row with empty member text
     * maps to an empty list; a repeated chatroom makes toMap throw.
     */
    public Map<String, List<String>> queryMembersMap(Collection<String> chatroomList) {
        return chatroomPoMapper.selectExtByChatroomList(chatroomList).stream()
                .collect(Collectors.toMap(StormSunChatroomPo::getChatroom, StormSunChatroomPo::getMemberUsernames));
    }

    /**
     * Whatever the number of rows, this makes one extended lookup keyed by chatroom name, and the
     * output keeps the order of basicPos. An empty or null input returns an immutable empty list
     * without querying.
     */
    private List<WeChatroom> convertFromBasic(List<StormSunChatroomPo> basicPos) {
        if (CollectionUtils.isEmpty(basicPos)) {
            return Collections.emptyList();
        }
        List<String> chatrooms = basicPos.stream().map(StormSunChatroomPo::getChatroom)
                .collect(Collectors.toList());
        Map<String/*chatroom*/, StormSunChatroomPo> chatroom2Ext = chatroomPoMapper.selectExtByChatroomList(chatrooms).stream()
                .collect(Collectors.toMap(StormSunChatroomPo::getChatroom, Function.identity()));
        return basicPos.stream().map(b -> {
            WeChatroom wc = b.genWeChatroomFromBasic();
            // A basic row without its extended row gets no members and no notice.
            StormSunChatroomPo extPo = chatroom2Ext.getOrDefault(wc.getChatroomName(), new StormSunChatroomPo());
            wc.setMemberUsernameList(extPo.getMemberUsernames());
            wc.setChatroomNotice(extPo.getNotice());
            return wc;
        }).collect(Collectors.toList());
    }

    /**
     * Pages basic rows by update time, then fills in members and notice through the same merge.
     */
    public List<WeChatroom> queryChatroom(Date updateTime, long start, int limit) {
        return convertFromBasic(chatroomPoMapper.selectBasicByUpdateTimePaging(updateTime, start, limit));
    }

    /**
     * All rows' updates and inserts, and their modification entries, commit or roll back together
     * under the um transaction manager.
     */
    @Transactional("umTransactionManager")
    public void updateChatroom(List<StormSunChatroomPo> pos) {
        pos.forEach(po -> {
            // 新数据没有群名而库里已有群名时，跳过该群
            if (StringUtils.isEmpty(po.getNickname())) {
                StormSunChatroomPo chatroomPo = chatroomPoMapper.selectBasicByChatroom(po.getChatroom());
                if (chatroomPo != null && StringUtils.isNotEmpty(chatroomPo.getNickname())) {
                    return;
                }
                // When there is no stored row, or it has no nickname either, a missing nickname is
                // written as an empty string rather than null.
                po.setNickname("");
            }
            // An update touching no rows means that part does not exist yet, so it is inserted.
            // Basic and extended parts are checked separately, so either one can be missing on its
            // own.
            if (chatroomPoMapper.updateBasicByChatroomname(po) <= 0) {
                chatroomPoMapper.insertBasic(po);
            }
            if (chatroomPoMapper.updateExtByChatroomname(po) <= 0) {
                chatroomPoMapper.insertExt(po);
            }
            // A modification entry is written for every row that was not skipped above, through
            // insertIgnore.
            modificationPoMapper.insertIgnore(genModificationPo(po));
        });
    }

    /**
     * Only chatroom and current nickname come from the row; the operator fields and old nickname
     * are set to empty strings.
     */
    private StormSunChatroomModificationPo genModificationPo(StormSunChatroomPo sunChatroomPo) {
        StormSunChatroomModificationPo po = new StormSunChatroomModificationPo();
        po.setChatroom(sunChatroomPo.getChatroom());
        po.setNowNickname(sunChatroomPo.getNickname());
        po.setNicknameOpUsername("");
        po.setNicknameOpNickname("");
        po.setOldNickname("");
        return po;
    }

}
