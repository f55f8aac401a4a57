/*
 * Ties a chatroom name to a unit id and checks both values before use.
 */
package com.ixtavan.storm.sun.api.common.model;

import com.ixtavan.storm.sun.api.common.behavior.Validatable;

import java.io.Serializable;

import lombok.Data;

/**
 * Which unit (customer account) a chatroom belongs to.
 */
@Data
public class ChatroomUnitRel implements Serializable, Validatable {
    private static final long serialVersionUID = -1747693811808212735L;

    private String chatroom;
    private Integer unit;

    @Override
    public boolean isValid() {
        // For example, "r@chatroom" with unit 0 passes, while "room", unit -1 or a null unit
        // fails.
        return chatroom != null && chatroom.contains("@") && unit != null && unit >= 0;
    }
}
