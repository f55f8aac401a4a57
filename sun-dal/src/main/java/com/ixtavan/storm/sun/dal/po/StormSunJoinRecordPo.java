/*
 * Lombok data row keeping a count and a lastJoinTime for a logicId. The three-argument constructor
 * sets those and leaves id and both row timestamps null. lastJoinTime is stored apart from
 * createTime and updateTime.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunJoinRecordPo {
    private Integer id;
    private Integer logicId;
    private Integer count;
    private Date lastJoinTime;
    private Date createTime;
    private Date updateTime;

    public StormSunJoinRecordPo(Integer logicId, Integer count, Date lastJoinTime) {
        this.logicId = logicId;
        this.count = count;
        this.lastJoinTime = lastJoinTime;
    }
}
