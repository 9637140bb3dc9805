// Stand-in for Minecraft 1.12.2's EntityPlayer: a player on either side.
package net.minecraft.entity.player;

import java.util.UUID;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.world.World;

public class EntityPlayer extends EntityLivingBase {
    public EntityPlayer(World world, UUID id, String name) {
        super(world, id, name);
    }
}
