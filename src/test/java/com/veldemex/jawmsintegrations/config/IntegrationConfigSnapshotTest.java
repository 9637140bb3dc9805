/*
 * Loading a configuration from a path that does not exist yet creates the file, including its
 * missing config directory. The loaded values have every integration enabled, a discrete spell
 * stamina cost of 5 and a continuous cost of 10 per second, and diagnostics off. Rewriting the
 * file with a negative discrete cost and reloading clamps that cost to zero.
 */
package com.veldemex.jawmsintegrations.config;

import static org.junit.Assert.*;

import com.veldemex.jawmsintegrations.integration.IntegrationId;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class IntegrationConfigSnapshotTest {
    @Test
    public void missingFileWrittenWithDefaultsAndNegativeCostClamped() throws Exception {
        File file = new File(Files.createTempDirectory("cfg").toFile(), "config/jawmsintegrations.cfg");
        IntegrationConfigSnapshot config = IntegrationConfigSnapshot.load(file);
        assertTrue(file.exists());
        for (IntegrationId id : IntegrationId.values()) assertTrue(config.isEnabled(id));
        assertEquals(5.0, config.getSpellStamina().getDiscreteCost(), 0.0);
        assertEquals(10.0, config.getSpellStamina().getContinuousCostPerSecond(), 0.0);
        assertFalse(config.getDiagnostics().isEnabled());
        Files.write(file.toPath(), "spell_stamina {\nD:discreteCost=-3\n}\n".getBytes("UTF-8"));
        assertEquals(0.0, IntegrationConfigSnapshot.load(file).getSpellStamina().getDiscreteCost(), 0.0);
    }
}
