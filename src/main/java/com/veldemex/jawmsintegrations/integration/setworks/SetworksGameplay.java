/*
 * Keeps one context per online server player, keyed by UUID, and feeds Setworks effect
 * applications into that player's SetworksPlayerGroup, which publishes a combined mana
 * contribution through a single JAWMS readiness provider under SOURCE. Activation has a fixed
 * order: check API shapes reflectively, register for Forge events, obtain the provider, and only
 * then install itself as the effect's callbacks. Login, respawn and dimension change are
 * bracketed: a HIGHEST-priority handler binds the current generation and sets a lifecycle flag,
 * and a LOWEST-priority handler clears it, finishes the group and publishes. While the flag is
 * set, afterGroup callbacks and ticks defer publishing, so each lifecycle event ends in one
 * publish.
 */
package com.veldemex.jawmsintegrations.integration.setworks;

import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.api.ManaContributionDisposition;
import com.veldemex.jawms.api.ManaContributionExplanation;
import com.veldemex.jawms.api.ManaContributionPublicationResult;
import com.veldemex.jawms.api.ManaContributionPublicationStatus;
import com.veldemex.jawms.api.ManaProfileGeneration;
import com.veldemex.jawms.api.ManaProfileReadiness;
import com.veldemex.jawms.api.ManaReadinessProvider;
import com.veldemex.jawmsintegrations.JawmsIntegrationsMod;
import com.veldemex.jawmsintegrations.Tags;
import com.veldemex.setworks.api.IEffectKind;
import com.veldemex.setworks.api.WithdrawReason;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Maintains a reconciled Setworks group per player under one private JAWMS source. */
public final class SetworksGameplay
    implements SetworksManaEffect.Callbacks, SetworksSourceAccess {
    /**
     * Contributions published by the provider carry this id; inspect also uses it to pick this
     * integration's entry out of a profile explanation.
     */
    private static final ResourceLocation SOURCE = new ResourceLocation(
        Tags.MOD_ID, "setworks");

    /**
     * Holds at most one context per UUID; an entry is replaced on fresh lifecycle events or a
     * mismatch, and removed on logout only by the player object that owns it.
     */
    private final Map<UUID, PlayerContext> players = new HashMap<>();
    /**
     * Assigned once during activate before callbacks are installed; generation and the slot
     * methods all rely on it being non-null.
     */
    private ManaReadinessProvider provider;

    private SetworksGameplay() {
    }

    /**
     * Returns the instance as the source handle; any LinkageError from verifyContracts propagates
     * to the bootstrap, which reports UNSUPPORTED.
     */
    static SetworksSourceAccess activate(SetworksManaEffect effect) {
        verifyContracts();
        SetworksGameplay gameplay = new SetworksGameplay();
        MinecraftForge.EVENT_BUS.register(gameplay);
        try {
            gameplay.provider = ManaApi.registerReadinessProvider(SOURCE);
        } catch (RuntimeException | LinkageError failure) {
            // Unregistering on failure keeps event handlers from running with a null provider; the
            // error is rethrown unchanged.
            MinecraftForge.EVENT_BUS.unregister(gameplay);
            throw failure;
        }
        // Callbacks are installed last, so Setworks cannot reach this instance before the provider
        // exists.
        effect.install(gameplay);
        return gameplay;
    }

    /**
     * Confirms by reflection that every JAWMS and Setworks method this class relies on exists with
     * the expected return type, turning a mismatch into a LinkageError before anything is
     * registered.
     */
    private static void verifyContracts() {
        try {
            requireReturn(ManaApi.class.getMethod("registerReadinessProvider", ResourceLocation.class),
                ManaReadinessProvider.class);
            requireReturn(ManaApi.class.getMethod("getProfileReadiness", EntityPlayer.class),
                ManaProfileReadiness.class);
            requireReturn(ManaReadinessProvider.class.getMethod("getGeneration", EntityPlayer.class),
                Optional.class);
            requireReturn(ManaReadinessProvider.class.getMethod("completeInitial", EntityPlayer.class,
                ManaProfileGeneration.class, ManaContribution.class),
                ManaContributionPublicationResult.class);
            requireReturn(ManaReadinessProvider.class.getMethod("suspend", EntityPlayer.class,
                ManaProfileGeneration.class, long.class),
                ManaContributionPublicationResult.class);
            requireReturn(ManaReadinessProvider.class.getMethod("update", EntityPlayer.class,
                ManaProfileGeneration.class, long.class, ManaContribution.class),
                ManaContributionPublicationResult.class);
            requireReturn(ManaContributionPublicationResult.class.getMethod("getStatus"),
                ManaContributionPublicationStatus.class);
            requireReturn(ManaContributionPublicationResult.class.getMethod("getRevision"),
                OptionalLong.class);
            IEffectKind.class.getMethod("afterGroup", EntityPlayerMP.class);
            IEffectKind.class.getMethod("withdraw", EntityPlayerMP.class, String.class,
                Map.class, WithdrawReason.class);
        } catch (NoSuchMethodException missing) {
            throw new LinkageError("Missing Setworks grouping or JAWMS readiness capability", missing);
        }
    }

    /**
     * Requires an exact return-type match; a subtype or other type counts as missing.
     */
    private static void requireReturn(Method method, Class<?> type) throws NoSuchMethodException {
        if (method.getReturnType() != type) {
            throw new NoSuchMethodException(method.toString());
        }
    }

    /**
     * Login and respawn pass fresh=true, so any previous context for the UUID is discarded and
     * group state starts over.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void beginLogin(PlayerEvent.PlayerLoggedInEvent event) {
        begin(event.player, true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void beginRespawn(PlayerEvent.PlayerRespawnEvent event) {
        begin(event.player, true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void beginTransfer(PlayerEvent.PlayerChangedDimensionEvent event) {
        begin(event.player, false);
    }

    /**
     * Runs at LOWEST priority so it follows every other handler of the same event, closing the
     * window opened by the HIGHEST-priority begin.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void finishLogin(PlayerEvent.PlayerLoggedInEvent event) {
        finish(event.player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void finishRespawn(PlayerEvent.PlayerRespawnEvent event) {
        finish(event.player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void finishTransfer(PlayerEvent.PlayerChangedDimensionEvent event) {
        finish(event.player);
    }

    private void begin(EntityPlayer entity, boolean fresh) {
        EntityPlayerMP player = serverPlayer(entity);
        if (player == null) {
            return;
        }
        PlayerContext context = players.get(player.func_110124_au());
        // A dimension change keeps the existing context only if it still belongs to this exact
        // player object and connection.
        if (fresh || context == null || !context.matches(player)) {
            context = new PlayerContext(player);
            players.put(player.func_110124_au(), context);
        }
        // Recording the current world is what lets context() accept callbacks again after a
        // dimension change.
        context.world = player.field_70170_p;
        context.lifecycle = true;
        // Binding here without publishing gives Setworks callbacks during the event a generation
        // to work against; publishing waits for finish.
        context.group.bind(generation(player));
    }

    private void finish(EntityPlayer entity) {
        PlayerContext context = context(entity);
        // Skips players whose begin was rejected or already finished, so each begin yields at most
        // one publish.
        if (context == null || !context.lifecycle) {
            return;
        }
        context.lifecycle = false;
        // Passes true here, while the per-group afterGroup callback passes false.
        context.group.finish(true);
        context.group.publish(generation(context.player));
    }

    /**
     * Removes the entry only when it belongs to the same player object, so a newer context stored
     * under that UUID survives a stale logout.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        EntityPlayerMP player = serverPlayer(event.player);
        if (player == null) {
            return;
        }
        PlayerContext context = players.get(player.func_110124_au());
        if (context != null && context.player == player) {
            players.remove(player.func_110124_au());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onTick(TickEvent.PlayerTickEvent event) {
        // Publishes once per server tick at END phase; the client side and START phase are
        // ignored.
        if (event.phase != TickEvent.Phase.END || !event.side.isServer()) {
            return;
        }
        PlayerContext context = context(event.player);
        // While a lifecycle event is open the tick defers to finish, which will publish.
        if (context == null || context.lifecycle) {
            return;
        }
        publish(context);
    }

    @Override
    public void apply(EntityPlayerMP player, String instanceId, Map<String, String> params) {
        PlayerContext context = context(player);
        if (context != null) {
            // Applications for players without a valid context are dropped silently.
            context.group.apply(instanceId, params);
        }
    }

    @Override
    public void withdraw(EntityPlayerMP player, String instanceId, WithdrawReason reason) {
        // LEAVING withdrawals are ignored, so the group keeps those instances.
        if (reason == WithdrawReason.LEAVING) {
            return;
        }
        PlayerContext context = context(player);
        if (context != null) {
            context.group.withdraw(instanceId);
        }
    }

    @Override
    public void afterGroup(EntityPlayerMP player) {
        PlayerContext context = context(player);
        if (context != null) {
            // The group is finished on every afterGroup, but publishing is deferred to finish
            // while a lifecycle event is open.
            context.group.finish(false);
            if (context.lifecycle) {
                return;
            }
            publish(context);
        }
    }

    /**
     * Rebinds to the provider's current generation before each publish, so a generation change
     * since begin is picked up here.
     */
    private void publish(PlayerContext context) {
        ManaProfileGeneration current = generation(context.player);
        context.group.bind(current);
        context.group.publish(current);
    }

    private ManaProfileGeneration generation(EntityPlayerMP player) {
        // Null when the provider has no generation for the player; the group receives that null as
        // is.
        return provider.getGeneration(player).orElse(null);
    }

    @Override
    public PlayerStatus inspect(EntityPlayer entity) {
        PlayerContext context = context(entity);
        if (context == null) {
            return new PlayerStatus("no reconciled player context", null);
        }
        // The accepted contribution is read only when readiness is READY; in any other phase
        // applied stays null.
        ManaProfileReadiness phase = ManaApi.getProfileReadiness(entity);
        ManaContribution applied = null;
        if (phase == ManaProfileReadiness.READY) {
            // Takes the first explanation whose source id equals SOURCE: EMPTY disposition maps to
            // ManaContribution.EMPTY, an accepted contribution is used as is, and otherwise
            // applied stays null.
            for (ManaContributionExplanation source : ManaApi.explainManaProfile(entity).getContributions()) {
                if (!SOURCE.equals(source.getSourceId())) {
                    continue;
                }
                if (source.getDisposition() == ManaContributionDisposition.EMPTY) {
                    applied = ManaContribution.EMPTY;
                } else if (source.hasAcceptedContribution()) {
                    applied = source.getAcceptedContribution();
                }
                break;
            }
        }
        return context.group.inspect(phase, applied);
    }

    @Override
    public void serverStopped() {
        // Drops all contexts; the instance stays registered on the event bus.
        players.clear();
    }

    /**
     * Returns a context only for a server player whose stored context has the same object,
     * connection and world; e.g. after a dimension change and before begin records the new world,
     * callbacks for that player are ignored.
     */
    private PlayerContext context(EntityPlayer entity) {
        EntityPlayerMP player = serverPlayer(entity);
        if (player == null) {
            return null;
        }
        PlayerContext context = players.get(player.func_110124_au());
        return context == null || !context.matches(player)
            || context.world != player.field_70170_p ? null : context;
    }

    private static EntityPlayerMP serverPlayer(EntityPlayer entity) {
        // Rejects FakePlayer, non-server worlds, and calls made off the server world's own thread.
        return entity instanceof EntityPlayerMP && !(entity instanceof FakePlayer)
            && entity.field_70170_p instanceof WorldServer
            && ((WorldServer) entity.field_70170_p).func_152345_ab()
            ? (EntityPlayerMP) entity : null;
    }

    /**
     * Adapts the group's Slot to JAWMS by forwarding each call to the shared provider with this
     * context's player.
     */
    private final class PlayerContext implements SetworksPlayerGroup.Slot {
        private final EntityPlayerMP player;
        /**
         * Captured at creation so matches() can tell a player object that has since been given a
         * different connection.
         */
        private final NetHandlerPlayServer connection;
        private final SetworksPlayerGroup group;
        private World world;
        private boolean lifecycle;

        PlayerContext(EntityPlayerMP player) {
            this.player = player;
            connection = player.field_71135_a;
            group = new SetworksPlayerGroup(this, detail -> JawmsIntegrationsMod.LOGGER.warn(
                "Setworks mana for {}: {}", player.func_70005_c_(), detail));
        }

        boolean matches(EntityPlayerMP candidate) {
            return player == candidate && connection == candidate.field_71135_a;
        }

        @Override
        public ManaProfileReadiness readiness() {
            return ManaApi.getProfileReadiness(player);
        }

        @Override
        public ManaContributionPublicationResult complete(
            ManaProfileGeneration token, ManaContribution contribution) {
            return provider.completeInitial(player, token, contribution);
        }

        @Override
        public ManaContributionPublicationResult suspend(
            ManaProfileGeneration token, long revision) {
            return provider.suspend(player, token, revision);
        }

        @Override
        public ManaContributionPublicationResult update(
            ManaProfileGeneration token, long revision, ManaContribution contribution) {
            return provider.update(player, token, revision, contribution);
        }
    }
}
