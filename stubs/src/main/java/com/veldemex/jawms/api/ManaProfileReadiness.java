// Stand-in for the JAWMS mana API: LEGACY without readiness providers, UNAVAILABLE without a profile,
// PENDING until every provider's candidate is accepted, then READY.
package com.veldemex.jawms.api;

public enum ManaProfileReadiness { LEGACY, UNAVAILABLE, PENDING, READY }
