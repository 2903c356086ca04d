package com.alvilin.core;

/**
 * A checked Teamworks failure.
 */
public class TeamWorksException extends Exception {

    /**
     * Only wraps a cause, so the message is the cause's toString.
     */
    public TeamWorksException(Throwable cause) {
        super(cause);
    }
}
