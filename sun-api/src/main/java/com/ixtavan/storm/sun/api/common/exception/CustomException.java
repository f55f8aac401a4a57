/*
 * Unchecked base of ParamException and ResourceNotEnoughException, with an optional message and no
 * cause.
 */
package com.ixtavan.storm.sun.api.common.exception;

public class CustomException extends RuntimeException {
    private static final long serialVersionUID = -5328160923846215163L;

    public CustomException() {
    }

    public CustomException(String message) {
        super(message);
    }
}
