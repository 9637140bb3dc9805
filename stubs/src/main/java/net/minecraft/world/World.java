// Stand-in for Minecraft 1.12.2's World: field_72995_K is true on the client (remote) side.
package net.minecraft.world;

import net.minecraft.server.MinecraftServer;

public class World {
    public final boolean field_72995_K;

    public World(boolean remote) {
        this.field_72995_K = remote;
    }

    public MinecraftServer func_73046_m() {
        return null;
    }
}
