package com.veldemex.jawmsintegrations.integration.jafs;

import com.veldemex.jawmsintegrations.integration.stat.ManaStatProjection;

import net.minecraft.entity.player.EntityPlayer;

/** Observation and warning cleanup for the JAFS food source. */
public interface FoodSourceAccess {
    /**
     * Reads a complete normalized JAFS projection snapshot.
     *
     * @throws IllegalStateException when active JAFS cannot be observed safely.
     */
    ManaStatProjection.Result inspect(EntityPlayer player);

    /** Clears all one-shot warning state. */
    void clearWarnings();
}
