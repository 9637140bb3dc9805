// Stand-in for the JAFS food properties API: told a property's new totals on a player who ate.
package com.veldemex.jafs.api;

import net.minecraft.entity.player.EntityPlayerMP;

@FunctionalInterface
public interface IPropertyApplier {
    void apply(EntityPlayerMP player, double flat, double percent);
}
