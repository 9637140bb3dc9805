/*
 * Registers one Statusworks contribution type for each mana stat id, or two for a stat that
 * supports percent values. The default factory builds inert types that apply to no entity and
 * ignore values. The gameplay side passes its own factory, so the same id list backs both modes. A
 * rejected registration stops the loop by throwing.
 */
package com.veldemex.jawmsintegrations.integration.statusworks;

import com.veldemex.jawmsintegrations.integration.stat.ManaStatProjection;
import com.veldemex.statusworks.api.RegistrationResult;
import com.veldemex.statusworks.api.StatusworksApi;
import com.veldemex.statusworks.api.contribution.ContributionType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.entity.EntityLivingBase;

final class StatusworksAuthoring {
    private StatusworksAuthoring() {}

    static void register() {
        registerTypes(InertType::new);
    }

    /**
     * Ids are registered in typeIds order. The first rejection throws IllegalStateException
     * carrying the id and the API's error, and any later ids stay unregistered.
     */
    static void registerTypes(Function<String, ContributionType> factory) {
        for (String id : typeIds()) {
            RegistrationResult result =
                    StatusworksApi.registerContributionType(factory.apply(id));
            if (!result.isAccepted()) {
                throw new IllegalStateException(id + ": " + result.error());
            }
        }
    }

    /**
     * Each stat adds its flat id first, then its percent id if it has one. The list therefore has
     * one more entry for each percent-capable stat.
     */
    static List<String> typeIds() {
        List<String> ids = new ArrayList<>();
        for (ManaStatProjection.Stat stat : ManaStatProjection.Stat.values()) {
            ids.add(id(stat, false));
            if (stat.supportsPercent()) {
                ids.add(id(stat, true));
            }
        }
        return ids;
    }

    static String id(ManaStatProjection.Stat stat, boolean percent) {
        // For a stat with id "x", this gives "x_flat" or "x_percent" when percent is supported and
        // plain "x" otherwise. The flag is ignored for stats without percent support.
        return stat.getId() + (stat.supportsPercent() ? percent ? "_percent" : "_flat" : "");
    }

    /**
     * A placeholder type that reserves the id while doing nothing. appliesTo is always false, and
     * both value callbacks are empty.
     */
    private static final class InertType implements ContributionType {
        private final String id;

        private InertType(String id) {
            this.id = id;
        }

        @Override
        public String id() {
            return id;
        }

        @Override
        public boolean appliesTo(EntityLivingBase entity) {
            return false;
        }

        @Override
        public void onValue(EntityLivingBase entity, String key, double value) {}

        @Override
        public void onEnd(EntityLivingBase entity, String key) {}
    }
}
