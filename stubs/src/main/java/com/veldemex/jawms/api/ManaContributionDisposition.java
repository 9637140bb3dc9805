// Stand-in for the JAWMS mana API: how a source's contribution stands in a profile. DISABLED is for
// sources turned off by policy, which this stand-in never does.
package com.veldemex.jawms.api;

public enum ManaContributionDisposition { ACCEPTED, EMPTY, PENDING, SUSPENDED, DISABLED }
