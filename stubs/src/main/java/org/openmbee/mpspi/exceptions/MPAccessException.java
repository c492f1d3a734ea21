/*
 * Stand-in for the host application's plug-in SPI (org.openmbee.mpspi): one of its checked exceptions.
 */
package org.openmbee.mpspi.exceptions;

public class MPAccessException extends MPException {
    private static final long serialVersionUID = 1L;

    public MPAccessException(String message) {
        super(message);
    }

    public MPAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
