/*
 * Lombok data row for a request recorded against a logicId: the sender's username and nickname,
 * content, ticket and scene, plus a requestCreateTime kept apart from the row's own createTime.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunFriendRequestPo {
    private Long id;
    private Integer logicId;
    private String fromUsername;
    private String fromNickname;
    private String content;
    private String ticket;
    private Integer scene;
    private Date requestCreateTime;
    private Date createTime;
    private Date updateTime;
}
