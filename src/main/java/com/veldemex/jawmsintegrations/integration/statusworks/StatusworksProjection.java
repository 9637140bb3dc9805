/*
 * Turns one contribution group per stat into a single ManaContribution. read asks the supplied
 * lookup for each stat's flat group, and for its percent group when the stat supports one, sums
 * each group's accepted values, and passes the totals to ManaStatProjection.project. A group that
 * is not AVAILABLE, or that holds an unrecognised key or a null value, makes the whole read
 * unverified with no contribution; out-of-range amounts are only dropped and recorded as problems,
 * capped at MAX_PROBLEMS. StatusworksPublication uses same to check that a published contribution
 * still equals what a fresh read computes.
 */
package com.veldemex.jawmsintegrations.integration.statusworks;

import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawmsintegrations.integration.stat.ManaStatProjection;
import com.veldemex.statusworks.api.contribution.ContributionGroup;
import com.veldemex.statusworks.api.contribution.GroupAvailability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

final class StatusworksProjection {
    /**
     * One or more non-whitespace characters, then '#', then one or more digits, e.g. "a#12"; "a#"
     * does not match because digits are required.
     */
    private static final String DEFINITION = "\\S+#[0-9]+";
    /**
     * matches() must cover the whole key, so "status:a#1" and "pool:a#1" are summed but
     * "status:a#1x" is rejected.
     */
    private static final Pattern VALUE_KEY = Pattern.compile("(status|pool):" + DEFINITION);
    private static final Pattern MARK_KEY = Pattern.compile(
            "mark:" + DEFINITION + "@(source|target):"
                    + "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    private static final int MAX_PROBLEMS = 16;

    private StatusworksProjection() {}

    /**
     * Reading stops at the first stat whose flat or percent group fails, so later stats are never
     * read and problems gathered so far are discarded by Read.unverified. Stats without percent
     * support get a percent total of 0.0.
     */
    static Read read(Function<String, ContributionGroup> groups) {
        Map<ManaStatProjection.Stat, ManaStatProjection.Totals> totals =
                new EnumMap<>(ManaStatProjection.Stat.class);
        List<String> problems = new ArrayList<>();
        for (ManaStatProjection.Stat stat : ManaStatProjection.Stat.values()) {
            Field flat = readField(groups, stat, false, problems);
            if (flat.failure != null) return Read.unverified(flat.failure);
            double percent = 0.0;
            if (stat.supportsPercent()) {
                Field result = readField(groups, stat, true, problems);
                if (result.failure != null) return Read.unverified(result.failure);
                percent = result.amount;
            }
            totals.put(stat, new ManaStatProjection.Totals(flat.amount, percent));
        }

        // Every stat was put into totals above, so totals::get never yields null here. Aggregate
        // problems are added after the per-value ones and share the same cap.
        ManaStatProjection.Result projection = ManaStatProjection.project(totals::get);
        for (ManaStatProjection.Problem problem : projection.getProblems()) {
            addProblem(problems, StatusworksAuthoring.id(problem.getStat(), problem.isPercent())
                    + " aggregate " + problem.getReason());
        }
        // A null failure marks the read as verified; problems are returned unmodifiable.
        return new Read(projection.getContribution(), null,
                Collections.unmodifiableList(problems));
    }

    private static Field readField(Function<String, ContributionGroup> groups,
            ManaStatProjection.Stat stat, boolean percent, List<String> problems) {
        String id = StatusworksAuthoring.id(stat, percent);
        ContributionGroup group = groups.apply(id);
        // Any state other than AVAILABLE, PENDING and UPDATING included, fails with the state name
        // then the id, e.g. "PENDING " followed by the id.
        if (group.availability() != GroupAvailability.AVAILABLE) {
            return new Field(0.0, group.availability() + " " + id);
        }

        // Sorting the copy by key, nulls first, makes the summation order, and so floating-point
        // rounding and the order of reported problems, independent of the map's iteration order; a
        // null key is reached first and fails the group at once.
        List<Map.Entry<String, Double>> values = new ArrayList<>(group.values().entrySet());
        values.sort(Map.Entry.comparingByKey(Comparator.nullsFirst(Comparator.naturalOrder())));
        double sum = 0.0;
        for (Map.Entry<String, Double> entry : values) {
            String key = entry.getKey();
            // Mark entries are skipped whatever their value, even null.
            if (key != null && MARK_KEY.matcher(key).matches()) continue;
            if (key == null || !VALUE_KEY.matcher(key).matches() || entry.getValue() == null) {
                return new Field(0.0, "UNKNOWN_ORIGIN " + id + " " + abbreviated(key));
            }
            double amount = entry.getValue();
            // A non-null reason rejects only this entry and the rest are still summed: values 2.0,
            // an invalid one and 3.0 give 5.0 plus one problem.
            ManaStatProjection.Reason reason = ManaStatProjection.invalidAmount(stat, percent, amount);
            if (reason != null) {
                addProblem(problems, id + " " + abbreviated(key) + " " + reason);
                continue;
            }
            sum += amount;
        }
        return new Field(sum, null);
    }

    private static void addProblem(List<String> problems, String problem) {
        // Once MAX_PROBLEMS entries are stored, later problems are dropped without notice.
        if (problems.size() < MAX_PROBLEMS) problems.add(problem);
    }

    /**
     * Control characters become '?' and keys longer than 160 characters are cut to 160 plus "...",
     * keeping problem text on one line and bounded in length.
     */
    private static String abbreviated(String key) {
        if (key == null) return "<null>";
        String sanitized = key.replaceAll("[\\p{Cntrl}]", "?");
        return sanitized.length() <= 160 ? sanitized
                : sanitized.substring(0, 160) + "...";
    }

    /**
     * The same reference, both null included, is equal; exactly one null is unequal. Scalars are
     * compared with == and the element maps with equals, so equality is exact with no tolerance.
     */
    static boolean same(ManaContribution left, ManaContribution right) {
        if (left == right) return true;
        if (left == null || right == null) return false;
        return left.getFlatMaximumMana() == right.getFlatMaximumMana()
                && left.getMaximumManaIncrease() == right.getMaximumManaIncrease()
                && left.getMaximumManaReduction() == right.getMaximumManaReduction()
                && left.getFlatRegeneration() == right.getFlatRegeneration()
                && left.getRegenerationIncrease() == right.getRegenerationIncrease()
                && left.getRegenerationReduction() == right.getRegenerationReduction()
                && left.getFlatLockoutSeconds() == right.getFlatLockoutSeconds()
                && left.getLockoutIncrease() == right.getLockoutIncrease()
                && left.getLockoutReduction() == right.getLockoutReduction()
                && left.getGlobalSpellEfficiency() == right.getGlobalSpellEfficiency()
                && left.getElementSpellEfficiency().equals(right.getElementSpellEfficiency())
                && left.getGlobalSpellCostMultiplier() == right.getGlobalSpellCostMultiplier()
                && left.getElementSpellCostMultipliers()
                .equals(right.getElementSpellCostMultipliers())
                && left.canRegenerateDuringPostCastLockout()
                == right.canRegenerateDuringPostCastLockout()
                && left.canRegenerateDuringContinuousCasting()
                == right.canRegenerateDuringContinuousCasting();
    }

    /**
     * When failure is non-null the amount is 0.0 and carries no meaning.
     */
    private static final class Field {
        final double amount;
        final String failure;

        Field(double amount, String failure) {
            this.amount = amount;
            this.failure = failure;
        }
    }

    /**
     * Either failure is set with a null contribution and no problems, or failure is null and
     * contribution holds the projection.
     */
    static final class Read {
        final ManaContribution contribution;
        final String failure;
        final List<String> problems;

        Read(ManaContribution contribution, String failure, List<String> problems) {
            this.contribution = contribution;
            this.failure = failure;
            this.problems = problems;
        }

        static Read unverified(String reason) {
            return new Read(null, reason, Collections.emptyList());
        }
    }
}
