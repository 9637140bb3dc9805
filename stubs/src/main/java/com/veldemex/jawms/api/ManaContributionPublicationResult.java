// Stand-in for the JAWMS mana API: a publication's status, with the slot's new revision on success.
package com.veldemex.jawms.api;

import java.util.OptionalLong;

public final class ManaContributionPublicationResult {
    private final ManaContributionPublicationStatus status;
    private final long revision;

    ManaContributionPublicationResult(ManaContributionPublicationStatus status, long revision) {
        this.status = status;
        this.revision = revision;
    }

    public ManaContributionPublicationStatus getStatus() { return status; }
    /** Empty unless the publication was recorded. */
    public OptionalLong getRevision() { return revision == 0 ? OptionalLong.empty() : OptionalLong.of(revision); }
}
