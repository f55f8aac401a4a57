/*
 * MyBatis mapper for StormSunAllocationPo rows, which are keyed by logic id and queue key and
 * carry a status and timestamps. It offers upserts, deletes, updates of status or time by several
 * keys, and many selects that combine logic id, queue key, queue-key pattern, status and time.
 * Each @Param name is the name the mapped SQL uses.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunAllocationPo;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface StormSunAllocationPoMapper {
    /**
     * insert or update the record.
     */
    int insertOrUpdate(StormSunAllocationPo record);

    /**
     * insert ignore.
     */
    int insertIgnore(StormSunAllocationPo record);

    /**
     * Both the logic id and the key list are bound by name, and the int result is the affected-row
     * count MyBatis reports.
     */
    int deleteByLogicAndQueueKeyList(@Param("logicId") Integer logicId,
            @Param("queueKeyList") List<String> queueKeyList);

    /**
     * Update status by queue key list.
     */
    int updateStatusByQueueKey(@Param("queueKeyList") List<String> queueKeyList, @Param("status") Byte status);

    /**
     * Update status by logic id & queue key.
     */
    int updateStatusByLogicIdAndQueueKey(@Param("logicId") Integer logicId, @Param("queueKey") String queueKey,
            @Param("status") Byte status);

    /**
     * Update update_time by id list.
     */
    int updateUpdateTimeByIdList(@Param("idList") List<Integer> idList, @Param("updateTime") Date updateTime);

    /**
     * Update create_time by id list.
     */
    int updateCreateTimeByIdList(@Param("idList") List<Integer> idList, @Param("createTime") Date createTime);

    /**
     * Update status by id list.
     */
    int updateStatusByIdList(@Param("idList") List<Integer> idList, @Param("status") Byte status);

    /**
     * Update status by logic id.
     */
    int updateStatusByLogicId(@Param("logicId") Integer logicId, @Param("oldStatus") Byte oldStatus,
            @Param("newStatus") Byte newStatus);

    /**
     * Has a single unannotated parameter, so MyBatis passes the id straight to the statement.
     */
    int deleteById(Integer id);

    /**
     * Delete by id list.
     */
    int deleteByIdList(@Param("idList") List<Integer> idList);

    /**
     * Returns a single object, so if the statement yields more than one row MyBatis throws, and if
     * it yields none the result is null.
     */
    StormSunAllocationPo selectByLogicIdAndQueueKey(@Param("logicId") Integer logicId,
            @Param("queueKey") String queueKey);

    /**
     * Unlike selectByLogicIdAndQueueKey, this returns every matching row as a list.
     */
    List<StormSunAllocationPo> selectByLogicIdAndStatus(@Param("logicId") Integer logicId, @Param("status") Byte status);

    /**
     * Takes many logic ids at once, bound as logicIdList, together with one status.
     */
    List<StormSunAllocationPo> selectByLogicIdListAndStatus(@Param("logicIdList") List<Integer> logicIdList,
            @Param("status") Byte status);

    /**
     * Selects by the exact queue key. The *Like methods below take a pattern bound as queueKeyL
     * instead.
     */
    List<StormSunAllocationPo> selectByQueueKey(@Param("queueKey") String queueKey);

    /**
     * The same queue key as selectByQueueKey, narrowed to a single status.
     */
    List<StormSunAllocationPo> selectByQueueKeyAndStatus(@Param("queueKey") String queueKey,
            @Param("status") Byte status);

    /**
     * Passes the keys as one list bound as queueKeyList.
     */
    List<StormSunAllocationPo> selectByQueueKeyList(@Param("queueKeyList") List<String> queueKeyList);

    /**
     * Adds a Date bound as before to the status and pattern filters.
     */
    List<StormSunAllocationPo> selectByStatusAndQueueKeyLikeAndBefore(@Param("status") Byte status,
            @Param("queueKeyL") String queueKeyL, @Param("before") Date before);

    /**
     * The same filters as the method above, without the time bound.
     */
    List<StormSunAllocationPo> selectByStatusAndQueueKeyLike(@Param("status") Byte status,
            @Param("queueKeyL") String queueKeyL);

    /**
     * Combines the logic-id list, the queue-key pattern and a status in one query.
     */
    List<StormSunAllocationPo> selectByLogicIdListAndQueueKeyLikeAndStatus(
            @Param("logicIdList") List<Integer> logicIdList, @Param("queueKeyL") String queueKeyL,
            @Param("status") Byte status);

    /**
     * Uses only the pattern and status, with no logic-id restriction.
     */
    List<StormSunAllocationPo> selectByQueueKeyLikeAndStatus(@Param("queueKeyL") String queueKeyL,
            @Param("status") Byte status);

    /**
     * Uses only the pattern, for any status.
     */
    List<StormSunAllocationPo> selectByQueueKeyLike(@Param("queueKeyL") String queueKeyL);

    /**
     * logicId is a primitive int here, unlike the Integer used elsewhere, so null can't be passed.
     */
    List<StormSunAllocationPo> selectByLogicIdAndQueueKeyLike(@Param("logicId") int logicId,
            @Param("queueKeyL") String queueKeyL);

    /**
     * Returns every allocation row, with no filter.
     */
    List<StormSunAllocationPo> selectAll();

    /**
     * Returns every row that has the given status.
     */
    List<StormSunAllocationPo> selectByStatus(@Param("status") Byte status);

    /**
     * Takes one logic id together with a list of queue keys.
     */
    List<StormSunAllocationPo> selectByLogicIdAndQueueKeyList(@Param("logicId") Integer logicId,
            @Param("queueKeyList") List<String> queueKeyList);
    /**
     * The same inputs as the method above, plus a status filter.
     */
    List<StormSunAllocationPo> selectByLogicIdAndQueueKeyListAndStatus(@Param("logicId") Integer logicId,
            @Param("queueKeyList") List<String> queueKeyList, @Param("status") Byte status);
    /**
     * A list of queue keys plus one status, across all logic ids.
     */
    List<StormSunAllocationPo> selectByQueueKeyListAndStatus(
            @Param("queueKeyList") List<String> queueKeyList, @Param("status") Byte status);
}
