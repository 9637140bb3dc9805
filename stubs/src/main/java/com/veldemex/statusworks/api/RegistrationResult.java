// Stand-in for the Statusworks API: the outcome of registering a contribution type.
package com.veldemex.statusworks.api;

public final class RegistrationResult {
    private final String error;

    /** A null error means accepted. */
    public RegistrationResult(String error) {
        this.error = error;
    }

    public boolean isAccepted() {
        return error == null;
    }

    public String error() {
        return error;
    }
}
