/*
 * Stand-in for the host application's plug-in SPI (org.openmbee.mpspi): the base of its checked exceptions.
 */
package org.openmbee.mpspi.exceptions;

public class MPException extends Exception {
    private static final long serialVersionUID = 1L;

    public MPException(String message) {
        super(message);
    }

    public MPException(String message, Throwable cause) {
        super(message, cause);
    }
}
