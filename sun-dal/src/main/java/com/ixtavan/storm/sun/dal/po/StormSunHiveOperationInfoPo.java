/*
 * Lombok data row for an operationId on a clickId, with Byte isReboot and status values, its own
 * id and timestamps.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunHiveOperationInfoPo {
    private Integer id;
    private Integer operationId;
    private Integer clickId;
    private Byte isReboot;
    private Byte status;
    private Date createTime;
    private Date updateTime;
}
