/*
 * MyBatis mapper with the usual primary-key CRUD operations for AmChatroomPo, plus two list reads:
 * one driven by PageDto and one driven by a create time, id and row limit.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.api.common.dto.PageDto;
import com.ixtavan.storm.sun.dal.po.AmChatroomPo;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AmChatroomPoMapper {
    int deleteByPrimaryKey(Integer chatroomId);

    int insert(AmChatroomPo record);

    /**
     * The *Selective variants take the whole record, like their plain counterparts; how null
     * fields are treated is up to the mapped statement.
     */
    int insertSelective(AmChatroomPo record);

    AmChatroomPo selectByPrimaryKey(Integer chatroomId);

    int updateByPrimaryKeySelective(AmChatroomPo record);

    int updateByPrimaryKey(AmChatroomPo record);
    
    List<AmChatroomPo> selectByPage(@Param("pageDto") PageDto pageDto);

    List<AmChatroomPo> selectByDateAndIdDescLimit(@Param("createTime") Date createTime, @Param("id") Integer id,
            @Param("limit") Integer limit);
}
