/*
 * Implemented by DTOs and models that check their own fields.
 */
package com.ixtavan.storm.sun.api.common.behavior;

public interface Validatable {

    boolean isValid();
}
