/*
 * Tracks, for one profile generation, the last contribution published and whether that receipt can
 * still be relied on. bind resets all state when the generation object changes; acknowledge stores
 * the revision and contribution from an accepted publication result; matches and verifies confirm
 * that a current generation, revision and contribution equal that record, verifies also re-reading
 * native values. Once a receipt is lost the state stays uncertain until bind sees a different
 * generation, and outcome holds the latest status text.
 */
package com.veldemex.jawmsintegrations.integration.statusworks;

import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.api.ManaContributionPublicationResult;
import com.veldemex.jawms.api.ManaContributionPublicationStatus;
import com.veldemex.jawms.api.ManaProfileGeneration;

import java.util.OptionalLong;
import java.util.function.Supplier;

final class StatusworksPublication {
    ManaProfileGeneration generation;
    long revision;
    ManaContribution candidate;
    /**
     * Set only by loseReceipt and cleared only by bind; while true, matches and verifies return
     * false.
     */
    boolean uncertain;
    String outcome = "awaiting generation";

    /**
     * Generations are compared by identity, so binding the same object again keeps the stored
     * revision and candidate.
     */
    void bind(ManaProfileGeneration current) {
        if (generation == current) return;
        generation = current;
        revision = 0;
        candidate = null;
        uncertain = false;
        outcome = current == null ? "no current generation" : "awaiting initial receipt";
    }

    boolean matches(ManaProfileGeneration current, long currentRevision,
            ManaContribution contribution) {
        // candidate stays null until a receipt is acknowledged, so nothing matches before the
        // first accepted publication.
        return !uncertain && generation == current && revision == currentRevision
                && candidate != null && StatusworksProjection.same(candidate, contribution);
    }

    boolean verifies(ManaProfileGeneration current, long currentRevision,
            ManaContribution contribution, Supplier<StatusworksProjection.Read> read) {
        // The read is supplied lazily and runs only once the cheap comparison passes; a failed
        // read counts as not verifying.
        if (!matches(current, currentRevision, contribution)) return false;
        StatusworksProjection.Read nativeResult = read.get();
        return nativeResult.failure == null
                && StatusworksProjection.same(contribution, nativeResult.contribution);
    }

    boolean acknowledge(ManaContributionPublicationResult result,
            ManaContributionPublicationStatus expected, ManaContribution contribution) {
        ManaContributionPublicationStatus status = result.getStatus();
        outcome = status.name();
        if (status == expected) {
            OptionalLong next = result.getRevision();
            // Revisions must strictly increase: with revision 4 stored, an empty revision or 4
            // loses the receipt, while 5 is stored.
            if (!next.isPresent() || next.getAsLong() <= revision) {
                loseReceipt("invalid " + expected + " receipt");
                return false;
            }
            revision = next.getAsLong();
            candidate = contribution;
            return true;
        }

        // BUSY and STALE_GENERATION, and ALREADY_ACCEPTED answering a suspension, leave the
        // receipt intact; any other unexpected status makes it uncertain and overwrites outcome
        // with the reason.
        boolean stableNegative = status == ManaContributionPublicationStatus.BUSY
                || status == ManaContributionPublicationStatus.STALE_GENERATION;
        boolean idempotentSuspension = expected == ManaContributionPublicationStatus.SUSPENDED
                && status == ManaContributionPublicationStatus.ALREADY_ACCEPTED;
        if (!stableNegative && !idempotentSuspension) {
            loseReceipt("unconfirmed " + expected + " receipt: " + status);
        }
        return false;
    }

    void loseReceipt(String reason) {
        uncertain = true;
        outcome = reason;
    }
}
