/*
 * Lombok data row storing a JSON configuration string against a Byte specialized value. The
 * constructor sets those two fields and leaves id and timestamps null.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunDeviceSpecializedConfPo {
    private Integer id;
    private Byte specialized;
    private String confJson;
    private Date createTime;
    private Date updateTime;

    public StormSunDeviceSpecializedConfPo(Byte specialized, String confJson) {
        this.specialized = specialized;
        this.confJson = confJson;
    }
}
