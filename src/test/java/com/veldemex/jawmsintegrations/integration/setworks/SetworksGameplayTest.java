/*
 * Runs a Setworks set against a started Game. Active set effects are summed into one contribution
 * published under the jawmsintegrations:setworks source. Maximum mana follows each change to the
 * active set. The contribution carries over to the player object returned by respawn and keeps
 * updating after a dimension change. The admin command output reports the applied contribution.
 */
package com.veldemex.jawmsintegrations.integration.setworks;

import static org.junit.Assert.*;

import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.api.ManaContributionExplanation;
import com.veldemex.jawms.api.ManaProfileReadiness;
import com.veldemex.jawmsintegrations.Game;
import com.veldemex.setworks.api.Effect;
import com.veldemex.setworks.api.SetworksApi;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.management.PlayerList;
import org.junit.Test;

public class SetworksGameplayTest {
    /**
     * Parameters come from SetworksManaEffectTest.params, so both tests build effects the same
     * way.
     */
    private static Effect mana(String stat, String operation, String amount) {
        return new Effect("jawmsintegrations:mana", SetworksManaEffectTest.params(stat, operation, amount));
    }

    /**
     * Looks for the Setworks source in the profile explanation and fails if it is absent.
     */
    private static ManaContribution accepted(EntityPlayerMP player) {
        for (ManaContributionExplanation source : ManaApi.explainManaProfile(player).getContributions()) {
            if (source.getSourceId().toString().equals("jawmsintegrations:setworks")) return source.getAcceptedContribution();
        }
        throw new AssertionError("no Setworks source");
    }

    @Test
    public void setEffectsAreSummedPublishedAndRepublishedAfterRespawnAndTransfer() throws Exception {
        Game game = Game.start();
        PlayerList list = game.server.func_184103_al();
        EntityPlayerMP player = list.login("Alex");
        Map<String, Effect> set = new LinkedHashMap<>();
        set.put("a", mana("max_mana", "flat", "10"));
        set.put("b", mana("max_mana", "flat", "5"));
        set.put("c", mana("mana_regen", "percent", "20"));
        assertTrue(SetworksApi.setActiveEffects(player, set).isEmpty());
        // Readiness is checked after one server tick.
        game.server.tick();
        assertEquals(ManaProfileReadiness.READY, ManaApi.getProfileReadiness(player));
        // Two flat effects of 10 and 5 sum to 15, and the regen percent appears as
        // regenerationIncrease 20. Maximum mana becomes 100 + 15 = 115.
        assertEquals(ManaContribution.builder().flatMaximumMana(15).regenerationIncrease(20).build(), accepted(player));
        assertEquals(115, ManaApi.getManaService().getMaximumMana(player));
        assertTrue(game.command("jawmsintegrations Alex").contains("SETWORKS: applied contribution; applied="
                + "ManaContribution{flatMaximumMana=15, regenerationIncrease=20.0}"));

        // Dropping b takes effect without a tick: flat 10, maximum 110.
        set.remove("b");
        SetworksApi.setActiveEffects(player, set);
        assertEquals(10, accepted(player).getFlatMaximumMana());
        assertEquals(110, ManaApi.getManaService().getMaximumMana(player));

        // The respawned player object already has the contribution before any tick.
        EntityPlayerMP respawned = list.respawn(player);
        assertEquals(ManaContribution.builder().flatMaximumMana(10).regenerationIncrease(20).build(), accepted(respawned));
        game.server.tick();
        assertTrue(game.command("jawmsintegrations Alex").contains("SETWORKS: applied contribution; applied="
                + "ManaContribution{flatMaximumMana=10, regenerationIncrease=20.0}"));

        // After moving to dimension −1, changes on the same object still publish. With only the
        // regen effect left, flat maximum mana is 0.
        list.changeDimension(respawned, -1);
        set.remove("a");
        SetworksApi.setActiveEffects(respawned, set);
        assertEquals(0, accepted(respawned).getFlatMaximumMana());
    }
}
