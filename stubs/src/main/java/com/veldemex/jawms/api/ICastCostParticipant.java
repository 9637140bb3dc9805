// Stand-in for the JAWMS mana API: a mod that adds its own cost to cast attempts, asked in
// registration order.
package com.veldemex.jawms.api;

public interface ICastCostParticipant {
    CastCostPreparation prepare(CastAttemptContext context);

    /** Every registered participant hears every attempt's outcome, whether or not it was asked. */
    void onAttemptResolved(CastAttemptOutcome outcome);
}
