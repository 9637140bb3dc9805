/*
 * Exercises the outcomes of init end to end: all integrations active and logged, a config-disabled
 * mod and an uninstalled one, a JAWMS too old for Setworks, a JAFS registration clash, and player
 * state dropped on server stop. OldJawms and Squatter are extra mods, loaded in place of or next
 * to the usual ones, that create those conditions.
 */
package com.veldemex.jawmsintegrations;

import static org.junit.Assert.*;

import com.veldemex.jafs.api.JafsApi;
import com.veldemex.jafs.api.PropertyOperation;
import com.veldemex.jafs.api.PropertySpec;
import com.veldemex.jawms.Jawms;
import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawmsintegrations.integration.*;
import com.veldemex.setworks.api.*;

import java.util.*;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.relauncher.Side;
import org.junit.Test;

public class JawmsIntegrationsModTest {
    /**
     * Declares JAWMS 1.3.0; with it, Setworks becomes UNSUPPORTED while spell stamina stays
     * ACTIVE.
     */
    @Mod(modid = "jawms", version = "1.3.0")
    public static final class OldJawms extends Jawms {
    }

    /** Another mod that takes a property id of the mod's before its init. */
    @Mod(modid = "squatter")
    public static final class Squatter {
        @Mod.EventHandler
        public void init(FMLInitializationEvent event) {
            // Registering the same property id first makes the JAFS bootstrap fail, which init
            // records as FAILED.
            JafsApi.registerProperty(PropertySpec.builder("jawmsintegrations:max_mana")
                    .operation(PropertyOperation.FLAT, 0, 1).build(), (player, flat, percent) -> {});
        }
    }

    /**
     * Builds one set effect under the key "set" that adds a flat 2 to the given mana stat. An
     * unknown stat makes Setworks return an error message under that same key.
     */
    static Map<String, Effect> mana(String stat) {
        Map<String, String> params = new HashMap<>();
        params.put("stat", stat);
        params.put("operation", "flat");
        params.put("amount", "2");
        return Collections.singletonMap("set", new Effect("jawmsintegrations:mana", params));
    }

    @Test
    public void allModsActiveAndLogged() throws Exception {
        Game game = Game.start();
        for (IntegrationId id : IntegrationId.values()) {
            assertEquals(IntegrationState.ACTIVE, game.status(id).getState());
            // Startup logging uses the coordinator's detail, so the expected line is rebuilt from
            // the final status.
            assertTrue(Game.LOG.contains("Integration " + id + ": ACTIVE - " + game.status(id).getDetail()));
        }
    }

    @Test
    public void disabledAndAbsent() throws Exception {
        // Copying four mods leaves out Statusworks, so it is ABSENT, while Setworks is DISABLED by
        // config.
        Game game = Game.start(Side.SERVER, "integrations { B:setworks=false\nB:statusworks=false }",
                Arrays.copyOf(Game.ALL_MODS, 4));
        assertTrue(Game.LOG.contains("Integration SETWORKS: DISABLED - "
                + "Disabled by configuration. Native effect definitions still validate."));
        assertTrue(Game.LOG.contains("Integration STATUSWORKS: ABSENT - statusworks is not installed"));
        EntityPlayerMP player = game.server.func_184103_al().login("Player");
        // Even disabled, Setworks still validates effects: a bogus stat returns an error, and a
        // valid one returns an empty error map.
        assertEquals("Unknown mana stat: bogus", SetworksApi.setActiveEffects(player, mana("bogus")).get("set"));
        assertEquals(Collections.emptyMap(), SetworksApi.setActiveEffects(player, mana("mana_regen")));
    }

    @Test
    public void jawmsTooOldForSetworksOnly() throws Exception {
        Class<?>[] mods = Game.ALL_MODS.clone();
        mods[0] = OldJawms.class;
        Game game = Game.start(Side.SERVER, "", mods);
        IntegrationStatusView sets = game.status(IntegrationId.SETWORKS);
        assertEquals(IntegrationState.UNSUPPORTED, sets.getState());
        // The detail names both detected versions; the API version comes from the ManaApi field,
        // not from the mod's declared version.
        assertTrue(sets.getDetail(), sets.getDetail().contains("Detected JAWMS 1.3.0 / API 1.10."));
        assertEquals(IntegrationState.ACTIVE, game.status(IntegrationId.SPELL_STAMINA).getState());
    }

    @Test
    public void failedJafsRegistrationIsRecorded() throws Exception {
        // Copying to length 6 leaves one free slot after the five usual mods, and Squatter fills
        // it.
        Class<?>[] mods = Arrays.copyOf(Game.ALL_MODS, 6);
        mods[5] = Squatter.class;
        Game game = Game.start(Side.SERVER, "", mods);
        assertEquals(IntegrationState.FAILED, game.status(IntegrationId.JAFS).getState());
        assertTrue(game.status(IntegrationId.JAFS).getDetail().startsWith("JAFS initialization failed"));
        // The JAFS failure does not stop the later bootstraps.
        assertEquals(IntegrationState.ACTIVE, game.status(IntegrationId.SETWORKS).getState());
    }

    @Test
    public void serverStopDropsPlayerState() throws Exception {
        Game game = Game.start();
        EntityPlayerMP player = game.server.func_184103_al().login("Player");
        // This amount produces one JAFS omitted-field warning. After the stop the same warning is
        // logged again, so the count rises to 2, showing the warnings were cleared.
        JafsApi.eat(player, Collections.singletonMap("jawmsintegrations:max_mana", 2.5), null);
        SetworksApi.setActiveEffects(player, mana("mana_regen"));
        game.server.tick();
        assertEquals(1, foodWarnings(player));
        game.loader.stopServer();
        List<String> lines = game.command("/jawmsintegrations Player");
        // The command still runs after the stop, and both sources report that they hold no player
        // context.
        assertTrue(lines.contains("SETWORKS: no reconciled player context; applied=null"));
        assertTrue(lines.contains("STATUSWORKS: no current player context; expected=null; applied=null"));
        assertEquals(2, foodWarnings(player));
    }

    /** Recomputes the player's food contribution; counts the JAFS warnings logged. */
    private static long foodWarnings(EntityPlayerMP player) {
        ManaApi.markModifierCacheDirty(player);
        ManaApi.getManaService().getMaximumMana(player);
        // Counts over all of LOG since the start, so the result is cumulative across calls.
        return Game.LOG.stream().filter(line -> line.startsWith("JAFS food field omitted")).count();
    }
}
