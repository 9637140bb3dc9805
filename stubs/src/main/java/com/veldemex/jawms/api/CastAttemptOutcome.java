// Stand-in for the JAWMS mana API: a resolved cast attempt, with one receipt per registered
// participant; the stand-in's effect always succeeds once invoked and never charges hunger.
package com.veldemex.jawms.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;

public final class CastAttemptOutcome {
    /** Mild to severe; when several apply, the most severe is reported. */
    public enum Status {
        SUCCESS, REFUSED, INSUFFICIENT_MANA, INVALID_AFTER_EFFECT, PREPARATION_FAULT, SETTLEMENT_FAULT, CLEANUP_FAULT;

        Status worst(Status other) { return compareTo(other) >= 0 ? this : other; }
    }

    private final CastAttemptContext context;
    private final Status status;
    private final List<CastParticipantOutcome> participants;
    private final boolean invoked;
    private final boolean known;
    private final int paidMana;

    CastAttemptOutcome(CastAttemptContext context, Status status, List<CastParticipantOutcome> participants,
                       boolean invoked, boolean known, int paidMana) {
        this.context = context;
        this.status = status;
        this.participants = Collections.unmodifiableList(participants);
        this.invoked = invoked;
        this.known = known;
        this.paidMana = paidMana;
    }

    public UUID getPlayerId() { return context.getPlayer().func_110124_au(); }
    public String getUseId() { return context.getUseId(); }
    public String getAttemptId() { return context.getAttemptId(); }
    public ResourceLocation getSpellId() { return context.getSpellId(); }
    public EnumHand getHand() { return context.getHand(); }
    public Status getStatus() { return status; }
    public List<CastParticipantOutcome> getParticipants() { return participants; }
    public boolean isAccepted() { return status == Status.SUCCESS; }
    public boolean wasEffectInvoked() { return invoked; }
    public boolean wasEffectSuccessful() { return invoked; }
    /** False for a player without a mana profile, whose mana is not tracked. */
    public boolean isLocalAmountKnown() { return known; }
    public int getPaidMana() { return paidMana; }
    public int getPaidHunger() { return 0; }
}
