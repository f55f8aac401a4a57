package com.ixtavan.storm.sun.api.common.model;

import com.ixtavan.storm.sun.api.common.behavior.Validatable;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Launch of a pool chatroom for a unit: optional new name, and founders to invite.
 */
@Data
public class LaunchChatroomStuff implements Serializable, Validatable {
    private static final long serialVersionUID = -2007381694541102296L;

    private String name;
    private Integer unit;
    private Boolean useFansCluster;
    private List<String> founders;

    /**
     * Needs a unit of 0 or more and the fans-cluster flag; name and founders are optional.
     */
    @Override
    public boolean isValid() {
        return unit != null && unit >= 0 && useFansCluster != null;
    }
}
