/*
 * Lombok data row tying a clickId to an Integer appType, with its own id and timestamps.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunHiveAppConfInfoPo {
    private Integer id;
    private Integer clickId;
    private Integer appType;
    private Date createTime;
    private Date updateTime;
}
