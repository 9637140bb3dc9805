/*
 * Spell stamina initialization with JAWMS 1.1.9 and casting API 1.10 marks SPELL_STAMINA
 * unsupported and returns no access. The API meets 1.7 but 1.1.9 is below 1.2.0, so the JAWMS
 * version alone causes the rejection. The loss callback fails the test if it is called.
 */
package com.veldemex.jawmsintegrations.integration.jass;

import static org.junit.Assert.*;

import com.veldemex.jawmsintegrations.config.IntegrationConfigSnapshot;
import com.veldemex.jawmsintegrations.integration.*;

import java.io.File;

import org.junit.Test;

public class SpellStaminaBootstrapTest {
    @Test
    public void jawmsTooOldIsUnsupported() throws Exception {
        IntegrationConfigSnapshot config = IntegrationConfigSnapshot.load(File.createTempFile("cfg", ".cfg"));
        SpellStaminaBootstrap.Result result = SpellStaminaBootstrap.initialize(IntegrationCoordinator.create(
                config, id -> true), config, new JawmsCompatibility.Status("1.1.9", "1.10"), loss -> fail());
        IntegrationStatusView status = result.getCoordinator().getStatus(IntegrationId.SPELL_STAMINA);
        assertEquals(IntegrationState.UNSUPPORTED, status.getState());
        assertEquals("Requires JAWMS 1.2.0 or newer with casting API 1.7 or newer", status.getDetail());
        assertNull(result.getAccess());
    }
}
