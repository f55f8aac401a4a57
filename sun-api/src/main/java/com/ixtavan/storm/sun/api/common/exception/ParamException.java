/*
 * Subtype of CustomException, so a handler for CustomException catches it; the no-argument form
 * leaves the message null.
 */
package com.ixtavan.storm.sun.api.common.exception;

public class ParamException extends CustomException {
    private static final long serialVersionUID = 4040917623427520950L;

    public ParamException() {
    }

    public ParamException(String message) {
        super(message);
    }
}
