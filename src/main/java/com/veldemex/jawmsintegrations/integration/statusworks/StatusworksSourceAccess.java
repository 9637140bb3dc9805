/*
 * Lets other code ask about one player's contribution status and report that the server stopped;
 * PlayerStatus bundles a text detail with the expected and applied contributions, and its
 * constructor is package-private, so only this package builds one.
 */
package com.veldemex.jawmsintegrations.integration.statusworks;

import com.veldemex.jawms.api.ManaContribution;

import net.minecraft.entity.player.EntityPlayer;

public interface StatusworksSourceAccess {
    PlayerStatus inspect(EntityPlayer player);

    void serverStopped();

    final class PlayerStatus {
        public final String detail;
        public final ManaContribution expected;
        public final ManaContribution applied;

        PlayerStatus(String detail, ManaContribution expected, ManaContribution applied) {
            this.detail = detail;
            this.expected = expected;
            this.applied = applied;
        }
    }
}
