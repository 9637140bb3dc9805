// Stand-in for the JAWMS mana API: a participant's held cost for one attempt; after the effect it is
// checked and settled, otherwise released.
package com.veldemex.jawms.api;

public interface ICastCostReservation {
    boolean isValid();
    CastCostSettlement settle();
    void release(CastCostReleaseReason reason);
}
