/*
 * Lists the integrations in the fixed order used for config keys, status lines and startup
 * logging. Each id pairs with the loader mod id that is checked for installation.
 */
package com.veldemex.jawmsintegrations.integration;

/** The four integrations, each with the id of the mod it joins to JAWMS. */
public enum IntegrationId {
    JAFS("jafs"),
    SPELL_STAMINA("jass"),
    SETWORKS("setworks"),
    STATUSWORKS("statusworks");

    private final String modId;

    IntegrationId(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }
}
