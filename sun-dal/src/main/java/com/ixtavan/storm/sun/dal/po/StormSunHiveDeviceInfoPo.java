/*
 * Lombok data row holding an Integer status, not a Byte as in most rows here, for a clickId.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunHiveDeviceInfoPo {
    private Integer id;
    private Integer clickId;
    private Integer status;
    private Date createTime;
    private Date updateTime;
}
