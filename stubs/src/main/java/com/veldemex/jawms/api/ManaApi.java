// Stand-in for the JAWMS mana API facade: static entry points over the ManaState that the JAWMS mod
// binds at construction, so every game launch starts fresh.
package com.veldemex.jawms.api;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;

public final class ManaApi {
    public static final String API_VERSION = "1.10";
    private static volatile ManaState state;

    private ManaApi() {}

    /** Both throw IllegalArgumentException for a player without a mana profile. */
    public interface ManaService {
        int getCurrentMana(EntityPlayer player);
        int getMaximumMana(EntityPlayer player);
    }

    public static void bind(ManaState fresh) { state = fresh; }

    /** The register methods throw IllegalStateException for a taken id or a frozen window. */
    public static void registerContextualProvider(ResourceLocation id, IContextualManaModifierProvider provider) {
        ManaState bound = bound();
        bound.register(bound.sources, id, provider);
    }

    public static void registerCastCostParticipant(ResourceLocation id, ICastCostParticipant participant) {
        ManaState bound = bound();
        bound.register(bound.participants, id, participant);
    }

    public static ManaReadinessProvider registerReadinessProvider(ResourceLocation id) {
        return registerReadinessProvider(id, null);
    }

    /** Without a verifier, a recorded candidate is accepted at once. */
    public static ManaReadinessProvider registerReadinessProvider(ResourceLocation id,
                                                                  ManaFirstAcceptanceVerifier verifier) {
        ManaState bound = bound();
        return bound.register(bound.sources, id, new ManaReadinessProvider(bound, id, verifier));
    }

    public static boolean isProviderRegistrationFrozen() { return bound().frozen; }
    public static ManaProfileReadiness getProfileReadiness(EntityPlayer player) { return bound().readiness(player); }
    public static ManaProfileExplanation explainManaProfile(EntityPlayer player) { return bound().explain(player); }
    public static ManaService getManaService() { return bound(); }
    public static void markModifierCacheDirty(EntityPlayer player) { bound().markDirty(player); }
    public static ConfiguredFlaskSnapshot getConfiguredFlaskSnapshot() { return bound().flasks; }

    /**
     * The cast entry: one attempt (see ManaState.cast); a continuous cast makes one per tick under one
     * useId (null: a new use). A player without a profile casts with untracked mana.
     */
    public static CastAttemptOutcome cast(ResourceLocation spellId, EntityPlayer player, ItemStack stack, EnumHand hand,
                                          int manaCost, boolean continuous, String useId) {
        return bound().cast(spellId, player, stack, hand, manaCost, continuous, useId);
    }

    private static ManaState bound() {
        ManaState current = state;
        if (current == null) throw new IllegalStateException("JAWMS mana API is not bound");
        return current;
    }
}
