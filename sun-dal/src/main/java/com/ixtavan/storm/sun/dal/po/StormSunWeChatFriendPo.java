/*
 * Lombok data row for one account under a Long id: wechatUsername, alias, nickname, softbankName
 * and a rawContent string.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunWeChatFriendPo {
    private Long id;
    private String wechatUsername;
    private String alias;
    private String nickname;
    private String softbankName;
    private String rawContent;
    private Date createTime;
    private Date updateTime;

    /**
     * The arguments follow field order, and all five are Strings, so swapping two of them still
     * compiles. id and timestamps stay null.
     */
    public StormSunWeChatFriendPo(String wechatUsername, String alias, String nickname, String softbankName, String rawContent) {
        this.wechatUsername = wechatUsername;
        this.alias = alias;
        this.nickname = nickname;
        this.softbankName = softbankName;
        this.rawContent = rawContent;
    }
}
