/*
 * Lombok data row for a stored callback: its event key and type, a Byte status, and the class,
 * method and String param that TaskCallbackServiceImpl invokes by reflection.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunTaskCallbackPo {
    private Long id;
    private String key;
    private Integer type;
    private Byte status;
    private String className;
    private String methodName;
    private String param;
    private Date createTime;
    private Date updateTime;
}
