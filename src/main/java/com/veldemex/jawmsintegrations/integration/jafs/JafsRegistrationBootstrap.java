/*
 * Starts the JAFS integration by reflection, and only when the coordinator reports JAFS as READY
 * or DISABLED. The public initialize checks its inputs and wraps the reflective call as an
 * Initializer. The package-level initialize reads the state and passes the effects flag to the
 * initializer. It then checks that a source comes back exactly when effects are on, and returns
 * the new coordinator with that source. In any other state it returns the unchanged coordinator
 * with no source and never loads the integration class.
 */
package com.veldemex.jawmsintegrations.integration.jafs;

import com.veldemex.jawmsintegrations.integration.IntegrationCoordinator;
import com.veldemex.jawmsintegrations.integration.IntegrationId;
import com.veldemex.jawmsintegrations.integration.IntegrationState;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Consumer;

/** Reflection boundary that loads the JAFS integration class only when its state allows it. */
public final class JafsRegistrationBootstrap {
    /**
     * Named only as a string, so the integration class is loaded and initialized solely through
     * the reflective call in register.
     */
    static final String ENTRY =
            "com.veldemex.jawmsintegrations.integration.jafs.JafsIntegration";

    private JafsRegistrationBootstrap() {}

    /** Initializes JAFS through the given class loader when its integration state is ready or disabled. */
    public static Result initialize(IntegrationCoordinator coordinator, ClassLoader loader,
                                    Consumer<String> failure) {
        if (loader == null || failure == null) {
            throw new IllegalArgumentException("JAFS bootstrap inputs required");
        }
        return initialize(coordinator, effectsEnabled -> register(loader, effectsEnabled, failure));
    }

    /** Records the returned effect mode in a new coordinator state. */
    static Result initialize(IntegrationCoordinator coordinator, Initializer initializer) {
        if (coordinator == null || initializer == null) {
            throw new IllegalArgumentException("JAFS initialization inputs required");
        }
        IntegrationState state = coordinator.getStatus(IntegrationId.JAFS).getState();
        // Any other state, for example a failed one, returns the coordinator unchanged with a null
        // source, and the initializer is never called.
        if (state != IntegrationState.READY && state != IntegrationState.DISABLED) {
            return new Result(coordinator, null);
        }
        // READY means full effects; DISABLED still registers the property metadata but expects a
        // null source.
        boolean effectsEnabled = state == IntegrationState.READY;
        FoodSourceAccess source = initializer.initialize(effectsEnabled);
        // The source must be present exactly when effects are enabled.
        if (effectsEnabled && source == null || !effectsEnabled && source != null) {
            throw new IllegalStateException(
                    "JAFS initialization returned an inconsistent effect mode");
        }
        IntegrationCoordinator initialized = effectsEnabled
                ? coordinator.withActive(IntegrationId.JAFS,
                "Active-food JAWMS properties and contextual provider registered")
                : coordinator.withDisabledDetail(IntegrationId.JAFS,
                "Property metadata available; mana effects disabled; no food contribution applied");
        return new Result(initialized, source);
    }

    private static FoodSourceAccess register(ClassLoader loader, boolean effectsEnabled,
                                             Consumer<String> failure) {
        try {
            // Class.forName with true runs the class's static initializer. The method is looked up
            // as initialize(boolean, Consumer) and invoked with a null receiver because it is
            // static.
            return (FoodSourceAccess) Class.forName(ENTRY, true, loader)
                    .getMethod("initialize", boolean.class, Consumer.class)
                    .invoke(null, effectsEnabled, failure);
        } catch (ClassNotFoundException | NoSuchMethodException
                | IllegalAccessException exception) {
            throw new IllegalStateException("JAFS activation entry could not be loaded", exception);
        } catch (InvocationTargetException exception) {
            // Unwrapping rethrows the integration's own RuntimeException or Error, such as an
            // IllegalStateException from install or a LinkageError. Only checked causes are
            // wrapped.
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException("JAFS activation failed", cause);
        }
    }

    /** Immutable startup result: the lifecycle status and the live food source when active. */
    public static final class Result {
        private final IntegrationCoordinator coordinator;
        private final FoodSourceAccess foodSource;

        private Result(IntegrationCoordinator coordinator, FoodSourceAccess foodSource) {
            this.coordinator = coordinator;
            this.foodSource = foodSource;
        }

        public IntegrationCoordinator getCoordinator() {
            return coordinator;
        }

        public FoodSourceAccess getFoodSource() {
            return foodSource;
        }
    }

    @FunctionalInterface
    interface Initializer {
        FoodSourceAccess initialize(boolean effectsEnabled);
    }
}
