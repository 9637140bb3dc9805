/*
 * Checks ManaStatProjection: invalidAmount classifies one flat or percent amount for a stat, and
 * project turns per-stat totals into one ManaContribution plus problems for the parts it leaves
 * out. Totals pairs a flat amount with a percent amount, and the boolean passed to invalidAmount
 * selects the percent side.
 */
package com.veldemex.jawmsintegrations.integration.stat;

import static com.veldemex.jawmsintegrations.integration.stat.ManaStatProjection.Reason.*;
import static com.veldemex.jawmsintegrations.integration.stat.ManaStatProjection.Stat.*;
import static com.veldemex.jawmsintegrations.integration.stat.ManaStatProjection.invalidAmount;
import static org.junit.Assert.*;

import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawmsintegrations.integration.stat.ManaStatProjection.Problem;
import com.veldemex.jawmsintegrations.integration.stat.ManaStatProjection.Result;
import com.veldemex.jawmsintegrations.integration.stat.ManaStatProjection.Stat;
import com.veldemex.jawmsintegrations.integration.stat.ManaStatProjection.Totals;

import electroblob.wizardry.constants.Element;

import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;

public class ManaStatProjectionTest {
    @Test
    public void invalidAmountReasons() {
        // NaN and infinities are NON_FINITE for any stat. The maximum mana flat must be whole and
        // inside int range (3e9 fails, while Integer.MAX_VALUE and -5 pass), and its percent may
        // reach -100 and be fractional.
        assertEquals(NON_FINITE, invalidAmount(MANA_REGEN, false, Double.NaN));
        assertEquals(NON_FINITE, invalidAmount(FIRE, true, Double.NaN));
        assertEquals(NON_FINITE, invalidAmount(MAX_MANA, true, Double.NEGATIVE_INFINITY));
        assertEquals(UNSUPPORTED_OPERATION, invalidAmount(SPELL_EFFICIENCY, true, 5));
        assertEquals(BELOW_MINIMUM, invalidAmount(MANA_REGEN_DELAY, true, -100.5));
        assertEquals(BELOW_MINIMUM, invalidAmount(ICE, false, -0.1));
        assertEquals(FRACTIONAL_MAXIMUM, invalidAmount(MAX_MANA, false, 2.5));
        assertEquals(MAXIMUM_OUT_OF_RANGE, invalidAmount(MAX_MANA, false, 3e9));
        assertEquals(MAXIMUM_OUT_OF_RANGE, invalidAmount(MAX_MANA, false, -3e9));
        assertNull(invalidAmount(MAX_MANA, true, -100));
        assertNull(invalidAmount(MAX_MANA, false, -5));
        assertNull(invalidAmount(MAX_MANA, false, Integer.MAX_VALUE));
        assertNull(invalidAmount(MAX_MANA, true, 2.5));
        assertNull(invalidAmount(MANA_REGEN, false, -2.5));
        assertNull(invalidAmount(HEALING, false, 0));
    }

    @Test
    public void projectsEachStatAndReportsTheRest() {
        Map<Stat, Totals> totals = new EnumMap<>(Stat.class);
        // Negative percents become reductions and positive ones increases: max mana -25 gives
        // maximumManaReduction 25, regeneration 20 gives regenerationIncrease 20, and regeneration
        // delay -10 gives lockoutReduction 10.
        totals.put(MAX_MANA, new Totals(10, -25));
        totals.put(MANA_REGEN, new Totals(1.5, 20));
        totals.put(MANA_REGEN_DELAY, new Totals(-2, -10));
        // Zero and -0.0 amounts add nothing. ICE keeps its flat 3 while its percent 5 is reported,
        // and SPELL_EFFICIENCY's NaN is reported without adding a term.
        totals.put(FIRE, new Totals(2, 0));
        totals.put(ICE, new Totals(3, 5));
        totals.put(SPELL_EFFICIENCY, new Totals(Double.NaN, -0.0));
        Result result = ManaStatProjection.project(stat -> totals.getOrDefault(stat, Totals.ZERO));
        assertEquals(ManaContribution.builder().flatMaximumMana(10).maximumManaReduction(25)
                .flatRegeneration(1.5).regenerationIncrease(20).flatLockoutSeconds(-2).lockoutReduction(10)
                .elementSpellEfficiency(Element.FIRE, 2).elementSpellEfficiency(Element.ICE, 3).build(),
                result.getContribution());
        assertEquals("[jawmsintegrations:spell_efficiency flat NON_FINITE (amount=NaN),"
                + " jawmsintegrations:spell_efficiency_ice percent UNSUPPORTED_OPERATION (amount=5.0)]",
                result.getProblems().toString());
        // Problems with the same stat, side and reason are equal, with equal hashes, even when
        // their amounts differ; a different reason makes them unequal.
        Problem fractional = project(MAX_MANA, 2.5).getProblems().get(0);
        assertEquals(fractional, project(MAX_MANA, 7.5).getProblems().get(0));
        assertEquals(fractional.hashCode(), project(MAX_MANA, 7.5).getProblems().get(0).hashCode());
        assertNotEquals(fractional, project(MAX_MANA, 3e9).getProblems().get(0));
        // All-zero totals return the shared EMPTY instance, not a new empty contribution.
        Result zero = ManaStatProjection.project(stat -> new Totals(-0.0, -0.0));
        assertSame(ManaContribution.EMPTY, zero.getContribution());
        assertTrue(zero.getProblems().isEmpty());
    }

    /**
     * Projects one stat with the given flat amount and zero for everything else.
     */
    private static Result project(Stat stat, double flat) {
        return ManaStatProjection.project(each -> each == stat ? new Totals(flat, 0) : Totals.ZERO);
    }
}
