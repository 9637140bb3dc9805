/*
 * Checks both forms of the status command and its argument errors against a full game start. One
 * test gives a player JAFS and Setworks mana and compares their player lines. The other disables
 * JAFS through config, then checks the listing, the bare state shown for an inactive integration,
 * an unknown player and too many arguments.
 */
package com.veldemex.jawmsintegrations;

import static org.junit.Assert.*;

import com.veldemex.jafs.api.JafsApi;
import com.veldemex.setworks.api.SetworksApi;

import java.util.*;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.relauncher.Side;
import org.junit.Test;

public class IntegrationStatusCommandTest {
    @Test
    public void playerReport() throws Exception {
        Game game = Game.start();
        EntityPlayerMP player = game.server.func_184103_al().login("Player");
        // Food worth 10 maximum mana plus a flat +2 regeneration set effect; the server ticks once
        // before the command reads them.
        JafsApi.eat(player, Collections.singletonMap("jawmsintegrations:max_mana", 10.0), null);
        SetworksApi.setActiveEffects(player, JawmsIntegrationsModTest.mana("mana_regen"));
        game.server.tick();
        List<String> lines = game.command("/jawmsintegrations Player");
        // Four lines, one per integration; only the JAFS and SETWORKS lines are compared exactly.
        assertEquals(lines.toString(), 4, lines.size());
        assertEquals("JAFS: contribution=ManaContribution{flatMaximumMana=10}", lines.get(0));
        assertEquals("SETWORKS: applied contribution; applied=ManaContribution{flatRegeneration=2.0}", lines.get(2));
    }

    @Test
    public void listingErrorsAndInactive() throws Exception {
        Game game = Game.start(Side.SERVER, "integrations { B:jafs=false }", Game.ALL_MODS);
        game.server.func_184103_al().login("Player");
        List<String> lines = game.command("/jawmsintegrations");
        assertEquals(Arrays.asList(
                "JAFS: DISABLED - Property metadata available; mana effects disabled; no food contribution applied",
                "SPELL_STAMINA: ACTIVE - JASS API 1.2; wand casting and server bow ownership registered",
                "SETWORKS: ACTIVE - Native effect and server mana readiness provider registered",
                "STATUSWORKS: ACTIVE - Native types and server mana readiness provider registered"), lines);
        // With a player named, the disabled JAFS shows only its state, with no detail.
        assertEquals("JAFS: DISABLED", game.command("/jawmsintegrations Player").get(0));
        assertEquals(Arrays.asList("Unknown player Nobody. Usage: /jawmsintegrations [player]"),
                game.command("/jawmsintegrations Nobody"));
        assertEquals(Arrays.asList("Usage: /jawmsintegrations [player]"), game.command("/jawmsintegrations Player Other"));
    }
}
