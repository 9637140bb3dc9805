/*
 * Runs the JAFS food integration inside a started Game. Eaten flat and percent maximum mana raise
 * the mana maximum. A disabled integration keeps its property metadata but applies nothing, and
 * fractional totals are left out with one warning per login. Metadata preconditions are checked by
 * their exact messages. JafsIntegration.install is also driven directly with a failing food
 * service to show how read errors and linkage errors are handled.
 */
package com.veldemex.jawmsintegrations.integration.jafs;

import static org.junit.Assert.*;

import com.veldemex.jafs.api.IFoodService;
import com.veldemex.jafs.api.IPropertyApplier;
import com.veldemex.jafs.api.JafsApi;
import com.veldemex.jafs.api.PropertySpec;
import com.veldemex.jafs.api.PropertyValue;
import com.veldemex.jawms.api.IContextualManaModifierProvider;
import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawmsintegrations.Game;
import com.veldemex.jawmsintegrations.integration.IntegrationId;
import com.veldemex.jawmsintegrations.integration.IntegrationState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.relauncher.Side;

import org.junit.Test;

public class JafsIntegrationTest {
    /**
     * One property id is used as the key of both the flat and the percent maps passed to
     * JafsApi.eat.
     */
    private static final String MAX = "jawmsintegrations:max_mana";

    private static Map<String, Double> max(double amount) {
        return Collections.singletonMap(MAX, amount);
    }

    private static int maximum(EntityPlayerMP player) {
        return ManaApi.getManaService().getMaximumMana(player);
    }

    /**
     * Counts the shared log lines that start with the omission warning.
     */
    private static long omitted() {
        return Game.LOG.stream().filter(line -> line.startsWith("JAFS food field omitted")).count();
    }

    @Test
    public void eatenFoodRaisesMaximumMana() throws Exception {
        Game game = Game.start();
        EntityPlayerMP player = game.server.func_184103_al().login("Eater");
        assertEquals(100, maximum(player));
        // Flat is added before the percent is applied: (100 + 20) × 1.5 = 180, where applying the
        // percent first would give 170.
        JafsApi.eat(player, max(20), max(50));
        assertEquals(180, maximum(player));
    }

    @Test
    public void disabledRegistersPropertiesWithoutEffect() throws Exception {
        // Turning the jafs key off marks the integration DISABLED but still registers the property
        // metadata.
        Game game = Game.start(Side.SERVER, "integrations { B:jafs=false }", Game.ALL_MODS);
        assertEquals(IntegrationState.DISABLED, game.status(IntegrationId.JAFS).getState());
        assertEquals("Property metadata available; mana effects disabled; no food contribution applied",
                game.status(IntegrationId.JAFS).getDetail());
        EntityPlayerMP player = game.server.func_184103_al().login("Eater");
        JafsApi.eat(player, max(20), max(50));
        assertEquals(100, maximum(player));
        // With effects off, JAFS still rejects a percent below −100 and spell efficiency given as
        // a percent or as a negative flat, so the registered specs keep enforcing their ranges.
        refused(player, null, max(-100.5));
        refused(player, null, Collections.singletonMap("jawmsintegrations:spell_efficiency_fire", 1.0));
        refused(player, Collections.singletonMap("jawmsintegrations:spell_efficiency_fire", -1.0), null);
    }

    /**
     * Passes only if JafsApi.eat throws IllegalArgumentException for the given maps.
     */
    private static void refused(EntityPlayerMP player, Map<String, Double> flat, Map<String, Double> percent) {
        try {
            JafsApi.eat(player, flat, percent);
            fail("JAFS accepted " + flat + " " + percent);
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void invalidTotalOmittedAndWarnedOncePerLogin() throws Exception {
        Game game = Game.start();
        EntityPlayerMP player = game.server.func_184103_al().login("Eater");
        // A flat total of 2.5 is not whole, so it is omitted and only the 10% applies: 100 × 1.1 =
        // 110.
        JafsApi.eat(player, max(2.5), max(10));
        assertEquals(110, maximum(player));
        // The eaten amounts accumulate: flat 3.5 is still omitted, and the percent reaches 20%,
        // giving 120. Only one warning is logged.
        JafsApi.eat(player, max(1), max(10)); // still fractional (3.5), another amount
        assertEquals(120, maximum(player));
        assertEquals(1, omitted());
        // The food contribution survives logout and login, and the next login logs the omission
        // warning again.
        game.server.func_184103_al().logout(player);
        assertEquals(120, maximum(game.server.func_184103_al().login("Eater")));
        assertEquals(2, omitted());
    }

    @Test
    public void metadataRequirements() {
        // A suffix after the numeric parts is accepted. The second argument says whether the API
        // is bound and the third whether registration is frozen.
        JafsIntegration.requireMetadataRegistration("1.0", true, false);
        JafsIntegration.requireMetadataRegistration("1.0.2-beta", true, false);
        JafsIntegration.requireMetadataRegistration("10.3+build", true, false);
        for (String version : new String[] {null, "0.9", "v1.0", "1", "1.0.", "0.9.9-rc"}) {
            assertFails("JAFS API 1.0 or newer is required", () ->
                    JafsIntegration.requireMetadataRegistration(version, true, false));
        }
        assertFails("JAFS public API is not bound", () -> JafsIntegration.requireMetadataRegistration("1.1", false, false));
        assertFails("Food property registration is already frozen",
                () -> JafsIntegration.requireMetadataRegistration("1.1", true, true));
    }

    /**
     * Requires an IllegalStateException carrying exactly the given message. Any other exception
     * type escapes and fails the test.
     */
    private static void assertFails(String message, Runnable action) {
        try {
            action.run();
            fail("accepted: " + message);
        } catch (IllegalStateException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void readFailures() {
        List<String> warnings = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        // A one-element array lets the lambda change, partway through, which throwable it raises.
        Error[] linkage = {null};
        IFoodService foods = (player, id) -> {
            if (linkage[0] != null) throw linkage[0];
            throw new IllegalArgumentException();
        };
        // Warnings and failures are collected in lists so their counts and texts can be asserted.
        JafsIntegration module = JafsIntegration.install(true, new Registration(foods), p -> { },
                warnings::add, failures::add);
        EntityPlayerMP one = new EntityPlayerMP(null, UUID.randomUUID(), "One");
        EntityPlayerMP two = new EntityPlayerMP(null, UUID.randomUUID(), "Two");
        // Every failed read yields ManaContribution.EMPTY. Player one warns once across two reads
        // and player two adds a second warning, so the warning is issued once per player.
        assertSame(ManaContribution.EMPTY, module.getContribution(one));
        assertSame(ManaContribution.EMPTY, module.getContribution(one));
        assertSame(ManaContribution.EMPTY, module.getContribution(two));
        assertEquals(2, warnings.size());
        assertTrue(warnings.get(0), warnings.get(0).endsWith("IllegalArgumentException; contributing zero"));
        // From here on, reads raise a linkage Error instead of an argument error.
        linkage[0] = new NoClassDefFoundError();
        assertSame(ManaContribution.EMPTY, module.getContribution(one));
        assertSame(ManaContribution.EMPTY, module.getContribution(one));
        // The linkage failure is reported exactly once even after two reads, and it adds no
        // further warning.
        assertEquals(Collections.singletonList("JAFS runtime API linkage failed: NoClassDefFoundError;"
                + " food contribution disabled until restart"), failures);
        assertEquals(2, warnings.size());
    }

    /**
     * Hands back the given food service and ignores every registration call.
     */
    private static final class Registration implements JafsIntegration.Registration {
        private final IFoodService foods;

        Registration(IFoodService foods) { this.foods = foods; }

        @Override public void validateMetadata() { }
        @Override public IFoodService validatedService() { return foods; }
        @Override public void contextual(IContextualManaModifierProvider provider) { }
        @Override public void property(PropertySpec spec, IPropertyApplier applier) { }
        @Override public void hooks(JafsIntegration module) { }
    }
}
