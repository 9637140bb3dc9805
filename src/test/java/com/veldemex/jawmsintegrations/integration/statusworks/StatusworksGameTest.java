/*
 * Runs the full game to check that Statusworks values reach JAWMS. Values set between ticks are
 * reconciled, verified and published only at the end of a tick, and the /jawmsintegrations report
 * shows the stale and applied states in between. The second test disables the integration in
 * config and checks that its type ids stay taken while setting values does nothing. Maximum mana
 * starts at 100, so each expected maximum is 100 plus the summed flat values.
 */
package com.veldemex.jawmsintegrations.integration.statusworks;

import static org.junit.Assert.*;

import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.api.ManaProfileReadiness;
import com.veldemex.jawmsintegrations.Game;
import com.veldemex.jawmsintegrations.integration.IntegrationId;
import com.veldemex.jawmsintegrations.integration.IntegrationState;
import com.veldemex.statusworks.api.StatusworksApi;
import com.veldemex.statusworks.api.contribution.ContributionType;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.relauncher.Side;
import org.junit.Test;

public class StatusworksGameTest {
    private static final String MAX = "jawmsintegrations:max_mana_flat";

    @Test
    public void statusValueIsReconciledVerifiedAndUpdatedAtTheEndOfEachTick() throws Exception {
        Game game = Game.start();
        // Before the tick, Statusworks accepts the value but the profile stays PENDING; after the
        // tick, 25 is accepted and the maximum is 125.
        EntityPlayerMP player = game.server.func_184103_al().login("Player");
        assertTrue(StatusworksApi.setValue(player, MAX, "status:boost#1", 25));
        assertEquals(ManaProfileReadiness.PENDING, ManaApi.getProfileReadiness(player));
        game.server.tick();
        assertEquals(ManaProfileReadiness.READY, ManaApi.getProfileReadiness(player));
        assertEquals(ManaContribution.builder().flatMaximumMana(25).build(), accepted(player));
        assertEquals(125, maximum(player));

        // New values for two keys leave the maximum at 125 until the tick, while the report
        // already shows the candidate total 40 + 5 = 45 against the applied 25.
        StatusworksApi.setValue(player, MAX, "status:boost#1", 40);
        StatusworksApi.setValue(player, MAX, "pool:well#2", 5);
        assertEquals(125, maximum(player));
        String report = report(game);
        assertTrue(report, report.startsWith("STATUSWORKS: stale (candidate mismatch); readiness=READY;")
                && report.endsWith("; expected=ManaContribution{flatMaximumMana=45}"
                + "; applied=ManaContribution{flatMaximumMana=25}"));
        game.server.tick();
        assertEquals(145, maximum(player));
        // The \1 backreference requires the applied contribution to equal the expected one.
        assertTrue(report(game), report(game).matches("STATUSWORKS: applied; readiness=READY; "
                + "receipt=UPDATE_RECORDED; revision=\\d+; expected=(\\S+); applied=\\1"));

        // Ending the boost leaves only the pool's 5, so the maximum drops to 105 after the tick.
        StatusworksApi.endValue(player, MAX, "status:boost#1");
        game.server.tick();
        assertEquals(105, maximum(player));
    }

    @Test
    public void typesStayRegisteredButInertWhenNotActive() throws Exception {
        Game game = Game.start(Side.SERVER, "integrations { B:statusworks=false }", Game.ALL_MODS);
        assertEquals(IntegrationState.DISABLED, game.status(IntegrationId.STATUSWORKS).getState());
        // Registering another type under each integration id is refused, which shows the inert
        // types still hold those ids.
        for (String id : StatusworksAuthoring.typeIds()) {
            assertFalse(id, StatusworksApi.registerContributionType(new ContributionType() {
                public String id() { return id; }
                public boolean appliesTo(EntityLivingBase entity) { return true; }
                public void onValue(EntityLivingBase entity, String key, double value) {}
                public void onEnd(EntityLivingBase entity, String key) {}
            }).isAccepted());
        }
        EntityPlayerMP player = game.server.func_184103_al().login("Player");
        // setValue is refused and the maximum stays at the base 100.
        assertFalse(StatusworksApi.setValue(player, MAX, "status:boost#1", 25));
        game.server.tick();
        assertEquals(100, maximum(player));
    }

    private static int maximum(EntityPlayer player) {
        return ManaApi.getManaService().getMaximumMana(player);
    }

    private static ManaContribution accepted(EntityPlayer player) {
        // get throws if the profile lists no jawmsintegrations:statusworks source.
        return ManaApi.explainManaProfile(player).getContributions().stream()
                .filter(source -> source.getSourceId().toString().equals("jawmsintegrations:statusworks"))
                .findFirst().get().getAcceptedContribution();
    }

    private static String report(Game game) {
        // Returns the STATUSWORKS line of the command output, or null when there is none.
        for (String line : game.command("/jawmsintegrations Player")) {
            if (line.startsWith("STATUSWORKS: ")) return line;
        }
        return null;
    }
}
