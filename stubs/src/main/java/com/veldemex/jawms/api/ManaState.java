// Stand-in for the JAWMS mod's state behind ManaApi (not part of the real API): registries, a profile
// per server player object (readiness slots, contextual cache, mana pool) and the cast pipeline.
package com.veldemex.jawms.api;

import static com.veldemex.jawms.api.CastAttemptOutcome.Status.*;

import com.veldemex.jawms.api.CastParticipantOutcome.Failure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.util.FakePlayer;

public final class ManaState implements ManaApi.ManaService {
    final Map<ResourceLocation, Object> sources = new LinkedHashMap<>(); // contextual and readiness providers
    final Map<ResourceLocation, ICastCostParticipant> participants = new LinkedHashMap<>();
    final ConfiguredFlaskSnapshot flasks = new ConfiguredFlaskSnapshot(1);
    volatile boolean frozen;
    private final List<ManaReadinessProvider> providers = new ArrayList<>();
    private final Map<UUID, Profile> profiles = new HashMap<>();
    long revisions; // shared by all slots: each receipt's revision exceeds every earlier one

    public void freeze() { frozen = true; }

    /** A new server player object gets a new profile and generation; FakePlayers and client worlds none. */
    public void join(EntityPlayer player) {
        if (player instanceof EntityPlayerMP && !(player instanceof FakePlayer) && player.field_70170_p != null
                && !player.field_70170_p.field_72995_K && profile(player) == null) {
            profiles.put(player.func_110124_au(), new Profile(player));
        }
    }

    public void leave(EntityPlayer player) {
        if (profile(player) != null) profiles.remove(player.func_110124_au());
    }

    <T> T register(Map<ResourceLocation, ? super T> registry, ResourceLocation id, T value) {
        if (frozen || registry.containsKey(id)) throw new IllegalStateException((frozen ? "Frozen: " : "Taken: ") + id);
        registry.put(Objects.requireNonNull(id), Objects.requireNonNull(value));
        if (value instanceof ManaReadinessProvider) providers.add((ManaReadinessProvider) value);
        profiles.values().forEach(profile -> profile.contextual = null);
        return value;
    }

    Profile profile(EntityPlayer player) {
        Profile profile = player == null ? null : profiles.get(player.func_110124_au());
        return profile != null && profile.player == player ? profile : null;
    }

    /** The profile, once its verifiers were asked about each recorded candidate not yet accepted. */
    private Profile read(EntityPlayer player) {
        Profile profile = profile(player);
        if (profile == null || profile.verifying) return profile;
        for (ManaReadinessProvider provider : providers) {
            Slot slot = profile.slot(provider.id);
            if (provider.verifier == null || slot.applied != null || slot.candidate == null) continue;
            profile.verifying = true; // publications answer BUSY meanwhile, so the slot stays as asked
            try {
                if (provider.verifier.verify(player, profile.generation, slot.revision, slot.candidate)) {
                    slot.applied = slot.candidate;
                }
            } finally {
                profile.verifying = false;
            }
        }
        return profile;
    }

    ManaProfileReadiness readiness(EntityPlayer player) {
        Profile profile = read(player);
        if (providers.isEmpty()) return ManaProfileReadiness.LEGACY;
        if (profile == null) return ManaProfileReadiness.UNAVAILABLE;
        for (ManaReadinessProvider provider : providers) {
            if (profile.slot(provider.id).applied == null) return ManaProfileReadiness.PENDING;
        }
        return ManaProfileReadiness.READY;
    }

    ManaProfileExplanation explain(EntityPlayer player) {
        Profile profile = read(player);
        List<ManaContributionExplanation> entries = new ArrayList<>();
        if (profile != null) sources.forEach((id, source) -> {
            Slot slot = source instanceof ManaReadinessProvider ? profile.slot(id) : new Slot();
            entries.add(new ManaContributionExplanation(id, source instanceof ManaReadinessProvider ? slot.applied
                    : contextual(profile).get(id), slot.revision != 0 && slot.candidate == null));
        });
        return new ManaProfileExplanation(entries);
    }

    void markDirty(EntityPlayer player) {
        Profile profile = profile(player);
        if (profile != null) profile.contextual = null;
    }

    /** Providers are asked again only after markDirty or a registration. */
    private Map<ResourceLocation, ManaContribution> contextual(Profile profile) {
        if (profile.contextual == null) {
            Map<ResourceLocation, ManaContribution> result = new LinkedHashMap<>();
            sources.forEach((id, source) -> {
                if (source instanceof IContextualManaModifierProvider) {
                    result.put(id, ((IContextualManaModifierProvider) source).getContribution(profile.player));
                }
            });
            profile.contextual = result;
        }
        return profile.contextual;
    }

    /** (100 + flat maximums) * (1 + (increases - reductions) / 100) over accepted and contextual contributions. */
    @Override
    public int getMaximumMana(EntityPlayer player) { return maximum(pool(player)); }

    /** Starts full, spent by casts, capped by the maximum; the stand-in does not regenerate. */
    @Override
    public int getCurrentMana(EntityPlayer player) { return current(pool(player)); }

    private Profile pool(EntityPlayer player) {
        Profile profile = read(player);
        if (profile == null) throw new IllegalArgumentException("No JAWMS mana profile");
        return profile;
    }

    private int maximum(Profile profile) {
        List<ManaContribution> all = new ArrayList<>(contextual(profile).values());
        profile.slots.values().forEach(slot -> { if (slot.applied != null) all.add(slot.applied); });
        double flat = 100;
        double percent = 0;
        for (ManaContribution each : all) {
            flat += each.getFlatMaximumMana();
            percent += each.getMaximumManaIncrease() - each.getMaximumManaReduction();
        }
        return (int) Math.max(0, Math.floor(flat * Math.max(0, 1 + percent / 100)));
    }

    private int current(Profile profile) {
        int maximum = maximum(profile);
        return profile.mana = profile.mana < 0 ? maximum : Math.min(profile.mana, maximum);
    }

    /**
     * Participants prepare in registration order until one refuses or throws; then the mana is
     * checked and spent, the effect runs, and each reservation is validated and settled. Reservations
     * of an attempt that ended early are released. Every participant hears the outcome.
     */
    CastAttemptOutcome cast(ResourceLocation spellId, EntityPlayer player, ItemStack stack, EnumHand hand,
                            int manaCost, boolean continuous, String useId) {
        if (manaCost < 0) throw new IllegalArgumentException("Mana cost " + manaCost);
        Objects.requireNonNull(spellId, "spellId");
        Objects.requireNonNull(player, "player");
        CastAttemptContext context = new CastAttemptContext(spellId, player, stack, hand, continuous,
                UUID.randomUUID().toString(), useId != null ? useId : UUID.randomUUID().toString());
        List<CastParticipantOutcome> parts = new ArrayList<>();
        participants.forEach((id, participant) -> parts.add(new CastParticipantOutcome(id, participant)));
        CastAttemptOutcome.Status status = null;
        for (int i = 0; i < parts.size() && status == null; i++) {
            CastParticipantOutcome part = parts.get(i);
            try {
                CastCostPreparation preparation = part.participant.prepare(context);
                part.status = preparation.status;
                part.held = preparation.reservation;
                if (part.status == CastParticipantOutcome.Status.REFUSED) status = REFUSED;
            } catch (RuntimeException failure) {
                part.fault(Failure.PREPARE);
                status = PREPARATION_FAULT;
            }
        }
        Profile profile = read(player);
        int paid = 0;
        if (status == null && profile != null) {
            if (current(profile) < manaCost) status = INSUFFICIENT_MANA;
            else profile.mana -= paid = manaCost;
        }
        boolean invoked = status == null; // the stand-in's spell effect runs here and succeeds
        // Release reasons are named after the status that ends an attempt early.
        CastCostReleaseReason early = invoked ? null : CastCostReleaseReason.valueOf(status.name());
        if (invoked) status = SUCCESS;
        for (CastParticipantOutcome part : parts) {
            Failure step = Failure.VALIDATE;
            try {
                if (part.held == null) continue;
                if (!invoked) {
                    status = release(part, early, status);
                } else if (!part.held.isValid()) {
                    part.status = CastParticipantOutcome.Status.INVALIDATED;
                    status = status.worst(INVALID_AFTER_EFFECT);
                    status = release(part, CastCostReleaseReason.INVALID_AFTER_EFFECT, status);
                } else {
                    step = Failure.SETTLE;
                    CastCostSettlement settlement = part.held.settle();
                    part.status = settlement.kind;
                    part.amount = settlement.amount;
                    part.stop = settlement.stop;
                    if (settlement.kind == CastParticipantOutcome.Status.INVALIDATED) {
                        status = status.worst(INVALID_AFTER_EFFECT);
                    }
                }
            } catch (RuntimeException failure) { // a reservation whose settle threw is not released
                part.fault(step);
                status = status.worst(SETTLEMENT_FAULT);
                if (step == Failure.VALIDATE) {
                    status = release(part, CastCostReleaseReason.SETTLEMENT_FAULT, status);
                }
            }
        }
        CastAttemptOutcome outcome = new CastAttemptOutcome(context, status, parts, invoked, profile != null, paid);
        for (CastParticipantOutcome part : parts) {
            try {
                part.participant.onAttemptResolved(outcome);
            } catch (RuntimeException failure) {
                // the outcome is final; a listener's failure changes nothing
            }
        }
        return outcome;
    }

    private static CastAttemptOutcome.Status release(CastParticipantOutcome part, CastCostReleaseReason reason,
                                                     CastAttemptOutcome.Status status) {
        try {
            part.held.release(reason);
            return status;
        } catch (RuntimeException failure) {
            part.fault(Failure.RELEASE);
            return status.worst(CLEANUP_FAULT);
        }
    }

    static final class Profile {
        final EntityPlayer player;
        final ManaProfileGeneration generation = new ManaProfileGeneration();
        final Map<ResourceLocation, Slot> slots = new HashMap<>();
        Map<ResourceLocation, ManaContribution> contextual;
        int mana = -1; // full until first read
        boolean verifying;

        Profile(EntityPlayer player) { this.player = player; }

        Slot slot(ResourceLocation id) { return slots.computeIfAbsent(id, ignored -> new Slot()); }
    }

    /** One readiness provider's state in one profile; revision 0: nothing recorded yet. */
    static final class Slot {
        long revision;
        ManaContribution candidate; // null while suspended
        ManaContribution applied; // null until first accepted; then updates apply at once
    }
}
