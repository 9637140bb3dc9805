// Stand-in for the JAWMS mana API: a participant's answer to prepare: not applicable, refused (the
// stand-in keeps no reason), or accepted with a reservation that ends settled or released.
package com.veldemex.jawms.api;

import java.util.Objects;

public final class CastCostPreparation {
    final CastParticipantOutcome.Status status;
    final ICastCostReservation reservation;

    private CastCostPreparation(CastParticipantOutcome.Status status, ICastCostReservation reservation) {
        this.status = status;
        this.reservation = reservation;
    }

    public static CastCostPreparation notApplicable() {
        return new CastCostPreparation(CastParticipantOutcome.Status.NOT_APPLICABLE, null);
    }
    public static CastCostPreparation refused(String reason) {
        Objects.requireNonNull(reason, "reason");
        return new CastCostPreparation(CastParticipantOutcome.Status.REFUSED, null);
    }
    public static CastCostPreparation accepted(ICastCostReservation reservation) {
        return new CastCostPreparation(CastParticipantOutcome.Status.RELEASED, Objects.requireNonNull(reservation));
    }
}
