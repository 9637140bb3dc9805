// Stand-in for Minecraft 1.12.2's EntityLivingBase: a living entity, nothing more.
package net.minecraft.entity;

import java.util.UUID;

import net.minecraft.world.World;

public class EntityLivingBase extends Entity {
    public EntityLivingBase(World world, UUID id, String name) {
        super(world, id, name);
    }
}
