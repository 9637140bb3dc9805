// Stand-in for the Setworks API: the outcome of registering an effect kind, with a message.
package com.veldemex.setworks.api;

public final class RegistrationResult {
    private final boolean ok;
    private final String message;

    public RegistrationResult(boolean ok, String message) {
        this.ok = ok;
        this.message = message;
    }

    public boolean isOk() {
        return ok;
    }

    public String message() {
        return message;
    }
}
