/*
 * MyBatis mapper that reads AmAccountPo rows by primary key, by a collection of ids, by page or by
 * chatroom.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.api.common.dto.PageDto;
import com.ixtavan.storm.sun.dal.po.AmAccountPo;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AmAccountPoMapper {
    AmAccountPo selectByPrimaryKey(Integer accountId);
    /**
     * The collection is bound as itemList, the name the mapped statement must use.
     */
    List<AmAccountPo> selectById(@Param("itemList") Collection<Integer> itemList);
    List<AmAccountPo> selectByPage(@Param("pageDto") PageDto pageDto);

    AmAccountPo getByChatroom(@Param("chatroom") String chatroom);
}
