/*
 * SetworksManaEffect.validate returns null for acceptable stat, operation and amount parameters
 * and an error message otherwise. describe formats the signed amount and unit, followed by a
 * localisation placeholder for the property, or echoes the effect id with the validation error.
 * Checks run in order: exact key set, known stat, flat or percent operation, finite number, the
 * property's own amount validation, and finally an exact decimal comparison.
 */
package com.veldemex.jawmsintegrations.integration.setworks;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SetworksManaEffectTest {
    private final SetworksManaEffect effect = new SetworksManaEffect();

    /**
     * Reused by SetworksGameplayTest. A null value is stored as given, so a missing amount counts
     * as a malformed key set.
     */
    static Map<String, String> params(String stat, String operation, String amount) {
        Map<String, String> params = new HashMap<>();
        params.put("stat", stat);
        params.put("operation", operation);
        params.put("amount", amount);
        return params;
    }

    private String validate(String stat, String operation, String amount) {
        return effect.validate(params(stat, operation, amount));
    }

    private String describe(String stat, String operation, String amount) {
        return effect.describe(params(stat, operation, amount));
    }

    @Test
    public void validateRejectsMalformedAndOutOfRangeAmounts() {
        // An extra key and a null amount both fail with the same key-set message.
        String keys = "Expected exactly stat, operation and amount";
        Map<String, String> extra = params("max_mana", "flat", "5");
        extra.put("element", "fire");
        assertEquals(keys, effect.validate(extra));
        assertEquals(keys, effect.validate(params("max_mana", "flat", null)));
        assertEquals("Unknown mana stat: mana", validate("mana", "flat", "5"));
        assertEquals("Expected operation flat or percent: add", validate("max_mana", "add", "5"));
        assertEquals("Expected a finite numeric amount", validate("mana_regen", "flat", "NaN"));
        // Spell efficiency accepts only flat amounts, so the property reports
        // UNSUPPORTED_OPERATION.
        assertEquals("Invalid amount for jawmsintegrations:spell_efficiency: UNSUPPORTED_OPERATION",
                validate("spell_efficiency", "percent", "5"));
        // Both round to a double at the minimum; only the exact compare rejects them.
        assertEquals("Amount is below the minimum for jawmsintegrations:max_mana",
                validate("max_mana", "percent", "-100.0000000000000001"));
        assertEquals("Amount is below the minimum for jawmsintegrations:spell_efficiency",
                validate("spell_efficiency", "flat", "-1E-400"));
        // 5.5 is not whole, and 3000000000 lies above the int maximum of 2147483647.
        assertEquals("Invalid amount for jawmsintegrations:max_mana: FRACTIONAL_MAXIMUM",
                validate("max_mana", "flat", "5.5"));
        assertEquals("Invalid amount for jawmsintegrations:max_mana: MAXIMUM_OUT_OF_RANGE",
                validate("max_mana", "flat", "3000000000"));
        // This text rounds to the double 5.0, so only the exact decimal check finds the fraction.
        assertEquals("Flat maximum mana must be a whole signed integer",
                validate("max_mana", "flat", "5.0000000000000001"));
        // A zero fraction such as 5.0 counts as whole.
        assertNull(validate("max_mana", "flat", "5.0"));
        assertNull(validate("max_mana", "percent", "-100"));
        // Surrounding spaces are ignored, and a large negative regen delay is accepted.
        assertNull(validate("mana_regen_delay", "flat", " -1000000 "));
        // A percent on maximum mana may be fractional, unlike a flat amount.
        assertNull(validate("max_mana", "percent", "2.5"));
    }

    @Test
    public void describeShowsSignedAmountUnitAndProperty() {
        // Positive amounts get a plus sign and zero gets none. Trailing zeros are dropped, so 10.0
        // gives 10, 1e3 gives 1000 and 1.50 gives 1.5. Percent shows %, and a flat regen delay
        // shows seconds.
        assertEquals("+10% ${property.jawmsintegrations.max_mana}", describe("max_mana", "percent", "10.0"));
        assertEquals("+1000 ${property.jawmsintegrations.max_mana}", describe("max_mana", "flat", "1e3"));
        assertEquals("+1.5 s ${property.jawmsintegrations.mana_regen_delay}", describe("mana_regen_delay", "flat", "1.50"));
        assertEquals("-25% ${property.jawmsintegrations.mana_regen_delay}", describe("mana_regen_delay", "percent", "-25"));
        assertEquals("-2.5 ${property.jawmsintegrations.mana_regen}", describe("mana_regen", "flat", "-2.50"));
        assertEquals("0 ${property.jawmsintegrations.spell_efficiency_fire}", describe("spell_efficiency_fire", "flat", "0"));
        // An invalid effect is described by its id followed by the validation message.
        assertEquals("jawmsintegrations:mana (invalid: Unknown mana stat: mana)", describe("mana", "flat", "1"));
    }
}
