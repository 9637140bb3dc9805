// Stand-in for the JAFS food properties API: reads the totals of the food properties active on a player.
package com.veldemex.jafs.api;

import net.minecraft.entity.player.EntityPlayerMP;

public interface IFoodService {
    /** The flat and percent totals of property id on the player; null for an unregistered property. */
    PropertyValue getPropertyValue(EntityPlayerMP player, String id);
}
