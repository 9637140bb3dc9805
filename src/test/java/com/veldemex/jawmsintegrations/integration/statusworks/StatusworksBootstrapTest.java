/*
 * Runs StatusworksBootstrap.initialize against a fresh coordinator with a chosen API version and
 * chosen registration, gameplay-probe and activation callbacks, then reads the Statusworks status
 * as state plus detail. None of these cases yields a source, and registered counts how often
 * registration ran.
 */
package com.veldemex.jawmsintegrations.integration.statusworks;

import static org.junit.Assert.*;

import com.veldemex.jawmsintegrations.config.IntegrationConfigSnapshot;
import com.veldemex.jawmsintegrations.integration.*;

import java.io.File;
import java.util.function.Supplier;

import org.junit.Test;

public class StatusworksBootstrapTest {
    private int registered;

    /**
     * The register callback is wrapped so every run adds to registered; JUnit uses a new instance
     * per test, so the count starts at 0 in each test.
     */
    private String run(boolean disabled, String api, Runnable register, StatusworksBootstrap.GameplayProbe probe,
                       Supplier<StatusworksSourceAccess> activate) throws Exception {
        IntegrationCoordinator coordinator = IntegrationCoordinator.create(IntegrationConfigSnapshot.load(File.createTempFile("cfg", ".cfg")), id -> true);
        if (disabled) coordinator = coordinator.withDisabledDetail(IntegrationId.STATUSWORKS, "Off");
        StatusworksBootstrap.Result result = StatusworksBootstrap.initialize(coordinator,
                new JawmsCompatibility.Status("1.5.0", api), () -> { registered++; register.run(); }, probe, activate);
        assertNull(result.source);
        IntegrationStatusView status = result.coordinator.getStatus(IntegrationId.STATUSWORKS);
        return status.getState() + " " + status.getDetail();
    }

    @Test
    public void unsupportedGameplayRegistersInertTypes() throws Exception {
        // Both unsupported paths, API 1.9 and a probe throwing ClassNotFoundException, still run
        // registration, hence the count of 2.
        assertEquals("UNSUPPORTED Requires JAWMS API 1.10 or newer. Detected 1.9. Native contribution types are registered.",
                run(false, "1.9", () -> { }, null, null));
        assertEquals("UNSUPPORTED Gameplay contract unavailable: java.lang.ClassNotFoundException: Group."
                + " Native contribution types are registered.",
                run(false, "1.10", () -> { }, () -> { throw new ClassNotFoundException("Group"); }, null));
        assertEquals(2, registered);
    }

    @Test
    public void activationAndRegistrationFailures() throws Exception {
        // Failed activation never reaches registration, so the count stays 0. With the integration
        // disabled, registration still runs: an IllegalStateException gives FAILED and a
        // NoClassDefFoundError gives UNSUPPORTED.
        assertEquals("FAILED Native mana activation failed: java.lang.IllegalStateException: boom",
                run(false, "1.10", () -> { }, () -> { }, () -> { throw new IllegalStateException("boom"); }));
        assertEquals(0, registered);
        assertEquals("FAILED Native contribution registration failed: dup",
                run(true, "1.10", () -> { throw new IllegalStateException("dup"); }, null, null));
        assertEquals("UNSUPPORTED Native contribution registration contract unavailable: java.lang.NoClassDefFoundError: T",
                run(true, "1.10", () -> { throw new NoClassDefFoundError("T"); }, null, null));
    }
}
