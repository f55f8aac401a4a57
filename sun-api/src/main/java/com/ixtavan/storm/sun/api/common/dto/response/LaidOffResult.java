package com.ixtavan.storm.sun.api.common.dto.response;

import java.io.Serializable;

import lombok.Data;

/**
 * Result of a ban: how many allocation rows of the robot were turned off.
 */
@Data
public class LaidOffResult implements Serializable {
    private static final long serialVersionUID = -3550452410012263713L;

    private int allocationRowsAffected;
}
