/*
 * Manages task callback rows: it inserts them, reads them by status, or by key, type and status,
 * and changes the status of one row by id.
 */
package com.ixtavan.storm.sun.dal.um.mapper;

import com.ixtavan.storm.sun.dal.po.StormSunTaskCallbackPo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StormSunTaskCallbackPoMapper{

	/**
	 * Takes the id, oldStatus and newStatus as primitives. A return of 0 tells the caller that no
	 * row was changed.
	 */
	int updateStatus(@Param("id") long id, @Param("oldStatus") byte oldStatus, @Param("newStatus") byte newStatus);

	int insert(StormSunTaskCallbackPo po);

	List<StormSunTaskCallbackPo> selectByStatus(@Param("status") Byte status);

	/**
	 * The string key, the Integer type and the Byte status are all bound by name, and the method
	 * returns a list.
	 */
	List<StormSunTaskCallbackPo> selectByKeyAndTypeAndStatus(@Param("key") String key, @Param("type")Integer type,@Param("status") Byte status);
}
