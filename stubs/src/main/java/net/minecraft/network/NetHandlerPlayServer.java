// Stand-in for Minecraft 1.12.2's NetHandlerPlayServer: a server player's connection.
package net.minecraft.network;

import net.minecraft.entity.player.EntityPlayerMP;

public class NetHandlerPlayServer implements INetHandler {
    private final NetworkManager manager;
    public EntityPlayerMP field_147369_b;

    public NetHandlerPlayServer(NetworkManager manager, EntityPlayerMP player) {
        this.manager = manager;
        this.field_147369_b = player;
        // Unlike Minecraft's constructor, this does not set the player's field_71135_a; the caller
        // does.
        manager.handler = this;
    }

    public NetworkManager func_147362_b() {
        return manager;
    }
}
