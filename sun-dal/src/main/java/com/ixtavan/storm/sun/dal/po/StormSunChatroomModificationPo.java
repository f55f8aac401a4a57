/*
 * Lombok data row for a chatroom's current and previous nickname, with the username and nickname
 * stored in the nicknameOp fields.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunChatroomModificationPo {
    private Long id;
    private String chatroom;
    private String nowNickname;
    private String oldNickname;
    private String nicknameOpUsername;
    private String nicknameOpNickname;
    private Date createTime;
    private Date updateTime;
}
