// Stand-in for the JAWMS mana API: why a reservation is released instead of settled.
package com.veldemex.jawms.api;

public enum CastCostReleaseReason {
    REFUSED, PREPARATION_FAULT, INSUFFICIENT_MANA, INVALID_AFTER_EFFECT, SETTLEMENT_FAULT
}
