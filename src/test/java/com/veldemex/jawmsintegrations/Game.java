/*
 * Test harness that starts the loader with chosen mods plus JawmsIntegrationsMod, writes a
 * temporary config file, and captures every log message in LOG. Each start clears LOG and returns
 * a Game holding the loader, the mod instance and the started server. status reads the mod's live
 * coordinator, and command runs a console command and returns the log lines it produced.
 */
package com.veldemex.jawmsintegrations;

import com.veldemex.jafs.Jafs;
import com.veldemex.jass.Jass;
import com.veldemex.jawms.Jawms;
import com.veldemex.jawmsintegrations.integration.IntegrationId;
import com.veldemex.jawmsintegrations.integration.IntegrationStatusView;
import com.veldemex.setworks.Setworks;
import com.veldemex.statusworks.Statusworks;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.relauncher.Side;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/** Does the host's part in tests: launches the stand-in game with the mod as StandInServer does. */
public final class Game {
    /**
     * Order matters to callers: index 0 is JAWMS, which one test replaces with an older version,
     * and copying only four entries drops Statusworks.
     */
    public static final Class<?>[] ALL_MODS = {Jawms.class, Jafs.class, Jass.class, Setworks.class, Statusworks.class};
    /** Every message the mod and the host logged since the last start. */
    public static final List<String> LOG = new CopyOnWriteArrayList<>();

    static {
        // Attached once to the root logger for the whole test run. Only the formatted message is
        // stored, without level or logger name, so tests match exact text.
        AbstractAppender appender = new AbstractAppender("test", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                LOG.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        ((Logger) LogManager.getRootLogger()).addAppender(appender);
    }

    public final Loader loader;
    public final JawmsIntegrationsMod mod;
    public final MinecraftServer server;

    private Game(Loader loader, MinecraftServer server) {
        this.loader = loader;
        // Takes the mod instance the loader created, so tests read the same coordinator the status
        // command uses.
        this.mod = (JawmsIntegrationsMod) loader.getIndexedModList().get(Tags.MOD_ID).getMod();
        this.server = server;
    }

    /** All five stand-in mods, the default config. */
    public static Game start() throws Exception {
        return start(Side.SERVER, "", ALL_MODS);
    }

    /** config: lines of the config file's categories, e.g. "integrations { B:setworks=false }". */
    public static Game start(Side side, String config, Class<?>... mods) throws Exception {
        // Cleared first, so assertions on LOG see only messages from this start.
        LOG.clear();
        File dir = Files.createTempDirectory("jawmsintegrations").toFile();
        // Expands the one-line form into the file's layout: "integrations { B:jafs=false }"
        // becomes "integrations {", "B:jafs=false" and "}" on separate lines. Several entries
        // inside one category still need an explicit newline between them.
        Files.write(new File(dir, Tags.MOD_ID + ".cfg").toPath(),
                config.replace("{ ", "{\n").replace(" }", "\n}\n").getBytes(StandardCharsets.UTF_8));
        List<Class<?>> all = new ArrayList<>(Arrays.asList(mods));
        // The mod is always appended after the requested mods.
        all.add(JawmsIntegrationsMod.class);
        Loader loader = Loader.load(side, dir, all.toArray(new Class<?>[0]));
        return new Game(loader, loader.startServer());
    }

    public IntegrationStatusView status(IntegrationId id) {
        return mod.coordinator.getStatus(id);
    }

    /** Runs a console command and returns what the server logged meanwhile (the command's lines among it). */
    public List<String> command(String line) {
        // Everything logged between this index and the command's return is returned, including any
        // unrelated message logged in the meantime.
        int from = LOG.size();
        server.func_71187_D().func_71556_a(server, line);
        return new ArrayList<>(LOG.subList(from, LOG.size()));
    }
}
