// Stand-in for the JAWMS mana API: one source's entry in a profile explanation.
package com.veldemex.jawms.api;

import net.minecraft.util.ResourceLocation;

public final class ManaContributionExplanation {
    private final ResourceLocation sourceId;
    private final ManaContributionDisposition disposition;
    private final ManaContribution accepted;

    ManaContributionExplanation(ResourceLocation sourceId, ManaContribution accepted, boolean suspended) {
        this.sourceId = sourceId;
        this.accepted = accepted;
        disposition = accepted != null ? accepted.isEmpty() ? ManaContributionDisposition.EMPTY
                : ManaContributionDisposition.ACCEPTED
                : suspended ? ManaContributionDisposition.SUSPENDED : ManaContributionDisposition.PENDING;
    }

    public ResourceLocation getSourceId() { return sourceId; }
    public ManaContributionDisposition getDisposition() { return disposition; }
    public boolean hasAcceptedContribution() { return accepted != null; }
    /** Null when nothing is accepted. */
    public ManaContribution getAcceptedContribution() { return accepted; }
}
