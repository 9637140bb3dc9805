/*
 * Server-side proxy whose bow-ownership answer is always false; ClientProxy overrides it.
 */
package com.veldemex.jawmsintegrations;

/** Server side: no client connection, so no client bow use is owned. */
public class CommonProxy {
    public boolean isClientBowOwnershipEnabled() {
        return false;
    }
}
