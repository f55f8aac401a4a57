/*
 * Lombok data row naming a logicId with creation and update timestamps. The constructor sets only
 * logicId, leaving id and timestamps null.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunHeartbeatPo {
    private Integer id;
    private Integer logicId;
    private Date createTime;
    private Date updateTime;

    public StormSunHeartbeatPo(Integer logicId) {
        this.logicId = logicId;
    }
}
