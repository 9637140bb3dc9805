/*
 * Defines the additive mana effect kind that Setworks combines with CombinationRule.SUM, parsing
 * and describing its stat, operation and amount parameters. register() submits an instance to
 * Setworks and returns a deferred activation that builds SetworksGameplay around the same
 * instance. Until activation installs Callbacks, apply, withdraw and afterGroup do nothing, so
 * definitions can be validated with no gameplay attached.
 */
package com.veldemex.jawmsintegrations.integration.setworks;

import com.veldemex.jawmsintegrations.Tags;
import com.veldemex.jawmsintegrations.integration.stat.ManaStatProjection;
import com.veldemex.setworks.api.CombinationRule;
import com.veldemex.setworks.api.IEffectKind;
import com.veldemex.setworks.api.RegistrationResult;
import com.veldemex.setworks.api.SetworksApi;
import com.veldemex.setworks.api.WithdrawReason;

import java.math.BigDecimal;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;

/** Additively grouped mana definitions. The gameplay callbacks are installed after activation. */
final class SetworksManaEffect implements IEffectKind {
    /**
     * Receives the runtime effect events once activation succeeds.
     */
    interface Callbacks {
        void apply(EntityPlayerMP player, String instanceId, Map<String, String> params);

        void withdraw(EntityPlayerMP player, String instanceId, WithdrawReason reason);

        void afterGroup(EntityPlayerMP player);
    }

    /** Parsed mana effect parameters. */
    static final class Parameters {
        /**
         * Parsed values; amount is the double form of the exact decimal the author wrote.
         */
        final ManaStatProjection.Stat stat;
        final boolean percent;
        final double amount;

        private Parameters(ManaStatProjection.Stat stat, boolean percent, double amount) {
            this.stat = stat;
            this.percent = percent;
            this.amount = amount;
        }
    }

    /**
     * Stays null when activation is never run or fails before install.
     */
    private Callbacks callbacks;

    /**
     * A rejected registration throws IllegalStateException with Setworks' message, which the
     * bootstrap records as a failure.
     */
    static SetworksBootstrap.Authoring register() {
        SetworksManaEffect effect = new SetworksManaEffect();
        RegistrationResult result = SetworksApi.registerEffectKind(effect);
        if (!result.isOk()) {
            throw new IllegalStateException(result.message());
        }
        // The returned step reuses this same registered instance, so installed callbacks reach the
        // object Setworks calls.
        return () -> SetworksGameplay.activate(effect);
    }

    void install(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public String id() {
        return Tags.MOD_ID + ":mana";
    }

    @Override
    public CombinationRule combinationRule() {
        return CombinationRule.SUM;
    }

    /**
     * Returns null when parsing succeeds, otherwise the parse error message.
     */
    @Override
    public String validate(Map<String, String> params) {
        try {
            parse(params);
            return null;
        } catch (IllegalArgumentException exception) {
            return exception.getMessage();
        }
    }

    @Override
    public String describe(Map<String, String> params) {
        try {
            Parameters effect = parse(params);
            // Renders the amount without trailing zeros or exponent, e.g. 2.50 becomes "2.5" and
            // 1E+2 becomes "100".
            String amount = BigDecimal.valueOf(effect.amount).stripTrailingZeros().toPlainString();
            String unit = effect.stat.unit();
            String suffix = unit.isEmpty() ? "" : " " + unit;
            // Only positive amounts get "+"; negatives keep their own "-" and zero has no sign. A
            // percent amount of 2.5 on a stat with id "a:b" describes as "+2.5% ${property.a.b}",
            // while flat amounts append the stat unit when it is not empty.
            String sign = effect.amount > 0 ? "+" : "";
            return sign + amount + (effect.percent ? "%" : suffix) + " ${property."
                + effect.stat.getId().replace(':', '.') + "}";
        } catch (IllegalArgumentException exception) {
            // Invalid parameters are described with the id and the reason instead of throwing.
            return id() + " (invalid: " + exception.getMessage() + ")";
        }
    }

    @Override
    public void apply(EntityPlayerMP player, String instanceId, Map<String, String> params) {
        if (callbacks != null) {
            callbacks.apply(player, instanceId, params);
        }
    }

    /**
     * The three-argument form treats the withdrawal as ENDED.
     */
    @Override
    public void withdraw(EntityPlayerMP player, String instanceId, Map<String, String> params) {
        withdraw(player, instanceId, params, WithdrawReason.ENDED);
    }

    @Override
    public void withdraw(
        EntityPlayerMP player,
        String instanceId,
        Map<String, String> params,
        WithdrawReason reason) {
        if (callbacks != null) {
            callbacks.withdraw(player, instanceId, reason);
        }
    }

    @Override
    public void afterGroup(EntityPlayerMP player) {
        if (callbacks != null) {
            callbacks.afterGroup(player);
        }
    }

    /**
     * Throws IllegalArgumentException for every rejection, which validate and describe turn into
     * messages.
     */
    static Parameters parse(Map<String, String> params) {
        // Exactly three entries are required, so any extra key fails even when stat, operation and
        // amount are present.
        if (params == null || params.size() != 3 || params.get("stat") == null
            || params.get("operation") == null || params.get("amount") == null) {
            throw new IllegalArgumentException("Expected exactly stat, operation and amount");
        }
        ManaStatProjection.Stat stat = ManaStatProjection.Stat.fromName(params.get("stat"));
        if (stat == null) {
            throw new IllegalArgumentException("Unknown mana stat: " + params.get("stat"));
        }
        String operation = params.get("operation");
        if (!"flat".equals(operation) && !"percent".equals(operation)) {
            throw new IllegalArgumentException("Expected operation flat or percent: " + operation);
        }
        boolean percent = "percent".equals(operation);
        BigDecimal authored;
        try {
            // The value is trimmed, so " 12.5 " parses; text such as "NaN" or "Infinity" makes the
            // BigDecimal constructor throw.
            authored = new BigDecimal(params.get("amount").trim());
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Expected a finite numeric amount", exception);
        }
        double amount = authored.doubleValue();
        // The range check uses the double value, while the minimum check below compares the exact
        // authored decimal.
        ManaStatProjection.Reason reason = ManaStatProjection.invalidAmount(stat, percent, amount);
        if (reason != null) {
            throw new IllegalArgumentException("Invalid amount for " + stat.getId() + ": " + reason);
        }
        // The minimum applies to percent operations and to stats without percent support; flat
        // amounts on percent-capable stats skip it.
        if ((percent || !stat.supportsPercent()) && authored.compareTo(BigDecimal.valueOf(stat.minimum(percent))) < 0) {
            throw new IllegalArgumentException("Amount is below the minimum for " + stat.getId());
        }
        // Flat maximum mana must fit an int with no fractional part: "10" and "10.0" pass, while
        // "10.5" or "3000000000" fail.
        if (stat == ManaStatProjection.Stat.MAX_MANA && !percent) {
            try {
                authored.intValueExact();
            } catch (ArithmeticException exception) {
                throw new IllegalArgumentException("Flat maximum mana must be a whole signed integer", exception);
            }
        }
        return new Parameters(stat, percent, amount);
    }
}
