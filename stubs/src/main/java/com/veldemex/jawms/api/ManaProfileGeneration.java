// Stand-in for the JAWMS mana API: identity token of one player profile; every new player object
// (login, respawn) gets a new one.
package com.veldemex.jawms.api;

public final class ManaProfileGeneration {
    ManaProfileGeneration() {}
}
