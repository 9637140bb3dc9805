/*
 * Exposes each player's Setworks mana status to Minecraft code. inspect returns a detail text
 * together with the applied contribution, which may be null, and serverStopped is the
 * server-shutdown hook.
 */
package com.veldemex.jawmsintegrations.integration.setworks;

import com.veldemex.jawms.api.ManaContribution;

import net.minecraft.entity.player.EntityPlayer;

/** Minecraft-facing access to per-player Setworks mana status. */
public interface SetworksSourceAccess {
    final class PlayerStatus {
        private final String detail;
        private final ManaContribution applied;

        /**
         * Package-private, so only this package creates statuses.
         */
        PlayerStatus(String detail, ManaContribution applied) {
            this.detail = detail;
            this.applied = applied;
        }

        public String getDetail() {
            return detail;
        }

        public ManaContribution getApplied() {
            return applied;
        }
    }

    PlayerStatus inspect(EntityPlayer player);

    void serverStopped();
}
