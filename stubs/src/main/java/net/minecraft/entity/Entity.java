// Stand-in for Minecraft 1.12.2's Entity: the members the mod calls, under their SRG names.
package net.minecraft.entity;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;

public class Entity {
    public World field_70170_p;
    private final UUID id;
    private final String name;

    public Entity(World world, UUID id, String name) {
        this.field_70170_p = world;
        this.id = id;
        this.name = name;
    }

    public UUID func_110124_au() {
        return id;
    }

    public MinecraftServer func_184102_h() {
        return field_70170_p == null ? null : field_70170_p.func_73046_m();
    }

    public String func_70005_c_() {
        return name;
    }
}
