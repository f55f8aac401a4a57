/*
 * Lombok data row storing a JSON configuration string against a logicId. The two-argument
 * constructor sets just those two fields and leaves id and timestamps null.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunDeviceConfPo {
    private Integer id;
    private Integer logicId;
    private String confJson;
    private Date createTime;
    private Date updateTime;

    public StormSunDeviceConfPo(Integer logicId, String confJson) {
        this.logicId = logicId;
        this.confJson = confJson;
    }
}
