// Stand-in for the Setworks API: static facade over the state the Setworks @Mod binds at each launch;
// setActiveEffects is the entry through which the effect instances active on a player change.
package com.veldemex.setworks.api;

import com.veldemex.setworks.SetworksState;

import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;

public final class SetworksApi {
    private static SetworksState state;

    public static void bind(SetworksState fresh) {
        state = fresh;
    }

    public static RegistrationResult registerEffectKind(IEffectKind kind) {
        return live().register(kind);
    }

    /** Makes exactly the valid ones of these instances active; returns instance id -> refusal reason. */
    public static Map<String, String> setActiveEffects(EntityPlayerMP player, Map<String, Effect> effects) {
        return live().setActiveEffects(player, effects);
    }

    private static SetworksState live() {
        if (state == null) {
            throw new IllegalStateException("Setworks is not loaded");
        }
        return state;
    }
}
