// Stand-in for the Setworks API: a kind of set effect; Setworks validates, applies and withdraws its
// instances on a player, then calls afterGroup once per kind touched by a change of the player's set.
package com.veldemex.setworks.api;

import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;

public interface IEffectKind {
    String id();

    CombinationRule combinationRule();

    /** Null when the params are valid, otherwise the reason. */
    String validate(Map<String, String> params);

    String describe(Map<String, String> params);

    void apply(EntityPlayerMP player, String instanceId, Map<String, String> params);

    void withdraw(EntityPlayerMP player, String instanceId, Map<String, String> params);

    /** The form Setworks calls; by default it ignores the reason. */
    default void withdraw(EntityPlayerMP player, String instanceId, Map<String, String> params,
            WithdrawReason reason) {
        withdraw(player, instanceId, params);
    }

    default void afterGroup(EntityPlayerMP player) {
    }
}
