/*
 * Keeps each live server player's JAWMS mana contribution in step with the values in their
 * Statusworks contribution groups. Login, dimension change and respawn events, plus the group
 * types' settled and invalidate callbacks, put a per-player Context into a pending set. At the end
 * of each server tick, each pending context is reconciled: the profile generation is bound, the
 * groups are read, and an initial, update or suspend publication goes through the readiness
 * provider. Contexts are requeued until the profile reports READY. The provider calls back into
 * verify to check a candidate against a fresh read, and inspect reports the same state for
 * display.
 */
package com.veldemex.jawmsintegrations.integration.statusworks;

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
import com.veldemex.statusworks.api.ContributionService;
import com.veldemex.statusworks.api.StatusworksApi;
import com.veldemex.statusworks.api.contribution.ContributionGroupType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class StatusworksGameplay
        implements StatusworksSourceAccess {
    /**
     * This id names the readiness provider and is matched against explanation entries in inspect.
     */
    private static final ResourceLocation SOURCE =
            new ResourceLocation(Tags.MOD_ID, "statusworks");
    /**
     * Caps distinct warnings per context. Repeated texts are logged once because warnings is a
     * set.
     */
    private static final int MAX_WARNINGS_PER_CONTEXT = 64;

    private final ContributionService contributions;
    private final boolean diagnostics;
    /**
     * One context per UUID, tied to a single player object. A different object with the same UUID
     * replaces it in schedule.
     */
    private final Map<UUID, Context> players = new HashMap<>();
    /**
     * Insertion-ordered and free of duplicates, so a player scheduled several times in a tick is
     * reconciled once.
     */
    private final Set<Context> pending = new LinkedHashSet<>();
    /**
     * Respawned players are held here and scheduled at the end of the next server tick.
     */
    private final List<EntityPlayer> replacements = new ArrayList<>();
    private ManaReadinessProvider provider;
    /**
     * -1 means no revision is seen yet. A snapshot reporting -1 never triggers a full requeue.
     */
    private long rulesRevision = -1L;

    private StatusworksGameplay(ContributionService contributions, boolean diagnostics) {
        this.contributions = Objects.requireNonNull(contributions, "Statusworks contribution service");
        this.diagnostics = diagnostics;
    }

    static StatusworksSourceAccess activate(boolean diagnostics) {
        StatusworksGameplay gameplay =
                new StatusworksGameplay(StatusworksApi.contributions(), diagnostics);
        // Registers the live group types first. A rejected id throws before any event or provider
        // registration, so nothing needs undoing.
        StatusworksAuthoring.registerTypes(id -> gameplay.new GroupType(id));
        try {
            MinecraftForge.EVENT_BUS.register(gameplay);
            // Until this assignment succeeds, provider is null and schedule ignores every entity.
            gameplay.provider = ManaApi.registerReadinessProvider(SOURCE, gameplay::verify);
            return gameplay;
        } catch (RuntimeException | LinkageError failure) {
            // Only the bus registration can be left behind by a failure here, so it is the only
            // thing undone before rethrowing.
            MinecraftForge.EVENT_BUS.unregister(gameplay);
            throw failure;
        }
    }

    @SubscribeEvent
    public void login(PlayerEvent.PlayerLoggedInEvent event) {
        schedule(event.player);
    }

    @SubscribeEvent
    public void respawn(PlayerEvent.PlayerRespawnEvent event) {
        replacements.add(event.player);
    }

    @SubscribeEvent
    public void changeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        schedule(event.player);
    }

    @SubscribeEvent
    public void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        Context context = players.get(event.player.func_110124_au());
        // A logout for an older object with the same UUID must not retire the newer player's
        // context.
        if (context != null && context.player == event.player) {
            retire(context);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void serverTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, after other handlers because of the LOWEST priority.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        for (EntityPlayer player : replacements) {
            schedule(player);
        }
        replacements.clear();
        if (players.isEmpty()) {
            return;
        }
        // When the configured flask rules change, every tracked player is reconciled again, even
        // those already settled.
        long revision = ManaApi.getConfiguredFlaskSnapshot().getRevision();
        if (revision != -1L && revision != rulesRevision) {
            rulesRevision = revision;
            pending.addAll(players.values());
        }
        if (pending.isEmpty()) {
            return;
        }
        // A copy is taken so that contexts requeued during this loop wait for the next tick
        // instead of looping forever.
        ArrayList<Context> work = new ArrayList<>(pending);
        pending.clear();
        for (Context context : work) {
            if (!isCurrent(context)) {
                retire(context);
                continue;
            }
            // reconcile returning true means "try again". A context that stopped being current
            // meanwhile is dropped.
            if (reconcile(context) && isCurrent(context)) {
                pending.add(context);
            }
            trace(context);
        }
    }

    /**
     * Returns whether the context needs another pass. Reads and publication failures never throw
     * out of here; they become a warning, a readState and a retry.
     */
    private boolean reconcile(Context context) {
        StatusworksPublication publication = context.publication;
        try {
            ManaProfileGeneration generation = provider.getGeneration(context.player).orElse(null);
            if (generation == null) {
                context.verified = false;
                context.readState = "UNAVAILABLE generation";
                ManaProfileReadiness readiness = ManaApi.getProfileReadiness(context.player);
                // Without a generation, the code keeps polling while readiness is PENDING or
                // UNAVAILABLE. Any other readiness drops the context until something reschedules
                // it.
                return readiness == ManaProfileReadiness.PENDING
                        || readiness == ManaProfileReadiness.UNAVAILABLE;
            }
            // The generation is bound before reading, so the publication's generation and revision
            // match the profile being published to.
            publication.bind(generation);
            StatusworksProjection.Read current = read(context.player);
            context.verified = current.failure == null;
            context.readState = current.failure == null
                    ? current.contribution.isEmpty() ? "AVAILABLE zero" : "AVAILABLE values"
                    : current.failure;
            if (current.failure != null) {
                // Only unknown-origin and read-error failures are logged. Other failures are
                // retried silently.
                if (current.failure.startsWith("UNKNOWN_ORIGIN")
                        || current.failure.startsWith("READ_ERROR")) {
                    warn(context, current.failure);
                }
                return true;
            }
            // A clean read clears the invalidated mark, which lets verify accept candidates again.
            context.invalidated = false;
            for (String problem : current.problems) {
                warn(context, problem);
            }
            // While a receipt is unconfirmed, nothing new is published; the code just retries.
            if (publication.uncertain) {
                return true;
            }
            if (!StatusworksProjection.same(publication.candidate, current.contribution)) {
                long revision = publication.revision;
                // Revision 0 means nothing has been published under this publication yet, so
                // completeInitial is used. Later changes call update with the last revision.
                boolean initial = revision == 0L;
                if (!publish(
                        context,
                        initial
                                ? ManaContributionPublicationStatus.INITIAL_RECORDED
                                : ManaContributionPublicationStatus.UPDATE_RECORDED,
                        current.contribution,
                        () -> initial
                                ? provider.completeInitial(
                                        context.player, generation, current.contribution)
                                : provider.update(
                                        context.player,
                                        generation,
                                        revision,
                                        current.contribution))) {
                    return true;
                }
            }
            // Once published or unchanged, the code keeps polling until the profile reaches READY.
            return ManaApi.getProfileReadiness(context.player) != ManaProfileReadiness.READY;
        } catch (RuntimeException | LinkageError failure) {
            context.verified = false;
            context.readState = "READ_ERROR " + failure.getClass().getSimpleName();
            warn(
                    context,
                    "reconciliation " + failure.getClass().getSimpleName());
            return true;
        }
    }

    /**
     * Marks the player's values as unsettled and tries to suspend the published candidate. It
     * returns false only while a publication is uncertain or in flight, or when the suspend is not
     * accepted. It returns true when there is no live context, the profile is already READY, or
     * nothing has been published yet.
     */
    private boolean invalidate(EntityLivingBase entity) {
        Context context = schedule(entity);
        if (context == null) {
            return true;
        }
        context.verified = false;
        context.invalidated = true;
        context.readState = "AWAITING_SETTLEMENT";
        StatusworksPublication publication = context.publication;
        if (ManaApi.getProfileReadiness(context.player) == ManaProfileReadiness.READY) {
            return true;
        }
        if (publication.uncertain || context.publishing) {
            return false;
        }
        if (publication.candidate == null) {
            return true;
        }
        return publish(
                context,
                ManaContributionPublicationStatus.SUSPENDED,
                null,
                () -> provider.suspend(context.player, publication.generation, publication.revision));
    }

    /**
     * The publishing flag makes verify reject re-entrant calls made during the action. After the
     * action, the receipt counts only if the context is still current and the provider still
     * reports the same generation object.
     */
    private boolean publish(
            Context context,
            ManaContributionPublicationStatus expected,
            ManaContribution contribution,
            Supplier<ManaContributionPublicationResult> action) {
        StatusworksPublication publication = context.publication;
        ManaProfileGeneration generation = publication.generation;
        context.publishing = true;
        try {
            ManaContributionPublicationResult receipt = action.get();
            if (!isCurrent(context)) {
                return false;
            }
            if (provider.getGeneration(context.player).orElse(null) != generation) {
                if (receipt.getRevision().isPresent()) {
                    // A receipt that carries a revision under a replaced generation is recorded as
                    // lost rather than acknowledged.
                    publication.loseReceipt("generation changed during " + expected);
                }
                return false;
            }
            boolean acknowledged =
                    publication.acknowledge(receipt, expected, contribution);
            if (publication.uncertain) {
                warn(context, publication.outcome);
            }
            // For a suspend, ALREADY_ACCEPTED also counts as success even when acknowledge returns
            // false.
            return acknowledged
                    || expected == ManaContributionPublicationStatus.SUSPENDED
                            && receipt.getStatus()
                                    == ManaContributionPublicationStatus.ALREADY_ACCEPTED;
        } catch (RuntimeException | LinkageError failure) {
            // An exception is treated as a lost receipt, and the recorded outcome is logged.
            publication.loseReceipt(expected + " " + failure.getClass().getSimpleName());
            warn(context, publication.outcome);
            return false;
        } finally {
            context.publishing = false;
        }
    }

    /**
     * The provider's verification callback. The candidate is checked only for the exact current
     * player object, never while invalidated or publishing, and against a fresh read supplied
     * lazily.
     */
    private boolean verify(
            EntityPlayer entity,
            ManaProfileGeneration generation,
            long revision,
            ManaContribution candidate) {
        Context context = players.get(entity.func_110124_au());
        return context != null
                && context.player == entity
                && isCurrent(context)
                && !context.invalidated
                && !context.publishing
                && context.publication.verifies(
                        generation,
                        revision,
                        candidate,
                        () -> read(context.player));
    }

    private StatusworksProjection.Read read(EntityPlayerMP player) {
        try {
            // Exceptions become an unverified Read whose failure starts with READ_ERROR, which
            // reconcile logs.
            return StatusworksProjection.read(id -> contributions.group(player, id));
        } catch (RuntimeException | LinkageError failure) {
            return StatusworksProjection.Read.unverified(
                    "READ_ERROR " + failure.getClass().getSimpleName());
        }
    }

    /**
     * Returns null before the provider exists or for anything other than a live player. Otherwise
     * it returns the player's context, after queueing it.
     */
    private Context schedule(EntityLivingBase entity) {
        if (provider == null) {
            return null;
        }
        EntityPlayerMP player = livePlayer(entity);
        if (player == null) {
            return null;
        }
        UUID id = player.func_110124_au();
        Context context = players.get(id);
        if (context == null || context.player != player) {
            if (context != null) {
                retire(context);
            }
            context = new Context(player);
            players.put(id, context);
        }
        pending.add(context);
        return context;
    }

    private void retire(Context context) {
        // Two-argument remove only deletes the mapping if it still points at this context, so
        // retiring an old context cannot drop its replacement.
        players.remove(context.player.func_110124_au(), context);
        pending.remove(context);
    }

    private boolean isCurrent(Context context) {
        return livePlayer(context.player) != null
                && players.get(context.player.func_110124_au()) == context;
    }

    // Only a real, connected server-side player that the player list still tracks counts as live.
    private static EntityPlayerMP livePlayer(EntityLivingBase entity) {
        if (!(entity instanceof EntityPlayerMP)
                || entity instanceof FakePlayer
                || entity.field_70170_p.field_72995_K) {
            return null;
        }
        EntityPlayerMP player = (EntityPlayerMP) entity;
        MinecraftServer server = player.func_184102_h();
        return server != null
                && server.func_152345_ab()
                && player.field_71135_a != null
                && player.field_71135_a.field_147369_b == player
                && player.field_71135_a.func_147362_b().func_150724_d()
                && server.func_184103_al().func_177451_a(player.func_110124_au()) == player
                ? player
                : null;
    }

    private void warn(Context context, String detail) {
        // The size check comes first: after 64 distinct details nothing more is logged, and add
        // returning false suppresses repeats.
        if (context.warnings.size() < MAX_WARNINGS_PER_CONTEXT && context.warnings.add(detail)) {
            JawmsIntegrationsMod.LOGGER.warn(
                    "Statusworks player {}: {}", context.player.func_110124_au(), detail);
        }
    }

    private void trace(Context context) {
        if (!diagnostics || !isCurrent(context)) {
            return;
        }
        StatusworksPublication publication = context.publication;
        String summary =
                "group="
                        + context.readState
                        + " receipt="
                        + publication.outcome
                        + " revision="
                        + publication.revision;
        // Logs only when the summary text or the generation object changes, so a settled player
        // does not log every tick.
        if (summary.equals(context.lastTrace)
                && publication.generation == context.lastTracedGeneration) {
            return;
        }
        context.lastTrace = summary;
        context.lastTracedGeneration = publication.generation;
        JawmsIntegrationsMod.LOGGER.info(
                "STATUSWORKS_RECONCILE player={} object={} generation={} tick={} {}",
                context.player.func_110124_au(),
                System.identityHashCode(context.player),
                System.identityHashCode(publication.generation),
                context.player.func_184102_h().func_71259_af(),
                summary);
    }

    @Override
    public PlayerStatus inspect(EntityPlayer entity) {
        Context context = players.get(entity.func_110124_au());
        if (context == null || context.player != entity || !isCurrent(context)) {
            return new PlayerStatus("no current player context", null, null);
        }
        ManaProfileReadiness phase = ManaApi.getProfileReadiness(entity);
        StatusworksProjection.Read current = read(context.player);
        ManaContribution applied = null;
        if (phase == ManaProfileReadiness.READY || phase == ManaProfileReadiness.LEGACY) {
            for (ManaContributionExplanation source
                    : ManaApi.explainManaProfile(entity).getContributions()) {
                // Only the first explanation entry with this integration's id is used. DISABLED
                // ends inspection at once.
                if (!SOURCE.equals(source.getSourceId())) {
                    continue;
                }
                if (source.getDisposition() == ManaContributionDisposition.DISABLED) {
                    return new PlayerStatus(
                            "disabled by JAWMS provider policy", current.contribution, null);
                }
                if (source.getDisposition() == ManaContributionDisposition.EMPTY) {
                    applied = ManaContribution.EMPTY;
                } else if (source.hasAcceptedContribution()) {
                    applied = source.getAcceptedContribution();
                }
                break;
            }
        }
        StatusworksPublication publication = context.publication;
        String detail;
        // The first matching reason wins. For example, a verified candidate that matches the read,
        // with an accepted non-empty contribution, gives "applied".
        if (current.failure != null) {
            detail = current.failure;
        } else if (publication.uncertain) {
            detail = "unconfirmed receipt";
        } else if (publication.candidate == null) {
            detail = "awaiting verified publication";
        } else if (!StatusworksProjection.same(publication.candidate, current.contribution)) {
            detail = "candidate mismatch";
        } else if (!context.verified) {
            detail = "pending verification";
        } else if (applied == null) {
            detail = "awaiting acceptance";
        } else {
            detail = applied.isEmpty() ? "verified zero" : "applied";
        }
        // An applied value that is unverified, uncertain or different from the current read is
        // wrapped, for example as "stale (applied)".
        if (applied != null
                && (!context.verified
                        || publication.uncertain
                        || !StatusworksProjection.same(applied, current.contribution))) {
            detail = "stale (" + detail + ")";
        }
        detail += "; readiness=" + phase + "; receipt=" + publication.outcome
                + "; revision=" + publication.revision;
        if (!current.problems.isEmpty()) {
            detail += "; omitted=" + String.join(", ", current.problems);
        }
        return new PlayerStatus(detail, current.contribution, applied);
    }

    @Override
    public void serverStopped() {
        replacements.clear();
        pending.clear();
        players.clear();
        rulesRevision = -1L;
    }

    /**
     * Per-player reconciliation state. verified means the last read succeeded, invalidated blocks
     * verify until a clean read, and publishing is true only during a provider call.
     */
    private static final class Context {
        final EntityPlayerMP player;
        final StatusworksPublication publication = new StatusworksPublication();
        final Set<String> warnings = new HashSet<>();
        boolean verified;
        boolean invalidated;
        boolean publishing;
        String readState = "UNAVAILABLE generation";
        String lastTrace;
        ManaProfileGeneration lastTracedGeneration;

        Context(EntityPlayerMP player) {
            this.player = player;
        }
    }

    /**
     * The live counterpart of the inert type. appliesTo uses the cheap subset of the live-player
     * checks, invalidate and settled feed the scheduler, and the value callbacks stay empty
     * because values are pulled through contributions.group during reconciliation.
     */
    private final class GroupType implements ContributionGroupType {
        private final String id;

        private GroupType(String id) {
            this.id = id;
        }

        @Override
        public String id() {
            return id;
        }

        @Override
        public boolean appliesTo(EntityLivingBase entity) {
            return provider != null
                    && entity instanceof EntityPlayerMP
                    && !(entity instanceof FakePlayer)
                    && !entity.field_70170_p.field_72995_K;
        }

        @Override
        public boolean invalidate(EntityLivingBase entity) {
            return StatusworksGameplay.this.invalidate(entity);
        }

        @Override
        public void settled(EntityLivingBase entity, Map<String, Double> group) {
            StatusworksGameplay.this.schedule(entity);
        }

        @Override
        public void onValue(EntityLivingBase entity, String key, double value) {}

        @Override
        public void onEnd(EntityLivingBase entity, String key) {}
    }
}
