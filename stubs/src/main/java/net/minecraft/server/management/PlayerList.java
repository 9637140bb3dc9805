// Stand-in for Minecraft 1.12.2's PlayerList: the online players; login, logout, respawn and
// dimension change are stand-in entries that do the host's part and post FML's player events.
package net.minecraft.server.management;

import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.NetworkManager;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<EntityPlayerMP> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public EntityPlayerMP func_177451_a(UUID id) {
        for (EntityPlayerMP player : players) {
            if (player.func_110124_au().equals(id)) return player;
        }
        return null;
    }

    public EntityPlayerMP func_152612_a(String name) {
        for (EntityPlayerMP player : players) {
            if (player.func_70005_c_().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public List<EntityPlayerMP> func_181057_v() {
        // Returns a copy, so adding or removing players does not change a list already handed out;
        // Minecraft returns its live list.
        return new ArrayList<>(players);
    }

    /**
     * Connects an offline-mode player: a server and a client end over live channels, the client
     * end becoming the client's current connection.
     */
    public EntityPlayerMP login(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        EntityPlayerMP player = new EntityPlayerMP(server.func_71218_a(0), id, name);
        NetworkManager serverSide = new NetworkManager(new EmbeddedChannel());
        NetworkManager clientSide = new NetworkManager(new EmbeddedChannel());
        serverSide.peer = clientSide;
        clientSide.peer = serverSide;
        NetHandlerPlayClient client = new NetHandlerPlayClient(clientSide);
        clientSide.handler = client;
        // All logins share the one client, so the client's connection is always the most recently
        // logged-in player's; in Minecraft each client has its own.
        Minecraft.func_71410_x().setConnection(client);
        player.field_71135_a = new NetHandlerPlayServer(serverSide, player);
        players.add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void logout(EntityPlayerMP player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
        NetworkManager connection = player.field_71135_a.func_147362_b();
        connection.channel().close();
        connection.peer.channel().close();
    }

    /** Replaces the player with a new object under the same UUID and connection. */
    public EntityPlayerMP respawn(EntityPlayerMP old) {
        EntityPlayerMP player = new EntityPlayerMP(server.func_71218_a(0), old.func_110124_au(),
                old.func_70005_c_());
        player.field_71135_a = old.field_71135_a;
        player.field_71135_a.field_147369_b = player;
        players.set(players.indexOf(old), player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        return player;
    }

    public void changeDimension(EntityPlayerMP player, int dimension) {
        // Only swaps the world field before posting the event. Minecraft also moves the entity
        // between worlds and updates the client.
        player.field_70170_p = server.func_71218_a(dimension);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player));
    }
}
