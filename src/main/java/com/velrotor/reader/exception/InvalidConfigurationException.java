package com.velrotor.reader.exception;

/**
 * A layout or resource set up in a way the code can't work with.
 */
public class InvalidConfigurationException extends RuntimeException {

    /**
     * Unchecked, so it can be thrown from lifecycle methods that declare no exceptions.
     */
    public InvalidConfigurationException(String message) {
        super(message);
    }
}
