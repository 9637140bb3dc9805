// Stand-in for Minecraft 1.12.2's server: its thread, tick counter, player list, worlds and console;
// tick() posts the tick events that the real server loop posts.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.command.ICommandSender;
import net.minecraft.command.ServerCommandManager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.management.PlayerList;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinecraftServer implements ICommandSender {
    private static final Logger LOGGER = LogManager.getLogger("Server");
    private final Thread thread = Thread.currentThread();
    private final PlayerList players = new PlayerList(this);
    private final ServerCommandManager commands = new ServerCommandManager(this);
    private final Map<Integer, WorldServer> worlds = new HashMap<>();
    private int tickCounter;

    /** True only on the thread that created the server, which runs its ticks. */
    public boolean func_152345_ab() {
        return Thread.currentThread() == thread;
    }

    public int func_71259_af() {
        return tickCounter;
    }

    public PlayerList func_184103_al() {
        return players;
    }

    public WorldServer func_71218_a(int dimension) {
        return worlds.computeIfAbsent(dimension, ignored -> new WorldServer(this));
    }

    public ServerCommandManager func_71187_D() {
        return commands;
    }

    /** Stand-in entry: one server tick. */
    public void tick() {
        // Only counts the tick and posts events. No world or entity is updated, and each player's
        // START and END tick events come back to back, where Minecraft posts them around that
        // player's own update inside the world tick.
        tickCounter++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        for (EntityPlayerMP player : players.func_181057_v()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    @Override
    public String func_70005_c_() {
        return "Server";
    }

    @Override
    public void func_145747_a(ITextComponent message) {
        LOGGER.info(message.func_150260_c());
    }

    @Override
    public boolean func_70003_b(int permissionLevel, String command) {
        return true;
    }
}
