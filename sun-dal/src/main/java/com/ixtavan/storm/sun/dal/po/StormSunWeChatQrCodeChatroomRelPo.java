/*
 * Lombok data row linking a chatroom to a wechatUsername together with a rawContent string. The
 * three-argument constructor fills exactly those fields, leaving id and timestamps null. It has
 * the same shape as the friend relation row.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunWeChatQrCodeChatroomRelPo {
    private Long id;
    private String chatroom;
    private String wechatUsername;
    private String rawContent;
    private Date createTime;
    private Date updateTime;

    public StormSunWeChatQrCodeChatroomRelPo(String chatroom, String wechatUsername, String rawContent) {
        this.chatroom = chatroom;
        this.wechatUsername = wechatUsername;
        this.rawContent = rawContent;
    }
}
