/*
 * Runs the spell stamina integration end to end in a started Game. Casts go through ManaApi.cast,
 * and the participant receipt under SpellStaminaBowOwnership.ID shows what stamina was charged.
 * Covered behaviour: discrete and per-tick continuous charges, zero-cost start checks, throttled
 * diagnostics logging, and bow use ownership by thread. Also covered: the consistency rules a
 * settlement result must pass, and a settlement linkage error that fails the integration and stops
 * further charging.
 */
package com.veldemex.jawmsintegrations.integration.jass;

import static com.veldemex.jass.api.SettlementOutcome.*;
import static org.junit.Assert.*;

import com.veldemex.jass.StaminaService;
import com.veldemex.jass.api.IStaminaService;
import com.veldemex.jass.api.JassApi;
import com.veldemex.jass.api.PreparationResult;
import com.veldemex.jass.api.PreparedStaminaAction;
import com.veldemex.jass.api.SettlementOutcome;
import com.veldemex.jass.api.SettlementResult;
import com.veldemex.jass.api.StaminaPublicState;
import com.veldemex.jawms.api.CastAttemptOutcome;
import com.veldemex.jawms.api.CastAttemptOutcome.Status;
import com.veldemex.jawms.api.CastParticipantOutcome;
import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawmsintegrations.Game;
import com.veldemex.jawmsintegrations.JawmsIntegrationsMod;
import com.veldemex.jawmsintegrations.integration.IntegrationId;
import com.veldemex.jawmsintegrations.integration.IntegrationState;

import electroblob.wizardry.item.ItemWand;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.Side;

import org.junit.Test;

public class SpellStaminaTest {
    /**
     * Wand stacks receive stamina charges. Casts with a plain Item get a NOT_APPLICABLE receipt
     * instead.
     */
    private static final ItemStack WAND = new ItemStack(new ItemWand());
    /**
     * Collects the fault messages reported by Reservation in the settle helper. JUnit creates a
     * fresh instance per test, so the list starts empty each time.
     */
    private final List<String> faults = new ArrayList<>();

    /**
     * Always casts magic_missile with the main hand and a mana cost of 10. A continuous cast
     * passes a use name, and repeated calls with the same name continue one held use.
     */
    private static CastAttemptOutcome cast(EntityPlayer player, ItemStack stack, boolean continuous, String use) {
        return ManaApi.cast(new ResourceLocation("ebwizardry:magic_missile"), player, stack, EnumHand.MAIN_HAND, 10,
                continuous, use);
    }

    /**
     * Every cast carries a spell stamina receipt, including casts that do not apply. A missing
     * receipt fails the test.
     */
    private static CastParticipantOutcome receipt(CastAttemptOutcome outcome) {
        for (CastParticipantOutcome part : outcome.getParticipants()) {
            if (part.getParticipantId().equals(SpellStaminaBowOwnership.ID)) return part;
        }
        throw new AssertionError("No spell stamina receipt");
    }

    private static double stamina(EntityPlayer player) {
        return JassApi.getStaminaService().getState(player).getStamina();
    }

    private static int mana(EntityPlayer player) {
        return ManaApi.getManaService().getCurrentMana(player);
    }

    private static String resources(EntityPlayer player) {
        return "mana=" + mana(player) + ", stamina=" + stamina(player);
    }

    /**
     * Casts to the concrete StaminaService so stamina can be set directly, including to zero or a
     * negative value.
     */
    private static void exhaust(EntityPlayer player, double stamina) {
        ((StaminaService) JassApi.getStaminaService()).setStamina(player, stamina);
    }

    private static long count(String text) {
        return Game.LOG.stream().filter(line -> line.contains(text)).count();
    }

    /**
     * Delegates everything except settle to base, which may be null when the caller only settles.
     */
    private static PreparedStaminaAction claim(PreparedStaminaAction base, Supplier<SettlementResult> settle) {
        return new PreparedStaminaAction() {
            public PreparationResult getResult() { return base.getResult(); }
            public double getPayableAmount() { return base.getPayableAmount(); }
            public boolean isValid() { return base.isValid(); }
            public SettlementResult settle() { return settle.get(); }
            public void release() { base.release(); }
        };
    }

    /**
     * getDeclaredField searches only the object's own class, so the field must be declared there
     * and not inherited.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void wandCastsAreChargedStamina() throws Exception {
        Game game = Game.start();
        EntityPlayerMP player = game.server.func_184103_al().login("Caster");
        int mana = mana(player);
        CastAttemptOutcome discrete = cast(player, WAND, false, null);
        assertEquals(Status.SUCCESS, discrete.getStatus());
        assertEquals(CastParticipantOutcome.Status.PAID, receipt(discrete).getStatus());
        // A discrete cast is charged the configured 5, so stamina falls from 100 to 95 while mana
        // falls by the cast's 10.
        assertEquals(5.0, receipt(discrete).getAmount(), 0);
        assertEquals(95.0, stamina(player), 0);
        assertEquals(mana - 10, mana(player));
        // 10 per second: 0.5 per tick of the held use
        for (int tick = 0; tick < 2; tick++) {
            // At 20 ticks per second, 10 per second is 0.5 per tick. Two ticks take 1.0, leaving
            // 94.
            assertEquals(0.5, receipt(cast(player, WAND, true, "hold")).getAmount(), 0);
            game.server.tick();
        }
        assertEquals(94.0, stamina(player), 1e-9);
        CastAttemptOutcome plain = cast(player, new ItemStack(new Item()), false, null);
        assertEquals(CastParticipantOutcome.Status.NOT_APPLICABLE, receipt(plain).getStatus());
        assertEquals(94.0, stamina(player), 1e-9);
        // Mana went down 10 for the discrete cast, 10 for each of the two held casts and 10 for
        // the plain-item cast, for 40 in total.
        assertEquals(mana - 40, mana(player));
        exhaust(player, 0);
        // With no stamina, the wand cast is refused before any mana is taken.
        assertEquals(Status.REFUSED, cast(player, WAND, false, null).getStatus());
        assertEquals(mana - 40, mana(player));
        assertEquals(0.0, stamina(player), 0);
    }

    @Test
    public void zeroCostOnlyAsksWhetherTheCastMayStart() throws Exception {
        Game game = Game.start(Side.SERVER, "spell_stamina { D:discreteCost=0 }", Game.ALL_MODS);
        EntityPlayerMP player = game.server.func_184103_al().login("Caster");
        CastAttemptOutcome free = cast(player, WAND, false, null);
        assertEquals(Status.SUCCESS, free.getStatus());
        // A zero cost gives a FREE receipt and leaves stamina untouched.
        assertEquals(CastParticipantOutcome.Status.FREE, receipt(free).getStatus());
        assertEquals(100.0, stamina(player), 0);
        int mana = mana(player);
        // Both zero and negative stamina refuse the start and take no mana.
        for (double exhausted : new double[] {0, -3}) {
            exhaust(player, exhausted);
            assertEquals(Status.REFUSED, cast(player, WAND, false, null).getStatus());
        }
        assertEquals(mana, mana(player));
        // Setting stamina to −3 is reported by JASS as a debt of 3.
        assertEquals(3.0, JassApi.getStaminaService().getState(player).getDebt(), 0);
    }

    @Test
    public void diagnosticsLogCastsAndChannels() throws Exception {
        Game game = Game.start(Side.SERVER, "diagnostics { B:enabled=true }", Game.ALL_MODS);
        EntityPlayerMP player = game.server.func_184103_al().login("Caster");
        String before = resources(player);
        cast(player, WAND, false, null);
        assertEquals(1, count("Spell stamina discrete"));
        assertEquals(1, count("before=[" + before + "] after=[" + resources(player) + "]"));
        // After 19 ticks a second discrete cast is not logged. After the 20th tick a third cast is
        // logged, so discrete entries are throttled to one per 20 ticks.
        for (int tick = 0; tick < 19; tick++) game.server.tick();
        cast(player, WAND, false, null);
        assertEquals(1, count("Spell stamina discrete"));
        game.server.tick();
        cast(player, WAND, false, null);
        assertEquals(2, count("Spell stamina discrete"));
        before = resources(player);
        cast(player, WAND, true, "hold");
        game.server.tick();
        cast(player, WAND, true, "hold");
        game.server.tick();
        // Nothing is logged while the use is still being held.
        assertEquals(0, count("Spell stamina continuous"));
        game.server.tick();
        game.server.tick();
        // Once the held use stops receiving casts, a single summary is written: two effects at 0.5
        // each, paid 1.0. The before and after resources bracket the whole channel.
        assertEquals(1, count("Spell stamina continuous stop=no_further_effect effects=2 knownStaminaPaid=1.0"));
        assertEquals(1, count("before=[" + before + "] after=[" + resources(player) + "]"));
    }

    @Test
    public void serverThreadOwnsBowUseOfWands() throws Exception {
        Game.start();
        assertTrue(JassApi.isBowUseOwned(WAND));
        assertFalse(JassApi.isBowUseOwned(new ItemStack(new Item())));
        // a dedicated server has no client connection, so other threads own nothing
        assertFalse(CompletableFuture.supplyAsync(() -> JassApi.isBowUseOwned(WAND)).get());
    }

    /**
     * Builds a SettlementResult from the outcome and the paid amount. When after is NaN the result
     * carries no public state; otherwise stamina equals after and the maximum is 1e12. The result
     * is settled against the protected payable. Returns the settlement's kind, with " stop"
     * appended when it stops, or "fault" when settling throws IllegalStateException.
     */
    private String settle(double payable, SettlementOutcome outcome, double paid, double after) throws Exception {
        SettlementResult result = new SettlementResult(outcome, paid,
                Double.isNaN(after) ? null : new StaminaPublicState(after, 1e12, 0));
        try {
            Object settlement = new SpellStaminaIntegration.Reservation(claim(null, () -> result), payable,
                    faults::add, loss -> fail()).settle();
            return field(settlement, "kind") + ((Boolean) field(settlement, "stop") ? " stop" : "");
        } catch (IllegalStateException unexpected) {
            return "fault";
        }
    }

    @Test
    public void settlementMustMatchTheClaim() throws Exception {
        assertEquals("PAID", settle(5, PAID, 5, 95));
        assertEquals("PAID stop", settle(5, PAID_STOP, 5, 0));
        // PAID must report the protected payable. A shortfall is a fault, and the message records
        // both amounts.
        assertEquals("fault", settle(5, PAID, 4, 96));
        assertEquals("JASS PAID reported actual=4.0, protected payable=5.0", faults.get(0));
        // A zero payable cannot be settled as PAID.
        assertEquals("fault", settle(0, PAID, 0, 100));
        // tolerance: at least 1e-9, else 4 ulps of the largest magnitude, stamina before and after included
        assertEquals("PAID", settle(1, PAID, 1 + 5e-10, Double.NaN));
        assertEquals("fault", settle(1, PAID, 1 + 1e-8, Double.NaN));
        // With stamina after at 1e9, one ulp is 2^-23 ≈ 1.19e-7. Four ulps is about 4.8e-7, so an
        // excess of 1e-8 now passes.
        assertEquals("PAID", settle(1, PAID, 1 + 1e-8, 1e9));
        // A non-finite stamina after is a fault even when the amounts match.
        assertEquals("fault", settle(5, PAID, 5, Double.POSITIVE_INFINITY));
        assertEquals("FREE", settle(0, FREE, 0, 100));
        // FREE requires a zero payable, and INVALIDATED requires nothing paid.
        assertEquals("fault", settle(5, FREE, 0, 100));
        assertEquals("INVALIDATED", settle(5, INVALIDATED, 0, 100));
        assertEquals("fault", settle(5, INVALIDATED, 5, 95));
        // Six faults, one each from the cases above that returned "fault".
        assertEquals(6, faults.size());
    }

    @Test
    public void linkageErrorFromSettlementDisablesTheIntegration() throws Exception {
        Game game = Game.start();
        EntityPlayerMP player = game.server.func_184103_al().login("Caster");
        // The mod keeps its spell stamina integration in a private field. Reflection swaps its
        // stamina service for a wrapper.
        Field access = JawmsIntegrationsMod.class.getDeclaredField("spellStamina");
        access.setAccessible(true);
        Object integration = access.get(game.mod);
        Field service = SpellStaminaIntegration.class.getDeclaredField("stamina");
        service.setAccessible(true);
        IStaminaService jass = (IStaminaService) service.get(integration);
        // Only settlement of a discrete action is broken, by throwing a linkage error. Every other
        // call reaches the real JASS service.
        service.set(integration, new IStaminaService() {
            public StaminaPublicState getState(EntityPlayer p) { return jass.getState(p); }
            public boolean checkActionStart(EntityPlayer p, ResourceLocation a, ItemStack s, EnumHand h) {
                return jass.checkActionStart(p, a, s, h);
            }
            public PreparedStaminaAction prepareDiscreteAction(EntityPlayer p, ResourceLocation a, double price,
                                                               boolean force, ItemStack s, EnumHand h) {
                return claim(jass.prepareDiscreteAction(p, a, price, force, s, h), () -> {
                    throw new NoSuchMethodError("SettlementResult.getOutcome");
                });
            }
            public PreparedStaminaAction prepareContinuousTick(EntityPlayer p, ResourceLocation a, double price,
                                                               boolean force, ItemStack s, EnumHand h) {
                return jass.prepareContinuousTick(p, a, price, force, s, h);
            }
        });
        // The linkage error turns the cast into SETTLEMENT_FAULT and moves the integration to
        // FAILED, with one fault log.
        assertEquals(Status.SETTLEMENT_FAULT, cast(player, WAND, false, null).getStatus());
        assertEquals(IntegrationState.FAILED, game.status(IntegrationId.SPELL_STAMINA).getState());
        assertEquals(1, count("Spell stamina cast fault"));
        // After failing, the integration only issues NOT_APPLICABLE receipts and no longer owns
        // bow use of wands.
        assertEquals(CastParticipantOutcome.Status.NOT_APPLICABLE, receipt(cast(player, WAND, false, null)).getStatus());
        assertFalse(JassApi.isBowUseOwned(WAND));
    }
}
