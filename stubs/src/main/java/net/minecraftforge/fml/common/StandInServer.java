// Stand-in for the game's server start, and the example: loads the five stand-in mods and the mod
// classes named in the arguments, starts the server, logs a player in, runs each line of standard
// input as a console command, then logs the player out and stops the server.
package net.minecraftforge.fml.common;

import com.veldemex.jafs.Jafs;
import com.veldemex.jass.Jass;
import com.veldemex.jawms.Jawms;
import com.veldemex.setworks.Setworks;
import com.veldemex.statusworks.Statusworks;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.relauncher.Side;

public final class StandInServer {
    private StandInServer() {}

    public static void main(String[] args) throws Exception {
        List<Class<?>> mods = new ArrayList<>(Arrays.asList(
                Jawms.class, Jafs.class, Jass.class, Setworks.class, Statusworks.class));
        for (String name : args) mods.add(Class.forName(name));
        Loader loader = Loader.load(Side.SERVER, new File("run/config"), mods.toArray(new Class<?>[0]));
        MinecraftServer server = loader.startServer();
        EntityPlayerMP player = server.func_184103_al().login("Player");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (!line.trim().isEmpty()) server.func_71187_D().func_71556_a(server, line);
            server.tick();
        }
        server.func_184103_al().logout(player);
        loader.stopServer();
    }
}
