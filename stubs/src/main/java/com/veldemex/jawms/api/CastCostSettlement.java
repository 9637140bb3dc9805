// Stand-in for the JAWMS mana API: how a reservation settled: paid a finite, non-negative amount,
// free, or invalidated; stop ends a continuous cast after this successful tick.
package com.veldemex.jawms.api;

import com.veldemex.jawms.api.CastParticipantOutcome.Status;

public final class CastCostSettlement {
    final Status kind;
    final double amount;
    final boolean stop;

    private CastCostSettlement(Status kind, double amount, boolean stop) {
        this.kind = kind;
        this.amount = amount;
        this.stop = stop;
    }

    public static CastCostSettlement paid(double amount, boolean stop) {
        if (!(amount >= 0) || Double.isInfinite(amount)) throw new IllegalArgumentException("Paid " + amount);
        return new CastCostSettlement(Status.PAID, amount, stop);
    }
    public static CastCostSettlement free(boolean stop) { return new CastCostSettlement(Status.FREE, 0, stop); }
    public static CastCostSettlement invalidated() { return new CastCostSettlement(Status.INVALIDATED, 0, false); }
}
