// Stand-in for the JAWMS mana API: the answer to a readiness provider's completeInitial, suspend or update.
package com.veldemex.jawms.api;

public enum ManaContributionPublicationStatus {
    INITIAL_RECORDED, SUSPENDED, UPDATE_RECORDED, ALREADY_ACCEPTED, BUSY, STALE_GENERATION, INAPPLICABLE
}
