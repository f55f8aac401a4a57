/*
 * Holds optional filter and paging values for a chatroom lookup. Lombok's @Data generates the
 * getters, setters, equals, hashCode and toString, and any field a constructor does not set stays
 * null.
 */
package com.ixtavan.storm.sun.dal.condition;

import lombok.Data;

import java.util.List;

@Data
public class ChatroomQuery {

    private String keyword;
    private Boolean isRobotOwner;
    private List<String> chatroomList;
    private List<String> robotList;
    private Long start;
    private Integer limit;

    public ChatroomQuery(){

    }

    public ChatroomQuery(List<String> chatroomList){
        this.chatroomList = chatroomList;
    }

    /**
     * The argument order differs from the field order: chatroomList comes second, before
     * isRobotOwner, so callers must pass arguments in this order.
     */
    public ChatroomQuery(String keyword, List<String> chatroomList,
                         Boolean isRobotOwner, List<String> robotList, Long start, Integer limit) {
        this.keyword = keyword;
        this.isRobotOwner = isRobotOwner;
        this.chatroomList = chatroomList;
        this.robotList = robotList;
        this.start = start;
        this.limit = limit;
    }
}
