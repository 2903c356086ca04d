package com.alvilin.core;

/**
 * An unchecked Teamworks failure.
 */
public class TeamWorksRuntimeException extends RuntimeException {

    public TeamWorksRuntimeException(String message) {
        super(message);
    }

    /**
     * Private so that wrapping goes through asTeamWorksRuntimeException, which never nests one of
     * these inside another.
     */
    private TeamWorksRuntimeException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns the throwable itself when it is a TeamWorksRuntimeException, else wraps it in one.
     */
    public static TeamWorksRuntimeException asTeamWorksRuntimeException(Throwable t) {
        // A null argument is not an instance, so it is wrapped as a null cause.
        if (t instanceof TeamWorksRuntimeException) {
            return (TeamWorksRuntimeException) t;
        }
        return new TeamWorksRuntimeException(t);
    }
}
