/*
 * Tests StatusworksProjection.read, which pulls each integration type's ContributionGroup and sums
 * the values whose keys it recognises into one ManaContribution. It lists per-entry and aggregate
 * problems for amounts it leaves out. An unknown key, or a group that is not AVAILABLE, makes the
 * whole read unverified: failure is set, contribution is null and problems is empty. same compares
 * nulls, scalar fields and per-element values.
 */
package com.veldemex.jawmsintegrations.integration.statusworks;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.statusworks.api.contribution.ContributionGroup;
import com.veldemex.statusworks.api.contribution.GroupAvailability;

import electroblob.wizardry.constants.Element;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StatusworksProjectionTest {
    private static final String MAX = "jawmsintegrations:max_mana_flat";
    private static final String MAX_PERCENT = "jawmsintegrations:max_mana_percent";
    private static final String FIRE = "jawmsintegrations:spell_efficiency_fire";

    @Test
    public void sumsValueKeysSkipsMarksAndLeavesInvalidAmountsOut() {
        // Trace: max flat sums 10 + 5 = 15, skipping the mark entry's 999 and reporting the
        // fractional 2.5. The percent entries -60 and -60 pass alone and -150 is reported, but
        // their total of -120 fails as an aggregate, so no percent term is added. Fire keeps 0.5
        // and reports NaN.
        StatusworksProjection.Read read = read(MAX, available("status:a#1", 10.0, "pool:b:c#22", 5.0,
                        "mark:x#1@source:0123abcd-0000-4000-8000-00000000abcd", 999.0, "status:frac#3", 2.5),
                MAX_PERCENT, available("status:a#1", -60.0, "pool:b#1", -60.0, "status:c#1", -150.0),
                FIRE, available("status:a#1", 0.5, "status:b#1", Double.NaN));
        assertEquals(ManaContribution.builder().flatMaximumMana(15).elementSpellEfficiency(Element.FIRE, 0.5).build(),
                read.contribution);
        // Entry problems come before aggregate ones.
        assertEquals(asList(MAX + " status:frac#3 FRACTIONAL_MAXIMUM", MAX_PERCENT + " status:c#1 BELOW_MINIMUM",
                FIRE + " status:b#1 NON_FINITE", MAX_PERCENT + " aggregate BELOW_MINIMUM"), read.problems);

        // Twenty fractional entries, f#10 to f#29, plus the -120 aggregate give 21 problems, but
        // only 16 are listed. The sixteenth is f#25, the sixteenth key in ascending order, so the
        // aggregate is among those not listed, and none of the amounts reach the contribution.
        Object[] fractions = new Object[40];
        for (int i = 0; i < 20; i++) {
            fractions[2 * i] = "status:f#" + (10 + i);
            fractions[2 * i + 1] = 0.5;
        }
        read = read(MAX, available(fractions), MAX_PERCENT, available("status:a#1", -60.0, "status:b#1", -60.0));
        assertEquals(16, read.problems.size());
        assertEquals(MAX + " status:f#25 FRACTIONAL_MAXIMUM", read.problems.get(15));
        assertEquals(ManaContribution.EMPTY, read.contribution);
    }

    @Test
    public void unknownEntriesAndUnavailableGroupsLeaveTheReadUnverified() {
        // The unknown other: key fails the whole read, so even the fractional 2.5 under MAX gets
        // no problem entry.
        StatusworksProjection.Read read = read(MAX, available("status:a#1", 2.5),
                MAX_PERCENT, available("status:a#1", 1.0, "other:x#1", 2.0));
        assertEquals("UNKNOWN_ORIGIN " + MAX_PERCENT + " other:x#1", read.failure);
        assertNull(read.contribution);
        assertTrue(read.problems.isEmpty());
        // Keys without a #number, mark keys with an upper-case UUID and null values all count as
        // unknown origins, whereas the lower-case mark key in the first test is skipped.
        assertEquals("UNKNOWN_ORIGIN " + MAX + " status:a", read(MAX, available("status:a", 1.0)).failure);
        String upper = "mark:x#1@target:0123ABCD-0000-4000-8000-00000000ABCD";
        assertEquals("UNKNOWN_ORIGIN " + MAX + " " + upper, read(MAX, available(upper, 1.0)).failure);
        assertEquals("UNKNOWN_ORIGIN " + MAX + " status:a#1", read(MAX, available("status:a#1", null)).failure);

        // Groups that are not AVAILABLE fail the read with their availability and type id.
        assertEquals("UPDATING jawmsintegrations:mana_regen_flat", read("jawmsintegrations:mana_regen_flat",
                group(GroupAvailability.UPDATING, "status:a#1", 1.0)).failure);
        assertEquals("UNAVAILABLE jawmsintegrations:spell_efficiency_healing",
                read("jawmsintegrations:spell_efficiency_healing", group(GroupAvailability.UNAVAILABLE)).failure);
    }

    @Test
    public void sameComparesNullsScalarsAndElementMaps() {
        // Each case changes one part of the contribution: the maximum, the regeneration reduction
        // or the fire element value.
        ManaContribution left = contribution(5, 1, 0.5);
        assertTrue(StatusworksProjection.same(null, null));
        assertFalse(StatusworksProjection.same(left, null));
        assertTrue(StatusworksProjection.same(left, contribution(5, 1, 0.5)));
        assertFalse(StatusworksProjection.same(left, contribution(6, 1, 0.5)));
        assertFalse(StatusworksProjection.same(left, contribution(5, 2, 0.5)));
        assertFalse(StatusworksProjection.same(left, contribution(5, 1, 0.25)));
    }

    private static ManaContribution contribution(int maximum, double regenerationReduction, double fire) {
        return ManaContribution.builder().flatMaximumMana(maximum).regenerationReduction(regenerationReduction)
                .elementSpellEfficiency(Element.FIRE, fire).build();
    }

    /**
     * Takes alternating type ids and groups; any type not given reads as an empty AVAILABLE group.
     */
    private static StatusworksProjection.Read read(Object... idsAndGroups) {
        Map<String, ContributionGroup> groups = new HashMap<>();
        for (int i = 0; i < idsAndGroups.length; i += 2) {
            groups.put((String) idsAndGroups[i], (ContributionGroup) idsAndGroups[i + 1]);
        }
        return StatusworksProjection.read(id -> groups.getOrDefault(id, available()));
    }

    private static ContributionGroup available(Object... keysAndValues) {
        return group(GroupAvailability.AVAILABLE, keysAndValues);
    }

    /**
     * Takes alternating keys and values; the HashMap accepts a null value, which the
     * unknown-origin case relies on.
     */
    private static ContributionGroup group(GroupAvailability availability, Object... keysAndValues) {
        Map<String, Double> values = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put((String) keysAndValues[i], (Double) keysAndValues[i + 1]);
        }
        return new ContributionGroup() {
            public GroupAvailability availability() { return availability; }
            public Map<String, Double> values() { return values; }
        };
    }
}
