// Stand-in for the Statusworks API: the static facade over the state the Statusworks @Mod binds at
// each game launch; setValue/endValue are how a status effect adds or ends a keyed value.
package com.veldemex.statusworks.api;

import com.veldemex.statusworks.StatusworksState;
import com.veldemex.statusworks.api.contribution.ContributionType;

import net.minecraft.entity.EntityLivingBase;

public final class StatusworksApi {
    private static StatusworksState state;

    public static void bind(StatusworksState fresh) {
        state = fresh;
    }

    public static RegistrationResult registerContributionType(ContributionType type) {
        return live().register(type);
    }

    /** Null until the Statusworks mod is constructed. */
    public static ContributionService contributions() {
        return state;
    }

    /** False when the type is unknown or does not apply to the entity: nothing happens then. */
    public static boolean setValue(EntityLivingBase entity, String typeId, String key, double value) {
        return live().change(entity, typeId, key, value);
    }

    public static boolean endValue(EntityLivingBase entity, String typeId, String key) {
        return live().change(entity, typeId, key, null);
    }

    private static StatusworksState live() {
        if (state == null) {
            throw new IllegalStateException("Statusworks is not loaded");
        }
        return state;
    }
}
