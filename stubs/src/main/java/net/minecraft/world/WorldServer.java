// Stand-in for Minecraft 1.12.2's WorldServer: one dimension of a server.
package net.minecraft.world;

import net.minecraft.server.MinecraftServer;

public class WorldServer extends World {
    private final MinecraftServer server;

    public WorldServer(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    @Override
    public MinecraftServer func_73046_m() {
        return server;
    }

    public boolean func_152345_ab() {
        return server.func_152345_ab();
    }
}
