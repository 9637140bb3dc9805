// Stand-in for the JAWMS mana API: a source asked for a player's contribution whenever that player's
// modifier cache is rebuilt.
package com.veldemex.jawms.api;

import net.minecraft.entity.player.EntityPlayer;

public interface IContextualManaModifierProvider {
    ManaContribution getContribution(EntityPlayer player);
}
