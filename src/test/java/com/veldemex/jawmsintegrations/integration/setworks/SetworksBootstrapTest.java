/*
 * Runs SetworksBootstrap.initialize with JAWMS 1.5.0 and a chosen API version. A supplier stands
 * in for effect registration and returns an Authoring step that performs activation. Linkage
 * errors at either stage make the integration UNSUPPORTED and other exceptions make it FAILED,
 * with the cause in the detail. An API below 1.9 registers definitions but never activates.
 */
package com.veldemex.jawmsintegrations.integration.setworks;

import static org.junit.Assert.*;

import com.veldemex.jawmsintegrations.config.IntegrationConfigSnapshot;
import com.veldemex.jawmsintegrations.integration.*;

import java.io.File;
import java.util.function.Supplier;

import org.junit.Test;

public class SetworksBootstrapTest {
    /**
     * Returns the resulting state and detail as one string. In every case here the source stays
     * null.
     */
    private static String run(String api, Supplier<SetworksBootstrap.Authoring> register) throws Exception {
        IntegrationCoordinator ready = IntegrationCoordinator.create(
                IntegrationConfigSnapshot.load(File.createTempFile("cfg", ".cfg")), id -> true);
        SetworksBootstrap.Result result =
                SetworksBootstrap.initialize(ready, new JawmsCompatibility.Status("1.5.0", api), register);
        assertNull(result.getSource());
        IntegrationStatusView status = result.getCoordinator().getStatus(IntegrationId.SETWORKS);
        return status.getState() + " " + status.getDetail();
    }

    @Test
    public void registrationAndActivationFailures() throws Exception {
        assertEquals("UNSUPPORTED Compatible Setworks effect registration contract unavailable: "
                + "java.lang.NoClassDefFoundError: Kind", run("1.10", () -> { throw new NoClassDefFoundError("Kind"); }));
        assertEquals("FAILED Setworks effect registration failed: taken",
                run("1.10", () -> { throw new IllegalStateException("taken"); }));
        assertEquals("UNSUPPORTED Setworks grouping or JAWMS API 1.9 readiness contract unavailable: "
                + "java.lang.NoClassDefFoundError: Group", run("1.10", () -> () -> { throw new NoClassDefFoundError("Group"); }));
        assertEquals("FAILED Setworks mana activation failed: boom",
                run("1.10", () -> () -> { throw new IllegalStateException("boom"); }));
    }

    @Test
    public void apiTooOldKeepsDefinitionsOnly() throws Exception {
        // The first slot counts registrations and the second counts activations.
        int[] calls = new int[2];
        String status = run("1.8", () -> {
            calls[0]++;
            return () -> { calls[1]++; return null; };
        });
        // JAWMS 1.5.0 meets 1.4.1, but API 1.8 is below 1.9. So registration runs once, activation
        // never runs, and the detail echoes the detected versions.
        assertTrue(status, status.startsWith("UNSUPPORTED Mana effects require JAWMS 1.4.1 or newer and API 1.9"));
        assertTrue(status, status.endsWith("Detected JAWMS 1.5.0 / API 1.8. Native effect definitions still validate."));
        assertArrayEquals(new int[] {1, 0}, calls);
    }
}
