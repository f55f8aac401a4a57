/*
 * Lombok data row for a directed pair of usernames, fromUsername to toUsername. The constructor
 * sets just the pair, so count, id and timestamps start null.
 */
package com.ixtavan.storm.sun.dal.po;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StormSunFriendRelationPo {
    private Long id;
    private String fromUsername;
    private String toUsername;
    // Only filled by selectFriendsCount (COUNT per fromUsername); not a column.
    private Integer count;
    private Date createTime;
    private Date updateTime;

    public StormSunFriendRelationPo(String fromUsername, String toUsername) {
        this.fromUsername = fromUsername;
        this.toUsername = toUsername;
    }
}
