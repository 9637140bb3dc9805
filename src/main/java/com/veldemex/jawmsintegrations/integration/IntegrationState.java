/*
 * Six states that the status command and startup log report for each integration.
 */
package com.veldemex.jawmsintegrations.integration;

/** ABSENT, DISABLED and READY are decided at start; a bootstrap turns READY into one of the others. */
public enum IntegrationState {
    ABSENT, DISABLED, READY, ACTIVE, UNSUPPORTED, FAILED
}
