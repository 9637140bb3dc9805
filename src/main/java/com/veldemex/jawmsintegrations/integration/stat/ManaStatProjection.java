/*
 * Converts per-stat flat and percent totals into a ManaContribution. project reads totals for
 * every Stat from a TotalsSource and checks each amount with invalidAmount. It then replaces
 * rejected amounts with zero while recording a Problem, and maps each stat's kind onto builder
 * fields. Result bundles the contribution, a copy of the raw totals and the problem list.
 */
package com.veldemex.jawmsintegrations.integration.stat;

import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawmsintegrations.Tags;

import electroblob.wizardry.constants.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ManaStatProjection {
    private ManaStatProjection() {}

    /**
     * Selects which builder fields a stat feeds and which limits apply to it.
     */
    private enum Kind { MAXIMUM, REGENERATION, DELAY, EFFICIENCY }

    /** A mana stat, its identifier and how it is projected. */
    public enum Stat {
        /**
         * A null element marks a stat that is not tied to one element. For efficiency this means
         * the global value.
         */
        MAX_MANA("max_mana", Kind.MAXIMUM, null),
        MANA_REGEN("mana_regen", Kind.REGENERATION, null),
        MANA_REGEN_DELAY("mana_regen_delay", Kind.DELAY, null),
        SPELL_EFFICIENCY("spell_efficiency", Kind.EFFICIENCY, null),
        MAGIC("spell_efficiency_magic", Kind.EFFICIENCY, Element.MAGIC),
        FIRE("spell_efficiency_fire", Kind.EFFICIENCY, Element.FIRE),
        ICE("spell_efficiency_ice", Kind.EFFICIENCY, Element.ICE),
        LIGHTNING("spell_efficiency_lightning", Kind.EFFICIENCY, Element.LIGHTNING),
        NECROMANCY("spell_efficiency_necromancy", Kind.EFFICIENCY, Element.NECROMANCY),
        EARTH("spell_efficiency_earth", Kind.EFFICIENCY, Element.EARTH),
        SORCERY("spell_efficiency_sorcery", Kind.EFFICIENCY, Element.SORCERY),
        HEALING("spell_efficiency_healing", Kind.EFFICIENCY, Element.HEALING);

        private final String name;
        private final Kind kind;
        private final Element element;

        Stat(String name, Kind kind, Element element) { this.name = name; this.kind = kind; this.element = element; }

        public String getId() { return Tags.MOD_ID + ":" + name; }

        /**
         * Matches the bare name without the mod prefix that getId adds. Unknown names and null
         * return null.
         */
        public static Stat fromName(String name) {
            for (Stat stat : values()) {
                if (stat.name.equals(name)) return stat;
            }
            return null;
        }

        /** Efficiency stats have no percentage form. */
        public boolean supportsPercent() { return kind != Kind.EFFICIENCY; }

        /**
         * A percent below -100 is rejected. Efficiency flats must be non-negative, and other flats
         * have no practical lower bound.
         */
        public double minimum(boolean percent) {
            return percent ? -100.0D
                    : kind == Kind.EFFICIENCY ? 0.0D : -Double.MAX_VALUE;
        }

        public String unit() { return kind == Kind.DELAY ? "s" : ""; }
    }

    /** Why an aggregate amount was rejected. */
    public enum Reason {
        NON_FINITE, UNSUPPORTED_OPERATION, BELOW_MINIMUM,
        FRACTIONAL_MAXIMUM, MAXIMUM_OUT_OF_RANGE
    }

    public static final class Totals {
        /**
         * Shared all-zero totals for stats that have no amounts.
         */
        public static final Totals ZERO = new Totals(0.0D, 0.0D);
        private final double flat;
        private final double percent;
        public Totals(double flat, double percent) { this.flat = flat; this.percent = percent; }
        public double getFlat() { return flat; }
        public double getPercent() { return percent; }
    }

    /** One individually ignored flat or percent aggregate. */
    public static final class Problem {
        private final Stat stat;
        private final boolean percent;
        private final Reason reason;
        private final double amount;

        private Problem(Stat stat, boolean percent, Reason reason, double amount) {
            this.stat = stat;
            this.percent = percent;
            this.reason = reason;
            this.amount = amount;
        }

        public Stat getStat() { return stat; }
        public boolean isPercent() { return percent; }
        public Reason getReason() { return reason; }
        public double getAmount() { return amount; }

        /**
         * Amount is left out, so problems that differ only in amount are equal. hashCode uses the
         * same three fields.
         */
        @Override public boolean equals(Object other) {
            if (!(other instanceof Problem)) return false;
            Problem problem = (Problem) other;
            return stat == problem.stat
                    && percent == problem.percent && reason == problem.reason;
        }

        @Override public int hashCode() { return Objects.hash(stat, percent, reason); }

        @Override public String toString() {
            return stat.getId() + " " + (percent ? "percent" : "flat")
                    + " " + reason + " (amount=" + amount + ")";
        }
    }

    /** The projected contribution with the source totals and the ignored aggregates. */
    public static final class Result {
        private final ManaContribution contribution;
        private final Map<Stat, Totals> sourceTotals;
        private final List<Problem> problems;

        private Result(ManaContribution contribution, Map<Stat, Totals> sourceTotals, List<Problem> problems) {
            // Empty contributions are replaced by the shared EMPTY constant, which lets callers
            // compare empty results by identity. The copies make the Result independent of the
            // caller's collections.
            this.contribution = contribution.isEmpty() ? ManaContribution.EMPTY : contribution;
            this.sourceTotals = Collections.unmodifiableMap(new EnumMap<Stat, Totals>(sourceTotals));
            this.problems = Collections.unmodifiableList(new ArrayList<Problem>(problems));
        }

        public ManaContribution getContribution() { return contribution; }
        public Map<Stat, Totals> getSourceTotals() { return sourceTotals; }
        public List<Problem> getProblems() { return problems; }
    }

    /** Supplies the flat and percent totals of a stat. */
    @FunctionalInterface
    public interface TotalsSource { Totals read(Stat stat); }

    /**
     * Projects every stat's totals into a contribution; invalid amounts contribute zero.
     */
    public static Result project(TotalsSource source) {
        Objects.requireNonNull(source, "Mana totals source");
        Map<Stat, Totals> raw = new EnumMap<Stat, Totals>(Stat.class);
        List<Problem> problems = new ArrayList<Problem>();
        ManaContribution.Builder builder = ManaContribution.builder();
        for (Stat stat : Stat.values()) {
            // A source that returns null for any stat fails the whole projection with a
            // NullPointerException.
            Totals totals = Objects.requireNonNull(source.read(stat), "Mana stat total");
            raw.put(stat, totals);
            double flat = accepted(stat, false, totals.flat, problems);
            double percent = accepted(stat, true, totals.percent, problems);
            // The sign of the percent chooses the field. For example, -30 on MAX_MANA becomes
            // maximumManaReduction(30), and +30 becomes maximumManaIncrease(30).
            switch (stat.kind) {
                case MAXIMUM:
                    // The cast is exact, because an accepted flat max mana is integral and within
                    // int range, or else it has been replaced by zero.
                    builder.flatMaximumMana((int) flat);
                    if (percent >= 0.0D) builder.maximumManaIncrease(percent);
                    else builder.maximumManaReduction(-percent);
                    break;
                case REGENERATION:
                    builder.flatRegeneration(flat);
                    if (percent >= 0.0D) builder.regenerationIncrease(percent);
                    else builder.regenerationReduction(-percent);
                    break;
                case DELAY:
                    builder.flatLockoutSeconds(flat);
                    if (percent >= 0.0D) builder.lockoutIncrease(percent);
                    else builder.lockoutReduction(-percent);
                    break;
                case EFFICIENCY:
                    // Efficiency uses only the flat amount, and only when it is positive. Zero is
                    // never sent to the builder, and an accepted efficiency flat is never
                    // negative.
                    if (flat > 0.0D) {
                        if (stat.element == null) builder.globalSpellEfficiency(flat);
                        else builder.elementSpellEfficiency(stat.element, flat);
                    }
                    break;
                // Every current Kind has a case, so this branch can only be reached if a new kind
                // is added without one.
                default: throw new IllegalStateException("Unhandled mana stat " + stat);
            }
        }
        return new Result(builder.build(), raw, problems);
    }

    private static double accepted(Stat stat, boolean percent, double amount, List<Problem> problems) {
        // A zero percent on an efficiency stat is tolerated, because a totals source reports zero
        // for stats without percent parts. Any nonzero percent there is rejected, for example 5.0
        // gives UNSUPPORTED_OPERATION and NaN gives NON_FINITE.
        Reason reason = percent && !stat.supportsPercent() && amount == 0.0D
                ? null : invalidAmount(stat, percent, amount);
        if (reason != null) {
            problems.add(new Problem(stat, percent, reason, amount));
            return 0.0D;
        }
        // Normalizes negative zero to positive zero.
        return amount == 0.0D ? 0.0D : amount;
    }

    /** Returns why an amount is invalid for the stat, or null if it is valid. */
    public static Reason invalidAmount(Stat stat, boolean percent, double amount) {
        // Checks run in order and the first match wins. For example, NaN is reported as NON_FINITE
        // even when the operation is also unsupported.
        if (!Double.isFinite(amount)) return Reason.NON_FINITE;
        if (percent && !stat.supportsPercent()) return Reason.UNSUPPORTED_OPERATION;
        // A finite flat max mana, regeneration or delay can never be below -Double.MAX_VALUE. Only
        // percents below -100 and negative efficiency flats fail this check.
        if (amount < stat.minimum(percent)) return Reason.BELOW_MINIMUM;
        // Max mana must fit an int. For example, 12.5 gives FRACTIONAL_MAXIMUM, 3e9 gives
        // MAXIMUM_OUT_OF_RANGE, and -5 is accepted.
        if (stat == Stat.MAX_MANA && !percent) {
            if (amount != Math.rint(amount)) return Reason.FRACTIONAL_MAXIMUM;
            if (amount < Integer.MIN_VALUE || amount > Integer.MAX_VALUE) return Reason.MAXIMUM_OUT_OF_RANGE;
        }
        return null;
    }
}
