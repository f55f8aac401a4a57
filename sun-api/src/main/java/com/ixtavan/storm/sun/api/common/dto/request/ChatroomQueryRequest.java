/*
 * Carries a name filter and paging settings for a chatroom query; Lombok @Data generates its
 * accessors, equals and hashCode.
 */
package com.ixtavan.storm.sun.api.common.dto.request;

import com.ixtavan.storm.sun.api.common.dto.PageDto;

import java.io.Serializable;

import lombok.Data;

@Data
public class ChatroomQueryRequest implements Serializable {
    private static final long serialVersionUID = 6484225614686434955L;
    private String nameLike;
    private PageDto pageDto;
}
