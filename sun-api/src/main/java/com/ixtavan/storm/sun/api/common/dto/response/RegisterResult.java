/*
 * Carries the logicId given back when a device registers; it is null until set.
 */
package com.ixtavan.storm.sun.api.common.dto.response;

import java.io.Serializable;

import lombok.Data;

@Data
public class RegisterResult implements Serializable {
    private static final long serialVersionUID = 4675542920536474213L;

    private Integer logicId;
}
