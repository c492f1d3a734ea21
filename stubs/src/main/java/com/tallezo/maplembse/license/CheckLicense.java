/*
 * Stand-in for the host application's licence check. No licence can be had here, so it refuses
 * every feature; tests begin behind it.
 */
package com.tallezo.maplembse.license;

import org.openmbee.mpspi.exceptions.MPException;

public final class CheckLicense {

    private CheckLicense() {
    }

    /** Always refuses. */
    public static void check(String feature) throws MPException {
        throw new MPException("No licence for " + feature + ": the licence check refuses every feature here.");
    }
}
