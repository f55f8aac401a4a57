/*
 * Lombok data row of contact details kept for a logicId: nickname, phone, email, a whatsUp string
 * and region, plus timestamps.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunDeviceWeChatInfoPo {
    private Integer id;
    private Integer logicId;
    private String nickname;
    private String phone;
    private String email;
    private String whatsUp;
    private String region;
    private Date createTime;
    private Date updateTime;
}
