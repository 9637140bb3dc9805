// Stand-in for Forge's FakePlayer: a server player that no one controls.
package net.minecraftforge.common.util;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.WorldServer;

public class FakePlayer extends EntityPlayerMP {
    /**
     * Forge's FakePlayer takes a GameProfile, not an id and a name.
     */
    public FakePlayer(WorldServer world, UUID id, String name) {
        super(world, id, name);
    }
}
