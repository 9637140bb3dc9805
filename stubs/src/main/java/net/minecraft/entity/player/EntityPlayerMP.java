// Stand-in for Minecraft 1.12.2's EntityPlayerMP: a server player and its connection (field_71135_a).
package net.minecraft.entity.player;

import java.util.UUID;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.world.WorldServer;

public class EntityPlayerMP extends EntityPlayer {
    public NetHandlerPlayServer field_71135_a;

    public EntityPlayerMP(WorldServer world, UUID id, String name) {
        super(world, id, name);
    }
}
