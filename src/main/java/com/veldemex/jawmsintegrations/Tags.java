/*
 * Holds the mod's fixed identity strings: its ID, display name and version.
 */
package com.veldemex.jawmsintegrations;

public class Tags {
    public static final String MOD_ID = "jawmsintegrations";
    public static final String MOD_NAME = "JAWMS Integrations";

    public static final String VERSION = "1.5.0";

    private Tags() {}
}
