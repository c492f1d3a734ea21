/*
 * Stand-in for the host application's plug-in SPI (org.openmbee.mpspi): one of its checked exceptions.
 */
package org.openmbee.mpspi.exceptions;

public class MPInvalidException extends MPException {
    private static final long serialVersionUID = 1L;

    public MPInvalidException(String message) {
        super(message);
    }

    public MPInvalidException(String message, Throwable cause) {
        super(message, cause);
    }
}
