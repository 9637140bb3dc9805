/*
 * Decides at startup how far the Statusworks integration goes and returns the updated coordinator
 * together with an optional live source. An absent integration is left untouched. A ready one is
 * checked against a minimum JAWMS API version and a gameplay probe, and if both pass it is marked
 * active and live gameplay is started. Otherwise it falls back to registering inert contribution
 * types, so the type ids still exist without gameplay. Every outcome goes back through Result,
 * because each coordinator change is applied through with* calls whose return value is the
 * coordinator used from then on.
 */
package com.veldemex.jawmsintegrations.integration.statusworks;

import com.veldemex.jawmsintegrations.JawmsIntegrationsMod;
import com.veldemex.jawmsintegrations.integration.IntegrationCoordinator;
import com.veldemex.jawmsintegrations.integration.IntegrationId;
import com.veldemex.jawmsintegrations.integration.IntegrationState;
import com.veldemex.jawmsintegrations.integration.IntegrationStatusView;
import com.veldemex.jawmsintegrations.integration.JawmsCompatibility;

import java.util.function.Supplier;

public final class StatusworksBootstrap {
    private static final IntegrationId INTEGRATION = IntegrationId.STATUSWORKS;
    private static final String MINIMUM_JAWMS_API = "1.10";

    private StatusworksBootstrap() {}

    /**
     * Production entry point, which wires in the real registration, probe and activation.
     * Diagnostics only reach the live gameplay.
     */
    public static Result initialize(
            IntegrationCoordinator coordinator,
            JawmsCompatibility.Status jawms,
            boolean diagnostics) {
        return initialize(
                coordinator,
                jawms,
                StatusworksAuthoring::register,
                StatusworksGameplayContract::verifyBound,
                () -> StatusworksGameplay.activate(diagnostics));
    }

    /**
     * Split out so the three steps can be replaced. The coordinator variable is reassigned as the
     * state changes, and each return hands back the latest one.
     */
    static Result initialize(
            IntegrationCoordinator coordinator,
            JawmsCompatibility.Status jawms,
            Runnable registerAuthoring,
            GameplayProbe verifyGameplay,
            Supplier<StatusworksSourceAccess> activate) {
        IntegrationStatusView status = coordinator.getStatus(INTEGRATION);
        if (status.getState() == IntegrationState.ABSENT) {
            // No source, and no types are registered at all.
            return new Result(coordinator, null);
        }

        if (status.getState() == IntegrationState.READY) {
            // JAWMS too old: marked unsupported, then the code falls through to inert registration
            // below.
            if (!JawmsCompatibility.meetsMinimum(jawms.getApiVersion(), MINIMUM_JAWMS_API)) {
                coordinator = unsupportedGameplay(
                        coordinator,
                        "Requires JAWMS API "
                                + MINIMUM_JAWMS_API
                                + " or newer. Detected "
                                + jawms.getApiVersion()
                                + ".");
            } else {
                try {
                    // Reflective, linkage and IllegalStateException failures count as a missing
                    // contract and only downgrade to unsupported. Any other exception propagates
                    // out of initialize.
                    verifyGameplay.verify();
                } catch (ReflectiveOperationException | LinkageError | IllegalStateException missing) {
                    coordinator =
                            unsupportedGameplay(
                                    coordinator,
                                    "Gameplay contract unavailable: " + missing + ".");
                }
            }
            // Still READY only when neither check above downgraded the state.
            if (coordinator.getStatus(INTEGRATION).getState() == IntegrationState.READY) {
                IntegrationCoordinator active =
                        coordinator.withActive(
                                INTEGRATION,
                                "Native types and server mana readiness provider registered");
                try {
                    // On success this returns early and skips inert registration, because
                    // activation registers its own live types under the same ids.
                    return new Result(active, activate.get());
                } catch (RuntimeException | LinkageError failure) {
                    String detail = "Native mana activation failed: " + failure;
                    JawmsIntegrationsMod.LOGGER.error(
                            "Statusworks integration FAILED: {}", detail, failure);
                    // The failure is recorded on the pre-active coordinator, and this path skips
                    // inert registration.
                    return new Result(coordinator.withFailure(INTEGRATION, detail), null);
                }
            }
        }

        try {
            // Reached when the state was neither ABSENT nor READY, or was just downgraded to
            // unsupported.
            registerAuthoring.run();
        } catch (LinkageError error) {
            String detail = "Native contribution registration contract unavailable: " + error;
            JawmsIntegrationsMod.LOGGER.warn(
                    "Statusworks integration UNSUPPORTED: {}", detail);
            return new Result(coordinator.withUnsupported(INTEGRATION, detail), null);
        } catch (RuntimeException exception) {
            String detail = "Native contribution registration failed: " + exception.getMessage();
            JawmsIntegrationsMod.LOGGER.error(
                    "Statusworks integration FAILED: " + detail, exception);
            return new Result(coordinator.withFailure(INTEGRATION, detail), null);
        }

        String detail = coordinator.getStatus(INTEGRATION).getDetail();
        return new Result(
                coordinator.withDetail(
                        INTEGRATION,
                        detail
                                + (detail.endsWith(".") ? " " : ". ")
                                + "Native contribution types are registered."),
                null);
    }

    private static IntegrationCoordinator unsupportedGameplay(
            IntegrationCoordinator coordinator, String reason) {
        JawmsIntegrationsMod.LOGGER.warn("Statusworks integration UNSUPPORTED: {}", reason);
        return coordinator.withUnsupported(INTEGRATION, reason);
    }

    /**
     * Lets the gameplay check throw ReflectiveOperationException, which the caller above catches.
     */
    @FunctionalInterface
    interface GameplayProbe {
        void verify() throws ReflectiveOperationException;
    }

    /**
     * source is non-null only when live gameplay was activated.
     */
    public static final class Result {
        public final IntegrationCoordinator coordinator;
        public final StatusworksSourceAccess source;

        private Result(IntegrationCoordinator coordinator, StatusworksSourceAccess source) {
            this.coordinator = coordinator;
            this.source = source;
        }
    }
}
