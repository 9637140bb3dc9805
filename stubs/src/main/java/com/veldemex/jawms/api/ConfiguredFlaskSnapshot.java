// Stand-in for the JAWMS mana API: the configured mana flask rules; the stand-in's configuration never
// changes, so its revision stays the same for a launch.
package com.veldemex.jawms.api;

public final class ConfiguredFlaskSnapshot {
    private final long revision;

    ConfiguredFlaskSnapshot(long revision) { this.revision = revision; }

    public long getRevision() { return revision; }
}
