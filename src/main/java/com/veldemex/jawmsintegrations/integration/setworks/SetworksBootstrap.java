/*
 * Registers the Setworks mana effect kind and then decides whether to activate it, returning an
 * updated IntegrationCoordinator plus, on success only, the SetworksSourceAccess that activation
 * produced. Registration runs first, so effect definitions validate even when the integration ends
 * up disabled or unsupported. The coordinator is treated as a value: each outcome returns the
 * result of a with… call rather than changing the one passed in.
 */
package com.veldemex.jawmsintegrations.integration.setworks;

import com.veldemex.jawmsintegrations.JawmsIntegrationsMod;
import com.veldemex.jawmsintegrations.integration.IntegrationCoordinator;
import com.veldemex.jawmsintegrations.integration.IntegrationId;
import com.veldemex.jawmsintegrations.integration.IntegrationState;
import com.veldemex.jawmsintegrations.integration.JawmsCompatibility;

import java.util.function.Supplier;

/** Registers native metadata, then activates only against a compatible JAWMS bridge. */
public final class SetworksBootstrap {
    private static final IntegrationId INTEGRATION = IntegrationId.SETWORKS;
    /**
     * Both minimums feed the version gate and are repeated verbatim in the UNSUPPORTED detail
     * message, so changing one changes what users are told.
     */
    private static final String MINIMUM_JAWMS = "1.4.1";
    private static final String MINIMUM_API = "1.9";

    private SetworksBootstrap() {
    }

    /**
     * Binds the registration step to SetworksManaEffect::register; all decisions live in the
     * overload below.
     */
    public static Result initialize(
        IntegrationCoordinator coordinator,
        JawmsCompatibility.Status jawms) {
        return initialize(coordinator, jawms, SetworksManaEffect::register);
    }

    /**
     * The supplier performs Setworks registration and hands back the deferred activation step, so
     * registration and activation can fail separately.
     */
    static Result initialize(
        IntegrationCoordinator coordinator,
        JawmsCompatibility.Status jawms,
        Supplier<Authoring> registerAuthoring) {
        IntegrationState state = coordinator.getStatus(INTEGRATION).getState();
        // Only READY and DISABLED proceed; any other state returns the coordinator untouched with
        // no source and skips registration entirely.
        if (state != IntegrationState.READY && state != IntegrationState.DISABLED) {
            return new Result(coordinator, null);
        }

        Authoring authoring;
        try {
            // Registration happens before the DISABLED check so a disabled integration still gets
            // its effect kind validated natively.
            authoring = registerAuthoring.get();
        } catch (LinkageError error) {
            // A LinkageError means the Setworks API shape is absent, which is reported as
            // UNSUPPORTED rather than as a failure.
            String detail = "Compatible Setworks effect registration contract unavailable: " + error;
            JawmsIntegrationsMod.LOGGER.warn(detail);
            return new Result(coordinator.withUnsupported(INTEGRATION, detail), null);
        } catch (RuntimeException exception) {
            // Any runtime error, including a rejected registration, marks the integration as
            // failed and logs the stack trace.
            String detail = "Setworks effect registration failed: " + exception.getMessage();
            JawmsIntegrationsMod.LOGGER.error(detail, exception);
            return new Result(coordinator.withFailure(INTEGRATION, detail), null);
        }

        // Reached only after a successful registration; disabled stops here, before any version
        // check or activation.
        if (state == IntegrationState.DISABLED) {
            return new Result(coordinator.withDisabledDetail(
                INTEGRATION,
                "Disabled by configuration. Native effect definitions still validate."), null);
        }
        // Both the mod version and the API version must pass; if either fails, activation is not
        // attempted.
        if (!JawmsCompatibility.meetsMinimum(jawms.getModVersion(), MINIMUM_JAWMS)
            || !JawmsCompatibility.meetsMinimum(jawms.getApiVersion(), MINIMUM_API)) {
            String detail = "Mana effects require JAWMS " + MINIMUM_JAWMS
                + " or newer and API " + MINIMUM_API + " readiness with suspension and recovery, "
                + "plus safe accepted-profile explanations. Detected JAWMS "
                + jawms.getModVersion() + " / API " + jawms.getApiVersion()
                + ". Native effect definitions still validate.";
            JawmsIntegrationsMod.LOGGER.warn("Setworks integration UNSUPPORTED: {}", detail);
            return new Result(coordinator.withUnsupported(INTEGRATION, detail), null);
        }

        // The ACTIVE coordinator is built up front but used only if activate() returns; both catch
        // paths derive from the original coordinator, so a failed activation never reports ACTIVE.
        IntegrationCoordinator active = coordinator.withActive(
            INTEGRATION, "Native effect and server mana readiness provider registered");
        try {
            return new Result(active, authoring.activate());
        } catch (LinkageError missing) {
            String detail = "Setworks grouping or JAWMS API 1.9 readiness contract unavailable: "
                + missing;
            JawmsIntegrationsMod.LOGGER.warn(detail);
            return new Result(coordinator.withUnsupported(INTEGRATION, detail), null);
        } catch (RuntimeException failure) {
            String detail = "Setworks mana activation failed: " + failure.getMessage();
            JawmsIntegrationsMod.LOGGER.error(detail, failure);
            return new Result(coordinator.withFailure(INTEGRATION, detail), null);
        }
    }

    /**
     * Holds the outcome; getSource() is null on every path except a completed activation.
     */
    public static final class Result {
        private final IntegrationCoordinator coordinator;
        private final SetworksSourceAccess source;

        private Result(IntegrationCoordinator coordinator, SetworksSourceAccess source) {
            this.coordinator = coordinator;
            this.source = source;
        }

        public IntegrationCoordinator getCoordinator() {
            return coordinator;
        }

        public SetworksSourceAccess getSource() {
            return source;
        }
    }

    /**
     * Deferred activation step returned by registration, run only after the state and version
     * gates pass.
     */
    interface Authoring {
        SetworksSourceAccess activate();
    }
}
