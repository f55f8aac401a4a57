/*
 * Holds one bind record: a cluster, a logic ID, a chatroom, a role and a unit. It is a mutable
 * bean whose Lombok annotations generate toString, equals and hashCode over all five fields.
 */
package com.ixtavan.storm.sun.service.control.nucleus;

import com.ixtavan.storm.sun.api.common.behavior.Validatable;
import com.ixtavan.storm.sun.api.common.util.QueueKeyGenerator;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class BindRecord implements Validatable {

    private Integer cluster;
    private Integer logicId;
    private String chatroom;
    private String role;
    private Integer unit;

    public BindRecord() {
    }

    public BindRecord(Integer cluster, Integer logicId, String chatroom, String role, Integer unit) {
        this.cluster = cluster;
        this.logicId = logicId;
        this.chatroom = chatroom;
        this.role = role;
        this.unit = unit;
    }

    /**
     * Needs non-null cluster, logicId and unit, and a role in
     * QueueKeyGenerator.SET_QUEUE_KEY_ROLE. chatroom is not checked, so a record with a null
     * chatroom can still pass.
     */
    @Override
    public boolean isValid() {
        if (cluster != null && logicId != null && role != null && QueueKeyGenerator.SET_QUEUE_KEY_ROLE.contains(role)
                && unit != null) {
            return true;
        } else {
            return false;
        }
    }

    public Integer getCluster() {
        return cluster;
    }

    public Integer getLogicId() {
        return logicId;
    }

    public String getChatroom() {
        return chatroom;
    }

    public String getRole() {
        return role;
    }

    public Integer getUnit() {
        return unit;
    }

    public void setCluster(Integer cluster) {
        this.cluster = cluster;
    }

    public void setLogicId(Integer logicId) {
        this.logicId = logicId;
    }

    public void setChatroom(String chatroom) {
        this.chatroom = chatroom;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setUnit(Integer unit) {
        this.unit = unit;
    }
}
