/*
 * MyBatis mapper with two lookups that return chatroom names for an account, one by numeric id and
 * one by account string.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

/**
 * Name: 查询关联表
 */
@Repository
public interface AccountMapper {
    List<String> selectChatroomByAccountId(@Param("accountId") int accountId);
    List<String> selectChatroomByAccount(@Param("account") String account);
}
