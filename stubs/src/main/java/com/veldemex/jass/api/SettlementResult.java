// Stand-in for the JASS stamina API: the receipt of a settled claim.
package com.veldemex.jass.api;

public final class SettlementResult {
    private final SettlementOutcome outcome;
    private final double amountPaid;
    private final StaminaPublicState newState;

    public SettlementResult(SettlementOutcome outcome, double amountPaid, StaminaPublicState newState) {
        this.outcome = outcome;
        this.amountPaid = amountPaid;
        this.newState = newState;
    }

    public SettlementOutcome getOutcome() { return outcome; }
    public double getAmountPaid() { return amountPaid; }
    /** The pool after settlement, or null when JASS has no session for the player. */
    public StaminaPublicState getNewState() { return newState; }
    public boolean mustStop() { return outcome == SettlementOutcome.PAID_STOP; }
}
