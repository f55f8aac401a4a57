/*
 * MyBatis mapper for PrismRecordPo that reads records after a given id, writes them in batches,
 * and queries them by logic id, type and start time.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.PrismRecordPo;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface PrismRecordPoMapper {
    List<PrismRecordPo> monitorPrism(@Param("id") long id);

    /**
     * Takes the same id as monitorPrism, plus a row limit bound as limit.
     */
    List<PrismRecordPo> monitorChatMessage(@Param("id") long id, @Param("limit") int limit);

    int insertBatch(@Param("itemList") List<PrismRecordPo> records);

    /**
     * Both batch inserts bind the list as itemList and return the int count MyBatis reports.
     */
    int insertBatchIgnore(@Param("itemList") List<PrismRecordPo> records);

    /**
     * withRawContent is passed to the statement as a flag, so one query can serve callers that do
     * and don't need the raw content.
     */
    List<PrismRecordPo> getByLogicIdAndTypeSince(@Param("logicId") int logicId, @Param("type") int type,
        @Param("since") Date since, @Param("withRawContent") boolean withRawContent);
}
