/*
 * Lombok data row for a wechatChatroom with its nickname, a rawContent string and a Boolean isDel
 * value.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunWeChatChatroomPo {
    private Long id;
    private String wechatChatroom;
    private String nickname;
    private String rawContent;
    private Boolean isDel;
    private Date createTime;
    private Date updateTime;
}
