package com.fenlador.commons.util;

import java.io.IOException;

/**
 * Thrown when JSON data being read is malformed.
 */
public final class MalformedJsonException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * Being an IOException, it passes through the same throws clauses as read failures.
     */
    public MalformedJsonException(String message) {
        super(message);
    }
}
