/*
 * Another unchecked CustomException subtype; it takes only a message, never a cause.
 */
package com.ixtavan.storm.sun.api.common.exception;

public class ResourceNotEnoughException extends CustomException {
    private static final long serialVersionUID = -1934276107622185410L;

    public ResourceNotEnoughException() {
    }

    public ResourceNotEnoughException(String message) {
        super(message);
    }
}
