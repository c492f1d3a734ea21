/*
 * Stand-in for the host application's plug-in SPI (org.openmbee.mpspi): one of its checked exceptions.
 */
package org.openmbee.mpspi.exceptions;

public class MPLockException extends MPException {
    private static final long serialVersionUID = 1L;

    public MPLockException(String message) {
        super(message);
    }

    public MPLockException(String message, Throwable cause) {
        super(message, cause);
    }
}
