// Stand-in for JASS's state: a stamina pool per real server player (maximum 100, starts full),
// claims on it, and the item value providers with their registration window.
package com.veldemex.jass;

import com.veldemex.jass.api.IItemValueProvider;
import com.veldemex.jass.api.IStaminaService;
import com.veldemex.jass.api.PreparationResult;
import com.veldemex.jass.api.PreparedStaminaAction;
import com.veldemex.jass.api.SettlementOutcome;
import com.veldemex.jass.api.SettlementResult;
import com.veldemex.jass.api.StaminaPublicState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.util.FakePlayer;

public final class StaminaService implements IStaminaService {
    public static final double MAXIMUM = 100.0;
    private final Map<UUID, double[]> pools = new HashMap<>(); // player -> {stamina, debt}
    private final Map<ResourceLocation, IItemValueProvider> providers = new LinkedHashMap<>();
    private volatile boolean frozen;

    public boolean isFrozen() { return frozen; }
    public void freeze() { frozen = true; }

    public synchronized void register(ResourceLocation id, IItemValueProvider provider) {
        if (id == null || provider == null) throw new IllegalArgumentException("Id and provider required");
        if (frozen) throw new IllegalStateException("JASS provider registration is frozen");
        if (providers.putIfAbsent(id, provider) != null) {
            throw new IllegalStateException("Duplicate provider " + id);
        }
    }

    /** Asks the providers in registration order (outside the lock) until one owns the use. */
    public boolean isBowUseOwned(ItemStack stack) {
        List<IItemValueProvider> asked;
        synchronized (this) { asked = new ArrayList<>(providers.values()); }
        for (IItemValueProvider provider : asked) if (provider.ownsBowUse(stack)) return true;
        return false;
    }

    @Override
    public synchronized StaminaPublicState getState(EntityPlayer player) { return state(pool(player)); }

    /** Sets stamina (at most the maximum); a negative value empties the pool into that much debt. */
    public synchronized StaminaPublicState setStamina(EntityPlayer player, double stamina) {
        if (!Double.isFinite(stamina)) throw new IllegalArgumentException("Stamina " + stamina);
        double[] pool = pool(player);
        if (pool != null) {
            pool[0] = Math.min(MAXIMUM, Math.max(0.0, stamina));
            pool[1] = Math.max(0.0, -stamina);
        }
        return state(pool);
    }

    @Override
    public synchronized boolean checkActionStart(EntityPlayer player, ResourceLocation action,
                                                 ItemStack stack, EnumHand hand) {
        return canStart(pool(player), action);
    }

    @Override
    public PreparedStaminaAction prepareDiscreteAction(EntityPlayer player, ResourceLocation action, double price,
                                                       boolean force, ItemStack stack, EnumHand hand) {
        return prepare(player, action, price, force);
    }

    @Override
    public PreparedStaminaAction prepareContinuousTick(EntityPlayer player, ResourceLocation action, double price,
                                                       boolean force, ItemStack stack, EnumHand hand) {
        return prepare(player, action, price / 20.0, force);
    }

    /** Force skips the start check; a player without a session is not metered and owes nothing. */
    private synchronized Claim prepare(EntityPlayer player, ResourceLocation action, double price, boolean force) {
        if (!(price >= 0.0 && price < Double.POSITIVE_INFINITY)) {
            throw new IllegalArgumentException("Price " + price);
        }
        double[] pool = pool(player);
        if (!canStart(pool, action) && !force) return new Claim(null, PreparationResult.REFUSED, 0.0);
        boolean free = pool == null || price == 0.0;
        return new Claim(pool, free ? PreparationResult.FREE : PreparationResult.ACCEPTED, free ? 0.0 : price);
    }

    private static boolean canStart(double[] pool, ResourceLocation action) {
        if (action == null) throw new IllegalArgumentException("Action id required");
        return pool == null || pool[0] > 0.0 && pool[1] <= 0.0;
    }

    /** Only real server-side players have a session; null, fake and client players do not. */
    private double[] pool(EntityPlayer player) {
        if (!(player instanceof EntityPlayerMP) || player instanceof FakePlayer
                || player.field_70170_p != null && player.field_70170_p.field_72995_K) return null;
        return pools.computeIfAbsent(player.func_110124_au(), id -> new double[] {MAXIMUM, 0.0});
    }

    private static StaminaPublicState state(double[] pool) {
        return pool == null ? null : new StaminaPublicState(pool[0], MAXIMUM, pool[1]);
    }

    private final class Claim implements PreparedStaminaAction {
        private final double[] pool;
        private final PreparationResult result;
        private final double payable;
        private boolean open;

        Claim(double[] pool, PreparationResult result, double payable) {
            this.pool = pool;
            this.result = result;
            this.payable = payable;
            this.open = result != PreparationResult.REFUSED;
        }

        @Override public PreparationResult getResult() { return result; }
        @Override public double getPayableAmount() { return payable; }
        @Override public boolean isValid() { synchronized (StaminaService.this) { return open; } }
        @Override public void release() { synchronized (StaminaService.this) { open = false; } }

        /** Takes the full amount; what the pool lacks becomes debt, and an emptied pool stops the action. */
        @Override
        public SettlementResult settle() {
            synchronized (StaminaService.this) {
                SettlementOutcome outcome = !open ? SettlementOutcome.INVALIDATED
                        : payable == 0.0 ? SettlementOutcome.FREE : null;
                open = false;
                if (outcome != null) return new SettlementResult(outcome, 0.0, state(pool));
                pool[0] -= payable;
                if (pool[0] < 0.0) { pool[1] -= pool[0]; pool[0] = 0.0; }
                outcome = pool[0] > 0.0 ? SettlementOutcome.PAID : SettlementOutcome.PAID_STOP;
                return new SettlementResult(outcome, payable, state(pool));
            }
        }
    }
}
