/*
 * Bridges JAFS food properties into JAWMS mana, using only the two mods' public APIs. install
 * first validates JAFS metadata and, only in enabled mode, fetches the food service. It then
 * registers one JAFS property per mana stat whose applier fires the dirty callback. Last, it
 * registers itself as a contextual provider and event listener and sets enabled. getContribution
 * reads the player's totals through inspect and returns the projected contribution. A LinkageError
 * disables the module; other read failures and projection problems are each logged at most once
 * per player UUID, until logout or clearWarnings.
 */
package com.veldemex.jawmsintegrations.integration.jafs;

import com.veldemex.jafs.api.IFoodService;
import com.veldemex.jafs.api.IPropertyApplier;
import com.veldemex.jafs.api.JafsApi;
import com.veldemex.jafs.api.PropertyOperation;
import com.veldemex.jafs.api.PropertySpec;
import com.veldemex.jafs.api.PropertyValue;
import com.veldemex.jawms.api.IContextualManaModifierProvider;
import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawmsintegrations.JawmsIntegrationsMod;
import com.veldemex.jawmsintegrations.Tags;
import com.veldemex.jawmsintegrations.integration.JawmsCompatibility;
import com.veldemex.jawmsintegrations.integration.stat.ManaStatProjection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

/**
 * Projects JAFS food properties into JAWMS through public API contracts only.
 */
public final class JafsIntegration implements IContextualManaModifierProvider, FoodSourceAccess {
    /**
     * Identifier under which the module is registered as a JAWMS contextual provider.
     */
    public static final ResourceLocation PROVIDER_ID =
            new ResourceLocation(Tags.MOD_ID, "jafs_foods");

    private final IFoodService foods;
    private final Consumer<EntityPlayer> dirty;
    private final Consumer<String> warnings;
    private final Consumer<String> failures;
    /**
     * Projection problems already logged, keyed by player UUID, so each distinct problem is logged
     * once per session.
     */
    private final Map<UUID, Set<ManaStatProjection.Problem>> warned = new HashMap<>();
    /**
     * Players whose property read has already failed; keeps the "contributing zero" warning to one
     * per player.
     */
    private final Set<UUID> warnedUnavailable = new HashSet<>();
    /**
     * Volatile so a disable after a LinkageError is seen by every thread. It is false until
     * install finishes every registration, and it stays false in disabled mode.
     */
    private volatile boolean enabled;

    private JafsIntegration(IFoodService foods, Consumer<EntityPlayer> dirty,
                            Consumer<String> warnings, Consumer<String> failures) {
        this.foods = foods;
        this.dirty = dirty;
        this.warnings = warnings;
        this.failures = failures;
    }

    /** Enables active effects only after metadata and the food service validate. */
    public static FoodSourceAccess initialize(boolean effectsEnabled, Consumer<String> failure) {
        // In disabled mode the properties are still registered, but the module is returned as
        // null; the bootstrap requires the source to be present only when effects are enabled.
        JafsIntegration module = install(
                effectsEnabled,
                new NativeRegistration(),
                ManaApi::markModifierCacheDirty,
                message -> JawmsIntegrationsMod.LOGGER.warn(message),
                failure);
        return effectsEnabled ? module : null;
    }

    static JafsIntegration install(boolean effectsEnabled, Registration registration,
                                   Consumer<EntityPlayer> dirty, Consumer<String> warnings,
                                   Consumer<String> failures) {
        List<PropertySpec> specs = propertySpecs();
        // Metadata is checked in both modes and throws before any property is registered.
        registration.validateMetadata();
        // In disabled mode foods stays null; inspect cannot reach it there because enabled is
        // never set.
        IFoodService foods = effectsEnabled ? registration.validatedService() : null;
        if (effectsEnabled && foods == null) {
            throw new IllegalStateException("JAFS food service is unavailable");
        }
        JafsIntegration module = new JafsIntegration(foods, dirty, warnings, failures);
        for (PropertySpec spec : specs) {
            // Properties are registered in both modes so JAFS knows them. The applier only fires
            // dirty once enabled is set and for a non-null player, so in disabled mode it does
            // nothing.
            registration.property(spec, (player, flat, percent) -> {
                if (module.enabled && player != null) module.dirty.accept(player);
            });
        }
        if (effectsEnabled) {
            registration.contextual(module);
            registration.hooks(module);
            // Set last, so applier callbacks that fire during registration, before the provider
            // and hooks exist, are ignored.
            module.enabled = true;
        }
        return module;
    }

    /**
     * Builds one spec per Stat. FLAT is bounded below by minimum(false) and above by
     * Double.MAX_VALUE. PERCENT is added only when the stat supports it, bounded below by
     * minimum(true).
     */
    static List<PropertySpec> propertySpecs() {
        List<PropertySpec> result = new ArrayList<>();
        for (ManaStatProjection.Stat stat : ManaStatProjection.Stat.values()) {
            PropertySpec.Builder spec = PropertySpec.builder(stat.getId()).unit(stat.unit()).color("blue")
                    .operation(PropertyOperation.FLAT, stat.minimum(false), Double.MAX_VALUE);
            if (stat.supportsPercent()) {
                spec.operation(PropertyOperation.PERCENT, stat.minimum(true), Double.MAX_VALUE);
            }
            result.add(spec.build());
        }
        return result;
    }

    @Override
    public ManaContribution getContribution(EntityPlayer player) {
        // Only server players in a world that is not remote receive a contribution.
        // Everything else gets EMPTY.
        if (!enabled || !(player instanceof EntityPlayerMP)
                || player.field_70170_p != null && player.field_70170_p.field_72995_K) {
            return ManaContribution.EMPTY;
        }
        ManaStatProjection.Result result;
        // LinkageError is an Error, not a RuntimeException, so it has its own catch. It turns the
        // module off for every player until restart, while other failures only yield EMPTY for
        // this call.
        try {
            result = inspect(player);
        } catch (LinkageError exception) {
            enabled = false;
            failures.accept("JAFS runtime API linkage failed: " + exception.getClass().getSimpleName()
                    + "; food contribution disabled until restart");
            return ManaContribution.EMPTY;
        } catch (RuntimeException exception) {
            // A failing read contributes nothing and is reported once per player.
            if (warnedUnavailable.add(player.func_110124_au())) {
                warnings.accept("JAFS food contribution unavailable for " + player.func_110124_au()
                        + ": " + exception.getClass().getSimpleName() + "; contributing zero");
            }
            return ManaContribution.EMPTY;
        }
        // Problems are logged but do not block the result: the contribution built from the
        // remaining fields is still returned.
        Set<ManaStatProjection.Problem> playerWarnings =
                warned.computeIfAbsent(player.func_110124_au(), ignored -> new HashSet<>());
        for (ManaStatProjection.Problem problem : result.getProblems()) {
            if (playerWarnings.add(problem)) {
                warnings.accept("JAFS food field omitted for " + player.func_110124_au()
                        + ": " + problem);
            }
        }
        return result.getContribution();
    }

    @Override
    public ManaStatProjection.Result inspect(EntityPlayer player) {
        // Uses the same gate as getContribution but throws instead of returning EMPTY, which keeps
        // the IllegalStateException contract of FoodSourceAccess for outside callers.
        if (!enabled || !(player instanceof EntityPlayerMP)
                || player.field_70170_p != null && player.field_70170_p.field_72995_K) {
            throw new IllegalStateException("JAFS source requires an active server-player module");
        }
        // The function gives the flat and percent totals JAFS reports for a stat. A null total
        // throws, and getContribution turns that into an EMPTY contribution plus a one-time
        // warning.
        return ManaStatProjection.project(stat -> {
            PropertyValue value = foods.getPropertyValue((EntityPlayerMP) player, stat.getId());
            if (value == null) throw new IllegalStateException("JAFS returned no property total");
            return new ManaStatProjection.Totals(value.flat(), value.percent());
        });
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping both records on logout means a player who rejoins is warned again, and the maps
        // do not grow with every player ever seen.
        if (event.player != null) {
            warned.remove(event.player.func_110124_au());
            warnedUnavailable.remove(event.player.func_110124_au());
        }
    }

    @Override
    public void clearWarnings() {
        // Empties both warning records for all players, so each problem may be logged once more.
        warned.clear();
        warnedUnavailable.clear();
    }

    /**
     * Checks run in this order: API version first, then binding, then freeze. A version that fails
     * meetsMinimum against "1.0" is therefore reported before an unbound API.
     */
    static void requireMetadataRegistration(String apiVersion, boolean bound,
                                            boolean foodFrozen) {
        if (!JawmsCompatibility.meetsMinimum(apiVersion, "1.0")) {
            throw new IllegalStateException("JAFS API 1.0 or newer is required");
        }
        if (!bound) throw new IllegalStateException("JAFS public API is not bound");
        if (foodFrozen) throw new IllegalStateException("Food property registration is already frozen");
    }

    private static final class NativeRegistration implements Registration {
        @Override
        public void validateMetadata() {
            String version;
            try {
                // The version is read reflectively from the JafsApi class present at runtime. A
                // missing or inaccessible field becomes an IllegalStateException instead of
                // failing later.
                version = (String) JafsApi.class.getField("API_VERSION").get(null);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("JAFS public API version is unavailable", exception);
            }
            requireMetadataRegistration(
                    version, JafsApi.isBound(), JafsApi.isRegistrationFrozen());
        }

        @Override
        public IFoodService validatedService() {
            // The contextual provider is registered after this call in install, so a frozen JAWMS
            // registry is rejected before any property is registered.
            if (ManaApi.isProviderRegistrationFrozen()) {
                throw new IllegalStateException("Mana provider registration is already frozen");
            }
            return JafsApi.getFoodService();
        }

        @Override
        public void contextual(IContextualManaModifierProvider provider) {
            ManaApi.registerContextualProvider(PROVIDER_ID, provider);
        }

        @Override
        public void property(PropertySpec spec, IPropertyApplier applier) {
            JafsApi.registerProperty(spec, applier);
        }

        @Override
        public void hooks(JafsIntegration module) {
            // Registers the module so onLogout receives logout events; this happens only in
            // enabled mode.
            MinecraftForge.EVENT_BUS.register(module);
        }
    }

    /**
     * Steps that install performs against the JAFS and JAWMS APIs, in the order validateMetadata,
     * validatedService, property, contextual, hooks, so install can run against a different
     * implementation.
     */
    interface Registration {
        void validateMetadata();
        IFoodService validatedService();
        void contextual(IContextualManaModifierProvider provider);
        void property(PropertySpec spec, IPropertyApplier applier);
        void hooks(JafsIntegration module);
    }
}
