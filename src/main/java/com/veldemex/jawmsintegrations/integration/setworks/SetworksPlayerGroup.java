/*
 * Keeps one player's effect instances, keyed by instance id, and turns them into a verified mana
 * contribution that is published into a generation-scoped slot. apply and withdraw mark the group
 * dirty and may ask the slot to suspend a revision it already recorded. finish then re-verifies by
 * summing each instance's parsed parameters and projecting the sums. publish sends the result as
 * an initial completion or a revisioned update, but only after bind has set the same generation
 * and finish has left a clean, verified group. inspect turns this state into status text, and each
 * distinct warning is reported once.
 */
package com.veldemex.jawmsintegrations.integration.setworks;

import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.api.ManaContributionPublicationResult;
import com.veldemex.jawms.api.ManaContributionPublicationStatus;
import com.veldemex.jawms.api.ManaProfileGeneration;
import com.veldemex.jawms.api.ManaProfileReadiness;
import com.veldemex.jawmsintegrations.integration.stat.ManaStatProjection;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;

/** Tracks and publishes one player's Setworks effect group. */
final class SetworksPlayerGroup {
    /**
     * The publication target. suspend, complete and update each return a status and, on success,
     * the new revision this group stores and passes back on its next call.
     */
    interface Slot {
        ManaProfileReadiness readiness();

        ManaContributionPublicationResult suspend(ManaProfileGeneration generation, long revision);

        ManaContributionPublicationResult complete(
                ManaProfileGeneration generation, ManaContribution contribution);

        ManaContributionPublicationResult update(
                ManaProfileGeneration generation, long revision, ManaContribution contribution);
    }

    private final Slot slot;
    private final Consumer<String> warning;
    /**
     * Keys of warnings already reported, so repeated failures of the same kind reach the warning
     * consumer once per group.
     */
    private final Set<String> warned = new HashSet<String>();
    /**
     * Values are private copies of the caller's parameters. A null parameter map is stored as an
     * empty map.
     */
    private final Map<String, Map<String, String>> instances =
            new LinkedHashMap<String, Map<String, String>>();
    /**
     * Set by invalidate. finish clears it unless a lifecycle finish arrives while changes are
     * still pending.
     */
    private boolean dirty;
    /**
     * Contribution and omission text from the last successful verify. Null while dirty or after
     * verification threw.
     */
    private ManaContribution verified;
    private String verifiedOmissions = "";
    private String verificationFailure;
    private ManaProfileGeneration generation;
    /**
     * Zero means nothing is recorded in the current generation yet, so publish uses complete
     * instead of update.
     */
    private long revision;
    /**
     * Contribution the slot last confirmed, together with its omission text. publish compares
     * these against the verified pair to skip republishing identical data.
     */
    private ManaContribution recorded;
    private String recordedOmissions = "";
    private boolean suspended;
    private boolean accepted;
    private boolean publishing;
    /**
     * Once set, publish and suspend stop until bind switches to a new generation.
     */
    private boolean receiptUncertain;
    private String publicationFailure;

    SetworksPlayerGroup(Slot slot, Consumer<String> warning) {
        this.slot = slot;
        this.warning = warning;
    }

    /**
     * Generations are compared by identity. Rebinding the same object keeps all state. A new one
     * resets publication state, but the instances and the verification result are kept.
     */
    void bind(ManaProfileGeneration current) {
        if (current == null || current == generation) {
            return;
        }
        generation = current;
        revision = 0L;
        recorded = null;
        recordedOmissions = "";
        suspended = false;
        accepted = false;
        receiptUncertain = false;
        publicationFailure = null;
    }

    void apply(String instanceId, Map<String, String> params) {
        Map<String, String> previous = instances.get(instanceId);
        // A null map counts as empty. For example, apply("a", null) after apply("a", emptyMap)
        // changes nothing. A new id is always stored.
        if (previous != null && (params == null ? previous.isEmpty() : previous.equals(params))) {
            return;
        }
        instances.put(instanceId, params == null ? new HashMap<String, String>() : new HashMap<String, String>(params));
        invalidate();
    }

    void withdraw(String instanceId) {
        // Unknown ids are ignored and do not invalidate the group.
        if (instances.remove(instanceId) != null) {
            invalidate();
        }
    }

    /**
     * Only a group with a recorded revision that is not already suspended, accepted or uncertain
     * contacts the slot. Other groups just become dirty.
     */
    private void invalidate() {
        dirty = true;
        verified = null;
        if (revision == 0L || suspended || accepted || receiptUncertain) {
            return;
        }
        try {
            // When the slot reports READY, the recorded contribution is treated as accepted and no
            // suspension is requested. Later changes in this generation then only mark the group
            // dirty.
            if (slot.readiness() == ManaProfileReadiness.READY) {
                accepted = true;
                return;
            }
            ManaContributionPublicationResult result = slot.suspend(generation, revision);
            if (result.getStatus() == ManaContributionPublicationStatus.ALREADY_ACCEPTED) {
                accepted = true;
            } else if (result.getStatus() == ManaContributionPublicationStatus.SUSPENDED
                    && result.getRevision().isPresent()) {
                // Adopting the returned revision keeps the next update in sequence. Clearing
                // recorded makes publish send the next verified contribution even if it equals the
                // old one.
                revision = result.getRevision().getAsLong();
                suspended = true;
                recorded = null;
                publicationFailure = null;
            } else {
                reject("suspend", result.getStatus());
            }
        } catch (RuntimeException failure) {
            unknownReceipt("suspend", failure);
        }
    }

    void finish(boolean lifecycle) {
        // A lifecycle boundary with changes still pending records a verification failure and
        // leaves dirty set, so publish stays blocked.
        if (lifecycle && dirty) {
            verificationFailure = "effect changes did not reach the native group boundary";
            warnOnce("incomplete callback group", verificationFailure);
            return;
        }
        // A clean group is re-verified only on a lifecycle finish that has neither a result nor a
        // failure yet. A fresh group finished this way verifies an empty instance map.
        if (!dirty && (!lifecycle || verified != null || verificationFailure != null)) {
            return;
        }
        dirty = false;
        try {
            ManaStatProjection.Result projection = verify();
            verified = projection.getContribution();
            verificationFailure = null;
            // Builds text such as "<stat id> flat FRACTIONAL_MAXIMUM, <stat id> percent
            // BELOW_MINIMUM". Each field and reason pair is warned once.
            StringJoiner omitted = new StringJoiner(", ");
            for (ManaStatProjection.Problem problem : projection.getProblems()) {
                String field = problem.getStat().getId()
                        + (problem.isPercent() ? " percent" : " flat");
                omitted.add(field + " " + problem.getReason());
                warnOnce(field + " " + problem.getReason(), "Ignored invalid aggregate " + problem);
            }
            verifiedOmissions = omitted.toString();
        } catch (RuntimeException failure) {
            verified = null;
            verificationFailure = "could not verify the complete effect group ("
                    + failure.getClass().getSimpleName() + ")";
            warnOnce("verification", verificationFailure);
        }
    }

    /**
     * Slot 0 of each array sums flat amounts and slot 1 sums percents. For example, flat max mana
     * of 10 and 5 plus a 20 percent instance give {15, 20}. Stats with no instances read as ZERO.
     */
    private ManaStatProjection.Result verify() {
        Map<ManaStatProjection.Stat, double[]> sums =
                new EnumMap<ManaStatProjection.Stat, double[]>(ManaStatProjection.Stat.class);
        for (Map<String, String> params : instances.values()) {
            SetworksManaEffect.Parameters value = SetworksManaEffect.parse(params);
            sums.computeIfAbsent(value.stat, ignored -> new double[2])[value.percent ? 1 : 0] += value.amount;
        }
        return ManaStatProjection.project(stat -> {
            double[] values = sums.get(stat);
            return values == null ? ManaStatProjection.Totals.ZERO
                    : new ManaStatProjection.Totals(values[0], values[1]);
        });
    }

    /**
     * Skips when the generation differs, a call is in flight, verification is missing or stale,
     * the receipt is uncertain, or the unsuspended recorded pair already matches.
     */
    void publish(ManaProfileGeneration current) {
        if (current == null || current != generation || publishing
                || dirty || verified == null || receiptUncertain
                || (!suspended && Objects.equals(recorded, verified)
                && recordedOmissions.equals(verifiedOmissions))) {
            return;
        }
        // Snapshots the inputs, because the slot call may re-enter this group and replace
        // verified.
        ManaContribution candidate = verified;
        String omissions = verifiedOmissions;
        boolean initial = revision == 0L;
        publishing = true;
        try {
            ManaContributionPublicationResult result = initial
                    ? slot.complete(current, candidate)
                    : slot.update(current, revision, candidate);
            // A bind during the slot call makes this result belong to an old generation, so it is
            // dropped.
            if (current != generation) {
                return;
            }
            ManaContributionPublicationStatus success = initial
                    ? ManaContributionPublicationStatus.INITIAL_RECORDED
                    : ManaContributionPublicationStatus.UPDATE_RECORDED;
            // Success needs the status that matches the call kind and a revision. Any other
            // outcome goes to reject.
            if (result.getStatus() == success && result.getRevision().isPresent()) {
                revision = result.getRevision().getAsLong();
                recorded = candidate;
                recordedOmissions = omissions;
                suspended = false;
                publicationFailure = null;
            } else {
                reject(initial ? "initial" : "update", result.getStatus());
            }
        } catch (RuntimeException failure) {
            if (current == generation) {
                unknownReceipt("publication", failure);
            }
        } finally {
            publishing = false;
        }
    }

    private void unknownReceipt(String action, RuntimeException failure) {
        receiptUncertain = true;
        publicationFailure = action + " threw " + failure.getClass().getSimpleName();
        warnOnce(action + " exception", publicationFailure);
    }

    /**
     * BUSY, STALE_GENERATION and INAPPLICABLE keep publication retryable and raise no warning.
     * Every other status blocks publication as an uncertain receipt.
     */
    private void reject(String action, ManaContributionPublicationStatus status) {
        publicationFailure = action + " returned " + status;
        switch (status) {
            case BUSY:
            case STALE_GENERATION:
            case INAPPLICABLE:
                return;
            default:
                receiptUncertain = true;
                warnOnce(publicationFailure, publicationFailure);
        }
    }

    SetworksSourceAccess.PlayerStatus inspect(
            ManaProfileReadiness phase, ManaContribution applied) {
        // Failures take precedence over every other state. The prefix tells whether an older
        // contribution is still applied, the group is suspended, or nothing is applied.
        if (verificationFailure != null || publicationFailure != null) {
            String state = applied != null ? "stale applied contribution"
                    : suspended ? "suspended" : "unresolved";
            String reason = verificationFailure != null
                    ? verificationFailure : publicationFailure;
            return new SetworksSourceAccess.PlayerStatus(state + " (" + phase + "): " + reason, applied);
        }
        if (applied != null) {
            // Identity between verified and recorded holds only until finish produces a new
            // object. Empty results share ManaContribution.EMPTY, so a re-verified empty group
            // still counts as current.
            if (!dirty && verified == recorded
                    && matchesAccepted(recorded, applied)) {
                String state = applied.isEmpty()
                        ? "verified zero contribution" : "applied contribution";
                return new SetworksSourceAccess.PlayerStatus(state
                        + (recordedOmissions.isEmpty() ? "" : "; invalid fields omitted: "
                                + recordedOmissions), applied);
            }
            return new SetworksSourceAccess.PlayerStatus(
                    "stale applied contribution (replacement pending)", applied);
        }
        if (phase == ManaProfileReadiness.LEGACY) {
            return new SetworksSourceAccess.PlayerStatus("no applicable JAWMS readiness slot", null);
        }
        return new SetworksSourceAccess.PlayerStatus("awaiting verified acceptance (" + phase + ")", null);
    }

    /**
     * Doubles are compared with ==, and element efficiencies are compared with equals. A null
     * recorded value matches only a null applied value.
     */
    private static boolean matchesAccepted(
            ManaContribution recorded, ManaContribution applied) {
        if (recorded == applied) {
            return true;
        }
        // Distinct instances are compared field by field.
        return recorded != null
                && recorded.getFlatMaximumMana() == applied.getFlatMaximumMana()
                && recorded.getMaximumManaIncrease() == applied.getMaximumManaIncrease()
                && recorded.getMaximumManaReduction() == applied.getMaximumManaReduction()
                && recorded.getFlatRegeneration() == applied.getFlatRegeneration()
                && recorded.getRegenerationIncrease() == applied.getRegenerationIncrease()
                && recorded.getRegenerationReduction() == applied.getRegenerationReduction()
                && recorded.getFlatLockoutSeconds() == applied.getFlatLockoutSeconds()
                && recorded.getLockoutIncrease() == applied.getLockoutIncrease()
                && recorded.getLockoutReduction() == applied.getLockoutReduction()
                && recorded.getGlobalSpellEfficiency() == applied.getGlobalSpellEfficiency()
                && recorded.getElementSpellEfficiency().equals(applied.getElementSpellEfficiency());
    }

    private void warnOnce(String key, String detail) {
        // Set.add returns false for a key already present, which suppresses the repeat.
        if (warned.add(key)) {
            warning.accept(detail);
        }
    }
}
