/*
 * Builds an immutable settings object from a Forge Configuration: one boolean per IntegrationId
 * under "integrations", two spell stamina costs and a diagnostics switch.
 * IntegrationCoordinator.create reads the switches, and init passes the costs and the diagnostics
 * flag on to the bootstraps.
 */
package com.veldemex.jawmsintegrations.config;

import com.veldemex.jawmsintegrations.integration.IntegrationId;

import java.io.File;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.common.config.Configuration;

/** The mod's settings, read once from its config file; a missing file or value is written with its default. */
public final class IntegrationConfigSnapshot {
    private final Map<IntegrationId, Boolean> enabled;
    private final SpellStaminaConfig spellStamina;
    private final Diagnostics diagnostics;

    private IntegrationConfigSnapshot(Map<IntegrationId, Boolean> enabled, SpellStaminaConfig spellStamina,
                                      Diagnostics diagnostics) {
        this.enabled = enabled;
        this.spellStamina = spellStamina;
        this.diagnostics = diagnostics;
    }

    public static IntegrationConfigSnapshot load(File file) {
        Configuration config = new Configuration(file);
        // The loop fills this EnumMap for every IntegrationId, so isEnabled never meets a missing
        // key for a declared id.
        Map<IntegrationId, Boolean> enabled = new EnumMap<>(IntegrationId.class);
        for (IntegrationId id : IntegrationId.values()) {
            // The key is the lowercased enum name; for example, SPELL_STAMINA becomes
            // "spell_stamina", which a config line "B:spell_stamina=false" sets. Locale.ROOT keeps
            // the lowercasing the same under any system locale.
            enabled.put(id, config.getBoolean(id.name().toLowerCase(Locale.ROOT), "integrations", true,
                    "Join " + id.getModId() + " to JAWMS when it is installed"));
        }
        // Both costs are read as floats bounded by 0 and Float.MAX_VALUE and are stored widened to
        // double. The defaults are 5 per discrete cast and 10 per second.
        SpellStaminaConfig spellStamina = new SpellStaminaConfig(
                config.getFloat("discreteCost", "spell_stamina", 5.0F, 0.0F, Float.MAX_VALUE,
                        "Stamina charged for each discrete wand cast"),
                config.getFloat("continuousCostPerSecond", "spell_stamina", 10.0F, 0.0F, Float.MAX_VALUE,
                        "Stamina charged per second of a continuous wand cast"));
        Diagnostics diagnostics = new Diagnostics(config.getBoolean("enabled", "diagnostics", false,
                "Log spell stamina accounting and Statusworks reconciliation"));
        // Saves only when a property was added or changed while reading, so an up-to-date file is
        // left untouched.
        if (config.hasChanged()) config.save();
        return new IntegrationConfigSnapshot(enabled, spellStamina, diagnostics);
    }

    public boolean isEnabled(IntegrationId id) {
        // Unboxes the entry; load put every IntegrationId into the map, so a declared id never
        // yields null here.
        return enabled.get(id);
    }

    public SpellStaminaConfig getSpellStamina() {
        return spellStamina;
    }

    public Diagnostics getDiagnostics() {
        return diagnostics;
    }

    /**
     * Both costs come from load, bounded by 0 and Float.MAX_VALUE.
     */
    public static final class SpellStaminaConfig {
        private final double discreteCost;
        private final double continuousCostPerSecond;

        SpellStaminaConfig(double discreteCost, double continuousCostPerSecond) {
            this.discreteCost = discreteCost;
            this.continuousCostPerSecond = continuousCostPerSecond;
        }

        public double getDiscreteCost() {
            return discreteCost;
        }

        public double getContinuousCostPerSecond() {
            return continuousCostPerSecond;
        }
    }

    /**
     * Off unless the config sets it; init passes it to the Statusworks bootstrap.
     */
    public static final class Diagnostics {
        private final boolean enabled;

        Diagnostics(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
