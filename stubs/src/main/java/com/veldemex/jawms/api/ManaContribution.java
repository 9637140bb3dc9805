// Stand-in for the JAWMS mana API: an immutable set of mana modifiers from one source (percent fields
// in percent). Cost multipliers and regeneration permissions keep their defaults in the stand-in.
package com.veldemex.jawms.api;

import electroblob.wizardry.constants.Element;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class ManaContribution {
    private static final String[] NAMES = {"flatMaximumMana", "maximumManaIncrease", "maximumManaReduction",
            "flatRegeneration", "regenerationIncrease", "regenerationReduction", "flatLockoutSeconds",
            "lockoutIncrease", "lockoutReduction", "globalSpellEfficiency"};
    public static final ManaContribution EMPTY = builder().build();

    private final double[] values;
    private final Map<Element, Double> efficiency;

    private ManaContribution(Builder builder) {
        values = builder.values.clone();
        efficiency = Collections.unmodifiableMap(new EnumMap<Element, Double>(builder.efficiency));
    }

    public static Builder builder() { return new Builder(); }

    public int getFlatMaximumMana() { return (int) values[0]; }
    public double getMaximumManaIncrease() { return values[1]; }
    public double getMaximumManaReduction() { return values[2]; }
    public double getFlatRegeneration() { return values[3]; }
    public double getRegenerationIncrease() { return values[4]; }
    public double getRegenerationReduction() { return values[5]; }
    public double getFlatLockoutSeconds() { return values[6]; }
    public double getLockoutIncrease() { return values[7]; }
    public double getLockoutReduction() { return values[8]; }
    public double getGlobalSpellEfficiency() { return values[9]; }
    public Map<Element, Double> getElementSpellEfficiency() { return efficiency; }
    public double getGlobalSpellCostMultiplier() { return 1.0; }
    public Map<Element, Double> getElementSpellCostMultipliers() { return Collections.emptyMap(); }
    public boolean canRegenerateDuringPostCastLockout() { return false; }
    public boolean canRegenerateDuringContinuousCasting() { return false; }
    public boolean isEmpty() { return equals(EMPTY); }

    @Override
    public boolean equals(Object other) {
        return other instanceof ManaContribution && Arrays.equals(values, ((ManaContribution) other).values)
                && efficiency.equals(((ManaContribution) other).efficiency);
    }

    @Override
    public int hashCode() { return 31 * Arrays.hashCode(values) + efficiency.hashCode(); }

    /** Only fields that differ from their defaults, e.g. "ManaContribution{flatMaximumMana=10}". */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < NAMES.length; i++) {
            if (values[i] == 0) continue;
            text.append(", ").append(NAMES[i]).append('=');
            if (i == 0) text.append((int) values[0]);
            else text.append(values[i]);
        }
        if (!efficiency.isEmpty()) text.append(", elementSpellEfficiency=").append(efficiency);
        return "ManaContribution{" + text.substring(Math.min(2, text.length())) + "}";
    }

    /**
     * Setters replace. Flat amounts may be negative, percents and efficiencies not; non-finite
     * amounts are refused (IllegalArgumentException). A zero element efficiency is dropped.
     */
    public static final class Builder {
        private final double[] values = new double[NAMES.length];
        private final Map<Element, Double> efficiency = new EnumMap<>(Element.class);

        private Builder() {}

        public Builder flatMaximumMana(int amount) { return set(0, amount, true); }
        public Builder maximumManaIncrease(double percent) { return set(1, percent, false); }
        public Builder maximumManaReduction(double percent) { return set(2, percent, false); }
        public Builder flatRegeneration(double amount) { return set(3, amount, true); }
        public Builder regenerationIncrease(double percent) { return set(4, percent, false); }
        public Builder regenerationReduction(double percent) { return set(5, percent, false); }
        public Builder flatLockoutSeconds(double seconds) { return set(6, seconds, true); }
        public Builder lockoutIncrease(double percent) { return set(7, percent, false); }
        public Builder lockoutReduction(double percent) { return set(8, percent, false); }
        public Builder globalSpellEfficiency(double amount) { return set(9, amount, false); }

        public Builder elementSpellEfficiency(Element element, double amount) {
            check(element.name(), amount, false);
            if (amount == 0) efficiency.remove(element);
            else efficiency.put(element, amount);
            return this;
        }

        public ManaContribution build() { return new ManaContribution(this); }

        private Builder set(int index, double value, boolean signed) {
            check(NAMES[index], value, signed);
            values[index] = value + 0.0; // -0.0 becomes 0.0, so equal values compare and hash alike
            return this;
        }

        private static void check(String name, double value, boolean signed) {
            if (!Double.isFinite(value) || !signed && value < 0) {
                throw new IllegalArgumentException(name + " = " + value);
            }
        }
    }
}
