/*
 * An immutable pair of state and detail. The constructor is package-private, so instances come
 * from IntegrationCoordinator; the status command and the logs read them.
 */
package com.veldemex.jawmsintegrations.integration;

/** One integration's state and the detail that explains it. */
public final class IntegrationStatusView {
    private final IntegrationState state;
    private final String detail;

    IntegrationStatusView(IntegrationState state, String detail) {
        this.state = state;
        this.detail = detail;
    }

    public IntegrationState getState() {
        return state;
    }

    public String getDetail() {
        return detail;
    }
}
