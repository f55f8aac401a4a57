/*
 * Lombok bean linking a chatroom id and name to an account id, with timestamps.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AmChatroomPo {
    private Integer chatroomId;
    private Integer accountId;
    private String chatroom;
    private Date createTime;
    private Date updateTime;
}
