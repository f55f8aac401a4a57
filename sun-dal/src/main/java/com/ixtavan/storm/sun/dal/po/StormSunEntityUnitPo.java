/*
 * Lombok data row mapping an entity string to an Integer unit. The two-argument constructor leaves
 * id and timestamps null.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunEntityUnitPo {
    private Integer id;
    private String entity;
    private Integer unit;
    private Date createTime;
    private Date updateTime;

    public StormSunEntityUnitPo(String entity, Integer unit) {
        this.entity = entity;
        this.unit = unit;
    }
}
