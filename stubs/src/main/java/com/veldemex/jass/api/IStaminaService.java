// Stand-in for the JASS stamina API: reads a player's pool and hands out claims on it
// (force accepts a claim even when the pool would refuse the start).
package com.veldemex.jass.api;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;

public interface IStaminaService {
    /** Null when JASS has no session for the player. */
    StaminaPublicState getState(EntityPlayer player);

    boolean checkActionStart(EntityPlayer player, ResourceLocation action, ItemStack stack, EnumHand hand);

    PreparedStaminaAction prepareDiscreteAction(EntityPlayer player, ResourceLocation action, double price,
                                                boolean force, ItemStack stack, EnumHand hand);

    /** One tick of a held action whose price is per second (20 ticks). */
    PreparedStaminaAction prepareContinuousTick(EntityPlayer player, ResourceLocation action, double price,
                                                boolean force, ItemStack stack, EnumHand hand);
}
