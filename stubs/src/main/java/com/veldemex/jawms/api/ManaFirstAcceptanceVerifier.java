// Stand-in for the JAWMS mana API: confirms a readiness provider's recorded candidate before it is
// first accepted; asked outside the provider's own publication calls.
package com.veldemex.jawms.api;

import net.minecraft.entity.player.EntityPlayer;

@FunctionalInterface
public interface ManaFirstAcceptanceVerifier {
    boolean verify(EntityPlayer player, ManaProfileGeneration generation, long revision, ManaContribution candidate);
}
