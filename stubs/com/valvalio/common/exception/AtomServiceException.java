package com.valvalio.common.exception;

/**
 * Stand-in for the maker's service exception (not served by any registry): an error code with its
 * message.
 */
public class AtomServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public AtomServiceException(String code, String message) {
        super(code + ": " + message);
    }
}
