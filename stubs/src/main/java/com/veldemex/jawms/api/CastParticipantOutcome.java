// Stand-in for the JAWMS mana API: what became of one participant in a cast attempt; filled in by the
// cast pipeline, read-only once handed out. Failure names the first step at which it threw.
package com.veldemex.jawms.api;

import net.minecraft.util.ResourceLocation;

public final class CastParticipantOutcome {
    /** SKIPPED: not asked, as an earlier participant ended the attempt. */
    public enum Status { NOT_APPLICABLE, SKIPPED, REFUSED, RELEASED, PAID, FREE, INVALIDATED, FAULTED }
    public enum Failure { NONE, PREPARE, VALIDATE, SETTLE, RELEASE }

    private final ResourceLocation participantId;
    final ICastCostParticipant participant;
    ICastCostReservation held;
    Status status = Status.SKIPPED;
    Failure failure = Failure.NONE;
    double amount;
    boolean stop;

    CastParticipantOutcome(ResourceLocation participantId, ICastCostParticipant participant) {
        this.participantId = participantId;
        this.participant = participant;
    }

    void fault(Failure step) {
        status = Status.FAULTED;
        if (failure == Failure.NONE) failure = step;
    }

    public ResourceLocation getParticipantId() { return participantId; }
    public Status getStatus() { return status; }
    public Failure getFailure() { return failure; }
    /** Unknown once the participant threw. */
    public boolean isAmountKnown() { return failure == Failure.NONE; }
    public double getAmount() { return amount; }
    public boolean mustStopAfterSuccess() { return stop; }
}
