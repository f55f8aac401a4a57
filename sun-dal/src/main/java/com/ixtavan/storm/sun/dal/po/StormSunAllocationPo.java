package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunAllocationPo {
    private Integer id;
    private Integer logicId;
    private String queueKey;
    private Byte status;
    // Read from the device row by a join; not a column of this table.
    private Byte machineIsVirtual;
    private Date createTime;
    private Date updateTime;

    public StormSunAllocationPo(Integer logicId, String queueKey, Byte status) {
        this.logicId = logicId;
        this.queueKey = queueKey;
        this.status = status;
    }
}
