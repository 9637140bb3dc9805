// Stand-in for the Setworks mod's state: effect kinds and each player's active instances (by UUID),
// reconciled on every change of the player's set; a respawned player object gets them applied again;
// a player who logs out has them withdrawn (LEAVING).
package com.veldemex.setworks;

import com.veldemex.setworks.api.Effect;
import com.veldemex.setworks.api.IEffectKind;
import com.veldemex.setworks.api.RegistrationResult;
import com.veldemex.setworks.api.WithdrawReason;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import org.apache.logging.log4j.LogManager;

public final class SetworksState {
    private final Map<String, IEffectKind> kinds = new LinkedHashMap<>();
    private final Map<Object, Map<String, Effect>> players = new HashMap<>();

    public RegistrationResult register(IEffectKind kind) {
        String id = kind == null ? null : kind.id();
        String refusal = id == null || id.isEmpty() ? "Effect kind has no id"
            : kinds.containsKey(id) ? "Effect kind " + id + " is already registered" : null;
        if (refusal == null) {
            kinds.put(id, kind);
        }
        return new RegistrationResult(refusal == null, refusal == null ? "Registered " + id : refusal);
    }

    public Map<String, String> setActiveEffects(EntityPlayerMP player, Map<String, Effect> effects) {
        Map<String, String> refused = new LinkedHashMap<>();
        Map<String, Effect> next = new LinkedHashMap<>();
        (effects == null ? Collections.<String, Effect>emptyMap() : effects).forEach((id, effect) -> {
            IEffectKind kind = effect == null ? null : kinds.get(effect.kindId());
            String problem;
            try {
                problem = id == null || effect == null ? "No instance id or effect"
                    : kind == null ? "Unknown effect kind " + effect.kindId() : kind.validate(effect.params());
            } catch (RuntimeException failure) {
                problem = "Validation failed: " + failure;
            }
            if (problem == null) {
                next.put(id, effect);
            } else {
                refused.put(id, problem);
            }
        });
        Map<String, Effect> previous = players.remove(player.func_110124_au());
        previous = previous == null ? Collections.emptyMap() : previous;
        if (!next.isEmpty()) {
            players.put(player.func_110124_au(), next);
        }
        Set<IEffectKind> touched = new LinkedHashSet<>();
        for (Map.Entry<String, Effect> old : previous.entrySet()) {
            Effect now = next.get(old.getKey());
            if (now == null || !now.kindId().equals(old.getValue().kindId())) {
                withdraw(player, old.getKey(), old.getValue(), WithdrawReason.ENDED, touched);
            }
        }
        for (Map.Entry<String, Effect> now : next.entrySet()) {
            if (!now.getValue().equals(previous.get(now.getKey()))) {
                apply(player, now.getKey(), now.getValue(), touched);
            }
        }
        touched.forEach(kind -> guard("afterGroup " + kind.id(), () -> kind.afterGroup(player)));
        return refused;
    }

    /** The new player object gets the active instances applied, then each kind's afterGroup. */
    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        Map<String, Effect> active = event.player instanceof EntityPlayerMP
            ? players.get(event.player.func_110124_au()) : null;
        if (active == null) {
            return;
        }
        EntityPlayerMP player = (EntityPlayerMP) event.player;
        Set<IEffectKind> touched = new LinkedHashSet<>();
        active.forEach((id, effect) -> apply(player, id, effect, touched));
        touched.forEach(kind -> guard("afterGroup " + kind.id(), () -> kind.afterGroup(player)));
    }

    /** No afterGroup follows a logout. */
    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Map<String, Effect> previous = event.player instanceof EntityPlayerMP
            ? players.remove(event.player.func_110124_au()) : null;
        if (previous != null) {
            previous.forEach((id, effect) -> withdraw((EntityPlayerMP) event.player, id, effect,
                WithdrawReason.LEAVING, new LinkedHashSet<>()));
        }
    }

    /** At server stop every player is gone: forgotten without callbacks. */
    public void forgetPlayers() {
        players.clear();
    }

    private void apply(EntityPlayerMP player, String id, Effect effect, Set<IEffectKind> touched) {
        IEffectKind kind = kinds.get(effect.kindId());
        touched.add(kind);
        guard("apply " + id, () -> kind.apply(player, id, effect.params()));
    }

    private void withdraw(EntityPlayerMP player, String id, Effect effect, WithdrawReason reason,
            Set<IEffectKind> touched) {
        IEffectKind kind = kinds.get(effect.kindId());
        touched.add(kind);
        guard("withdraw " + id, () -> kind.withdraw(player, id, effect.params(), reason));
    }

    private static void guard(String what, Runnable callback) {
        try {
            callback.run();
        } catch (RuntimeException failure) {
            LogManager.getLogger("Setworks").error("Effect callback {} failed", what, failure);
        }
    }
}
