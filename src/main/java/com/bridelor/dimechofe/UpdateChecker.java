/*
 * Forwards the update check to the paid activity it is given, so checkForAppUpdate only calls
 * checkAppExpiration on it.
 */
package com.bridelor.dimechofe;

/**
 * Checks at start whether this build of the app is still current, through paid's own expiry check.
 */
public class UpdateChecker {
    private final paid activity;

    public UpdateChecker(paid activity) {
        this.activity = activity;
    }

    public void checkForAppUpdate() {
        activity.checkAppExpiration();
    }
}
