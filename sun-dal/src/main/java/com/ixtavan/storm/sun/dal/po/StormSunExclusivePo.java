/*
 * Lombok data row linking a logicId to an Integer unit, with its own id and creation and update
 * timestamps.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunExclusivePo {
    private Integer id;
    private Integer logicId;
    private Integer unit;
    private Date createTime;
    private Date updateTime;
}
