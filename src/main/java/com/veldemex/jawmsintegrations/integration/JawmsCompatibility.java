/*
 * Finds out which JAWMS is installed and provides the version check the bootstraps apply. detect
 * reads the mod version from the loader's indexed mod list and the API version by reflection,
 * leaving either null when it cannot be read. meetsMinimum compares a version string with a
 * minimum using Forge's artifact-version ordering.
 */
package com.veldemex.jawmsintegrations.integration;

import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.ModContainer;
import net.minecraftforge.fml.common.versioning.DefaultArtifactVersion;

/** The installed JAWMS's versions, and the version comparison that the bootstraps gate on. */
public final class JawmsCompatibility {
    /**
     * Accepts strings such as "1.3.0" or "1.2-beta"; rejects "1" (no dot) and "v1.3" (leading
     * letter).
     */
    private static final String VERSION = "[0-9]+\\.[0-9]+(?:\\.[0-9]+)*(?:[-+].+)?";

    private JawmsCompatibility() {}

    /** Reads the mod version from the mod list and the API version from the runtime ManaApi class. */
    public static Status detect() {
        ModContainer jawms = Loader.instance().getIndexedModList().get("jawms");
        Object api;
        try {
            // A missing class or field, or a linkage failure, leaves api null instead of aborting
            // detection.
            api = Class.forName("com.veldemex.jawms.api.ManaApi", false,
                    JawmsCompatibility.class.getClassLoader()).getField("API_VERSION").get(null);
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            api = null;
        }
        // A field value that is not a String is treated as unknown, just like a missing one.
        return new Status(jawms == null ? null : jawms.getVersion(), api instanceof String ? (String) api : null);
    }

    /** False for a null or malformed version: dotted numbers with an optional -/+ suffix. */
    public static boolean meetsMinimum(String version, String minimum) {
        // For example, "1.3.0" against a minimum of "1.4" compares lower and gives false. A null
        // version, or one such as "unknown" that fails the pattern, also gives false. The minimum
        // itself is never checked against the pattern.
        return version != null && version.matches(VERSION)
                && new DefaultArtifactVersion(version).compareTo(new DefaultArtifactVersion(minimum)) >= 0;
    }

    /** Either version is null where it is unknown. */
    public static final class Status {
        private final String modVersion;
        private final String apiVersion;

        public Status(String modVersion, String apiVersion) {
            this.modVersion = modVersion;
            this.apiVersion = apiVersion;
        }

        public String getModVersion() {
            return modVersion;
        }

        public String getApiVersion() {
            return apiVersion;
        }
    }
}
