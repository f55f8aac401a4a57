/*
 * Lombok data row holding only an Integer id and creation and update timestamps.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunClickgodPicInfoPo {
    private Integer id;
    private Date createTime;
    private Date updateTime;
}
