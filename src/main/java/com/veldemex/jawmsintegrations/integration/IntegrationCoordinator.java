/*
 * Holds one status per integration in an unmodifiable EnumMap that never changes after
 * construction. create sets each starting state from installation and config. The with methods
 * copy the map, replace one entry and return a new coordinator, which callers store in place of
 * the old one. Since no instance is mutated, a reader holding an older coordinator keeps a
 * consistent view while init swaps in new ones.
 */
package com.veldemex.jawmsintegrations.integration;

import com.veldemex.jawmsintegrations.config.IntegrationConfigSnapshot;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Predicate;

/** Immutable status of every integration; each change returns a new coordinator. */
public final class IntegrationCoordinator {
    private final Map<IntegrationId, IntegrationStatusView> statuses;

    private IntegrationCoordinator(Map<IntegrationId, IntegrationStatusView> statuses) {
        // The wrapped map is always a fresh one built by create or with, so no other reference to
        // it is kept.
        this.statuses = Collections.unmodifiableMap(statuses);
    }

    /** ABSENT when the mod is not installed, DISABLED when the config switches it off, else READY. */
    public static IntegrationCoordinator create(IntegrationConfigSnapshot config, Predicate<String> installed) {
        Map<IntegrationId, IntegrationStatusView> statuses = new EnumMap<>(IntegrationId.class);
        for (IntegrationId id : IntegrationId.values()) {
            // Installation is checked before config: a missing mod is ABSENT even if its switch is
            // false; for example, an unloaded statusworks gives "statusworks is not installed".
            statuses.put(id, !installed.test(id.getModId())
                    ? new IntegrationStatusView(IntegrationState.ABSENT, id.getModId() + " is not installed")
                    : !config.isEnabled(id)
                    ? new IntegrationStatusView(IntegrationState.DISABLED, "Disabled by configuration")
                    : new IntegrationStatusView(IntegrationState.READY, "Ready"));
        }
        return new IntegrationCoordinator(statuses);
    }

    public IntegrationStatusView getStatus(IntegrationId id) {
        // Never null for a declared id: create fills every key, and with only replaces entries.
        return statuses.get(id);
    }

    public IntegrationCoordinator withActive(IntegrationId id, String detail) {
        return with(id, IntegrationState.ACTIVE, detail);
    }

    public IntegrationCoordinator withDisabledDetail(IntegrationId id, String detail) {
        return with(id, IntegrationState.DISABLED, detail);
    }

    public IntegrationCoordinator withUnsupported(IntegrationId id, String detail) {
        return with(id, IntegrationState.UNSUPPORTED, detail);
    }

    public IntegrationCoordinator withFailure(IntegrationId id, String detail) {
        return with(id, IntegrationState.FAILED, detail);
    }

    /** Keeps the state and replaces only the detail. */
    public IntegrationCoordinator withDetail(IntegrationId id, String detail) {
        // Reads the current state first, so this call can never move an integration to a different
        // state.
        return with(id, getStatus(id).getState(), detail);
    }

    private IntegrationCoordinator with(IntegrationId id, IntegrationState state, String detail) {
        // Copying keeps this instance's map unchanged, at the cost of one small EnumMap copy per
        // change.
        Map<IntegrationId, IntegrationStatusView> statuses = new EnumMap<>(this.statuses);
        statuses.put(id, new IntegrationStatusView(state, detail));
        return new IntegrationCoordinator(statuses);
    }
}
