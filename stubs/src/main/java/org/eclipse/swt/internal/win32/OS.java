/*
 * Stand-in for SWT's Windows-only class org.eclipse.swt.internal.win32.OS (absent from the gtk
 * jar): there is no Windows key state on this platform.
 */
package org.eclipse.swt.internal.win32;

public class OS {
    public static final int VK_SHIFT = 0x10;

    public static short GetKeyState(int nVirtKey) {
        throw new UnsupportedOperationException("No Windows key state on this platform");
    }
}
