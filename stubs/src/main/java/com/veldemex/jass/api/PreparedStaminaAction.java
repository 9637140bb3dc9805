// Stand-in for the JASS stamina API: a claim on a pool; settle() pays it, release() drops it, then it is invalid.
package com.veldemex.jass.api;

public interface PreparedStaminaAction {
    PreparationResult getResult();
    double getPayableAmount();
    boolean isValid();
    SettlementResult settle();
    void release();
}
