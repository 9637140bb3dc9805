// Stand-in for the JASS stamina API: how a claim settled (PAID_STOP: the pool ran out; INVALIDATED: claim gone).
package com.veldemex.jass.api;

public enum SettlementOutcome { PAID, PAID_STOP, FREE, INVALIDATED }
