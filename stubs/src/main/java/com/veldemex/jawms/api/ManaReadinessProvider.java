// Stand-in for the JAWMS mana API: a readiness source's handle for publishing into each player's
// profile. A revision must be the slot's last receipt (0 before the initial publication).
package com.veldemex.jawms.api;

import static com.veldemex.jawms.api.ManaContributionPublicationStatus.*;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;

public final class ManaReadinessProvider {
    final ManaState state;
    final ResourceLocation id;
    final ManaFirstAcceptanceVerifier verifier;

    ManaReadinessProvider(ManaState state, ResourceLocation id, ManaFirstAcceptanceVerifier verifier) {
        this.state = state;
        this.id = id;
        this.verifier = verifier;
    }

    /** Empty when the player has no profile. */
    public Optional<ManaProfileGeneration> getGeneration(EntityPlayer player) {
        ManaState.Profile profile = state.profile(player);
        return profile == null ? Optional.empty() : Optional.of(profile.generation);
    }

    public ManaContributionPublicationResult completeInitial(EntityPlayer player, ManaProfileGeneration generation,
                                                             ManaContribution contribution) {
        return publish(player, generation, 0, Objects.requireNonNull(contribution), INITIAL_RECORDED);
    }

    public ManaContributionPublicationResult suspend(EntityPlayer player, ManaProfileGeneration generation,
                                                     long revision) {
        return publish(player, generation, revision, null, SUSPENDED);
    }

    /** Once accepted, an update applies at once. */
    public ManaContributionPublicationResult update(EntityPlayer player, ManaProfileGeneration generation,
                                                    long revision, ManaContribution contribution) {
        return publish(player, generation, revision, Objects.requireNonNull(contribution), UPDATE_RECORDED);
    }

    private ManaContributionPublicationResult publish(EntityPlayer player, ManaProfileGeneration generation,
            long revision, ManaContribution contribution, ManaContributionPublicationStatus success) {
        ManaState.Profile profile = state.profile(player);
        ManaState.Slot slot = profile == null ? null : profile.slot(id);
        ManaContributionPublicationStatus status = profile == null ? INAPPLICABLE : profile.verifying ? BUSY
                : generation != profile.generation ? STALE_GENERATION
                : success == SUSPENDED && slot.applied != null ? ALREADY_ACCEPTED
                : revision != slot.revision || success != INITIAL_RECORDED && revision == 0 ? STALE_GENERATION
                : success;
        if (status == success) {
            slot.revision = ++state.revisions;
            slot.candidate = contribution;
            if (contribution != null && (slot.applied != null || verifier == null)) slot.applied = contribution;
        }
        return new ManaContributionPublicationResult(status, status == success ? slot.revision : 0);
    }
}
