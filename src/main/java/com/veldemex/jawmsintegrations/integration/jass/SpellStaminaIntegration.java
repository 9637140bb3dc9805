/*
 * Links wand spell casts to the JASS stamina service. Each wand cast by a real server player is
 * priced from config and prepared as a JASS claim, and the claim is wrapped in a Reservation that
 * the cast pipeline later settles or releases. initialize first checks by reflection every API
 * signature used here, then builds the instance and registers it as a cast cost participant, a bow
 * ownership item value provider and, optionally, a diagnostics listener. A volatile active flag
 * gates all work: it turns on after registration and turns off on a LinkageError, which goes to
 * the contractLoss callback.
 */
package com.veldemex.jawmsintegrations.integration.jass;

import com.veldemex.jass.api.IItemValueProvider;
import com.veldemex.jass.api.IStaminaService;
import com.veldemex.jass.api.JassApi;
import com.veldemex.jass.api.PreparationResult;
import com.veldemex.jass.api.PreparedStaminaAction;
import com.veldemex.jass.api.SettlementOutcome;
import com.veldemex.jass.api.SettlementResult;
import com.veldemex.jass.api.StaminaPublicState;
import com.veldemex.jawms.api.CastAttemptContext;
import com.veldemex.jawms.api.CastAttemptOutcome;
import com.veldemex.jawms.api.CastCostPreparation;
import com.veldemex.jawms.api.CastCostReleaseReason;
import com.veldemex.jawms.api.CastCostSettlement;
import com.veldemex.jawms.api.CastParticipantOutcome;
import com.veldemex.jawms.api.ICastCostParticipant;
import com.veldemex.jawms.api.ICastCostReservation;
import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawmsintegrations.JawmsIntegrationsMod;
import com.veldemex.jawmsintegrations.Tags;
import com.veldemex.jawmsintegrations.config.IntegrationConfigSnapshot;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;

/**
 * Delegates wand cast attempts to JASS's claiming preparation contract.
 */
public final class SpellStaminaIntegration implements ICastCostParticipant, SpellStaminaAccess {

    /**
     * Action id given to JASS for single wand casts; prepareWand picks it when the context is not
     * continuous.
     */
    private static final ResourceLocation DISCRETE = new ResourceLocation(Tags.MOD_ID, "wand_cast");

    /**
     * Action id for channelled wand use, paired with the per-second cost from config.
     */
    private static final ResourceLocation CONTINUOUS = new ResourceLocation(Tags.MOD_ID, "wand_channel");

    private final IStaminaService stamina;
    private final IntegrationConfigSnapshot.SpellStaminaConfig config;
    private final SpellStaminaDiagnostics diagnostics;
    /**
     * Receives the first LinkageError seen while active, through disable.
     */
    private final Consumer<LinkageError> contractLoss;
    /**
     * False until register has finished and again after disable; volatile because the bow
     * ownership suppliers and prepare read it outside this object's own calls.
     */
    private volatile boolean active;

    SpellStaminaIntegration(IStaminaService stamina,
                            IntegrationConfigSnapshot.SpellStaminaConfig config,
                            boolean verbose,
                            Consumer<LinkageError> contractLoss) {
        this.stamina = stamina;
        this.config = config;
        // Diagnostics are built here with the service and verbose flag, but are put on the event
        // bus only by the callback passed to register.
        this.diagnostics = new SpellStaminaDiagnostics(stamina, verbose);
        this.contractLoss = contractLoss;
    }

    /**
     * Verifies the runtime API before exposing a wand cost participant and item
     * value provider.
     */
    public static SpellStaminaAccess initialize(IntegrationConfigSnapshot config,
                                                Consumer<LinkageError> contractLoss)
            throws ReflectiveOperationException {
        // The contract is checked against the live service before any object is built, so a
        // mismatch throws out of initialize and nothing gets registered.
        IStaminaService stamina = JassApi.getStaminaService();
        verifyContract(stamina);
        SpellStaminaIntegration integration = new SpellStaminaIntegration(
                stamina,
                config.getSpellStamina(),
                config.getDiagnostics().isEnabled(),
                contractLoss
        );
        // Registration goes through lambdas so register itself holds no static calls to ManaApi,
        // JassApi or the event bus.
        integration.register(
                participant -> ManaApi.registerCastCostParticipant(SpellStaminaBowOwnership.ID, participant),
                provider -> JassApi.registerItemValueProvider(SpellStaminaBowOwnership.ID, provider),
                SpellStaminaBowOwnership::isServerThread,
                JawmsIntegrationsMod.PROXY::isClientBowOwnershipEnabled,
                () -> {
                    // The diagnostics listener joins the Forge event bus only when diagnostics are
                    // enabled in config; otherwise it still collects through its direct calls but
                    // hears no events.
                    if (config.getDiagnostics().isEnabled()) {
                        MinecraftForge.EVENT_BUS.register(integration.diagnostics);
                    }
                }
        );
        return integration;
    }

    private static void verifyContract(IStaminaService stamina) throws ReflectiveOperationException {
        // Checked first: if JASS no longer accepts providers, the item value provider could not be
        // registered, so none of the signature checks are worth running.
        if (JassApi.isProviderRegistrationFrozen()) {
            throw new IllegalStateException("The JASS provider registration window is already closed");
        }
        // JASS claim and receipt types are checked by a shared helper, before the host-side cast
        // cost types below.
        verifyClaimContract(PreparedStaminaAction.class, SettlementResult.class);
        SpellStaminaBowOwnership.verifyContract();
        // Each requireMethod call throws NoSuchMethodException if the public method is absent, has
        // a different return type or is static, so the list matches every accessor used later in
        // this class.
        requireMethod(IStaminaService.class, "getState",
                StaminaPublicState.class, EntityPlayer.class);
        requireMethod(StaminaPublicState.class, "getStamina", double.class);
        requireMethod(StaminaPublicState.class, "getMaximumStamina", double.class);
        requireMethod(StaminaPublicState.class, "getDebt", double.class);
        requireMethod(ICastCostParticipant.class, "prepare",
                CastCostPreparation.class, CastAttemptContext.class);
        requireMethod(ICastCostParticipant.class, "onAttemptResolved",
                void.class, CastAttemptOutcome.class);
        requireMethod(ICastCostReservation.class, "isValid", boolean.class);
        requireMethod(ICastCostReservation.class, "settle", CastCostSettlement.class);
        requireMethod(ICastCostReservation.class, "release",
                void.class, CastCostReleaseReason.class);
        requireMethod(CastAttemptContext.class, "getPlayer", EntityPlayer.class);
        requireMethod(CastAttemptContext.class, "getStack", ItemStack.class);
        requireMethod(CastAttemptContext.class, "getHand", EnumHand.class);
        requireMethod(CastAttemptContext.class, "isContinuous", boolean.class);
        requireMethod(CastAttemptContext.class, "getAttemptId", String.class);
        requireMethod(CastAttemptContext.class, "getUseId", String.class);
        requireMethod(CastAttemptOutcome.class, "getPlayerId", UUID.class);
        requireMethod(CastAttemptOutcome.class, "getUseId", String.class);
        requireMethod(CastAttemptOutcome.class, "getAttemptId", String.class);
        requireMethod(CastAttemptOutcome.class, "getSpellId", ResourceLocation.class);
        requireMethod(CastAttemptOutcome.class, "getHand", EnumHand.class);
        requireMethod(CastAttemptOutcome.class, "getStatus",
                CastAttemptOutcome.Status.class);
        requireMethod(CastAttemptOutcome.class, "getParticipants", List.class);
        requireMethod(CastAttemptOutcome.class, "isAccepted", boolean.class);
        requireMethod(CastAttemptOutcome.class, "wasEffectInvoked", boolean.class);
        requireMethod(CastAttemptOutcome.class, "wasEffectSuccessful", boolean.class);
        requireMethod(CastAttemptOutcome.class, "isLocalAmountKnown", boolean.class);
        requireMethod(CastAttemptOutcome.class, "getPaidMana", int.class);
        requireMethod(CastAttemptOutcome.class, "getPaidHunger", int.class);
        requireMethod(CastParticipantOutcome.class, "getParticipantId", ResourceLocation.class);
        requireMethod(CastParticipantOutcome.class, "getStatus",
                CastParticipantOutcome.Status.class);
        requireMethod(CastParticipantOutcome.class, "getFailure",
                CastParticipantOutcome.Failure.class);
        requireMethod(CastParticipantOutcome.class, "isAmountKnown", boolean.class);
        requireMethod(CastParticipantOutcome.class, "getAmount", double.class);
        requireMethod(CastParticipantOutcome.class, "mustStopAfterSuccess", boolean.class);
        // Factories must be static, the opposite of the instance checks above.
        requireFactory(CastCostPreparation.class, "notApplicable",
                CastCostPreparation.class);
        requireFactory(CastCostPreparation.class, "refused",
                CastCostPreparation.class, String.class);
        requireFactory(CastCostPreparation.class, "accepted",
                CastCostPreparation.class, ICastCostReservation.class);
        requireFactory(CastCostSettlement.class, "paid",
                CastCostSettlement.class, double.class, boolean.class);
        requireFactory(CastCostSettlement.class, "free",
                CastCostSettlement.class, boolean.class);
        requireFactory(CastCostSettlement.class, "invalidated", CastCostSettlement.class);

        // Both preparation calls share this parameter list: player, action id, price, a boolean,
        // stack and hand, in the order prepareWand passes them.
        Class<?>[] preparation = new Class<?>[] {
                EntityPlayer.class,
                ResourceLocation.class,
                double.class,
                boolean.class,
                ItemStack.class,
                EnumHand.class
        };
        // These methods must be overridden by the service's own class, not just declared on the
        // interface.
        requireImplementation(stamina, "prepareDiscreteAction",
                PreparedStaminaAction.class, preparation);
        requireImplementation(stamina, "prepareContinuousTick",
                PreparedStaminaAction.class, preparation);
        requireImplementation(stamina, "checkActionStart",
                boolean.class, EntityPlayer.class, ResourceLocation.class,
                ItemStack.class, EnumHand.class);
    }

    /**
     * Package-private so the claim and receipt types can be checked on their own; it only declares
     * NoSuchMethodException because it does plain signature lookups.
     */
    static void verifyClaimContract(Class<?> action, Class<?> receipt)
            throws NoSuchMethodException {
        requireMethod(action, "getResult", PreparationResult.class);
        requireMethod(action, "getPayableAmount", double.class);
        requireMethod(action, "isValid", boolean.class);
        requireMethod(action, "settle", receipt);
        requireMethod(action, "release", void.class);
        requireMethod(receipt, "getOutcome", SettlementOutcome.class);
        requireMethod(receipt, "getAmountPaid", double.class);
        requireMethod(receipt, "getNewState", StaminaPublicState.class);
        requireMethod(receipt, "mustStop", boolean.class);
    }

    private static void requireMethod(Class<?> owner,
                                      String name,
                                      Class<?> returns,
                                      Class<?>... parameters)
            throws NoSuchMethodException {
        requireSignature(owner, name, returns, false, parameters);
    }

    private static void requireFactory(Class<?> owner,
                                       String name,
                                       Class<?> returns,
                                       Class<?>... parameters)
            throws NoSuchMethodException {
        requireSignature(owner, name, returns, true, parameters);
    }

    private static void requireSignature(Class<?> owner,
                                         String name,
                                         Class<?> returns,
                                         boolean isStatic,
                                         Class<?>... parameters)
            throws NoSuchMethodException {
        // getMethod sees only public methods, inherited ones included, and throws
        // NoSuchMethodException if none matches the exact parameter types.
        Method method = owner.getMethod(name, parameters);
        // Return types are compared by identity, so a covariant subtype return fails the check;
        // static-ness must equal the expected flag.
        if (method.getReturnType() != returns
                || Modifier.isStatic(method.getModifiers()) != isStatic) {
            throw new NoSuchMethodException(owner.getName() + "." + name
                    + " has an incompatible signature");
        }
    }

    // Rejects services that only inherit the API's own declaration of the method.
    private static void requireImplementation(IStaminaService service,
                                              String method,
                                              Class<?> returns,
                                              Class<?>... parameters)
            throws ReflectiveOperationException {
        // First confirms the interface itself declares the method with the expected signature.
        requireMethod(IStaminaService.class, method, returns, parameters);
        Class<?> api = IStaminaService.class.getMethod(method, parameters)
                .getDeclaringClass();
        // If looking the method up on the runtime class lands on the same declaring class as the
        // interface lookup, the service adds no override and is refused.
        if (service.getClass().getMethod(method, parameters).getDeclaringClass() == api) {
            throw new IllegalStateException("JASS does not implement " + method);
        }
    }

    void register(Consumer<ICastCostParticipant> registerCast,
                  Consumer<IItemValueProvider> registerItems,
                  BooleanSupplier onServerThread,
                  BooleanSupplier clientEnabled,
                  Runnable registerDiagnostics) {
        // The participant is registered before active is set, so any early prepare call returns
        // notApplicable.
        registerCast.accept(this);
        // Bow ownership sees active through suppliers rather than a copy, so a later disable
        // switches it off too; its client check needs both active and the client flag.
        new SpellStaminaBowOwnership(onServerThread, () -> active,
                () -> active && clientEnabled.getAsBoolean(), this::disable)
                .register(registerItems);
        registerDiagnostics.run();
        // Set last: if any registration step throws, active stays false and disable will not
        // report, because it only acts while active.
        active = true;
    }

    @Override
    public CastCostPreparation prepare(CastAttemptContext context) {
        // Only real server players are charged: inactive state, non-MP players and FakePlayer
        // instances give notApplicable, as does a true field_72995_K on the player's
        // field_70170_p.
        if (!active
                || !(context.getPlayer() instanceof EntityPlayerMP)
                || context.getPlayer() instanceof FakePlayer
                || context.getPlayer().field_70170_p.field_72995_K) {
            return CastCostPreparation.notApplicable();
        }
        ItemStack stack = context.getStack();
        // Non-wand stacks are left to other participants.
        if (!SpellStaminaBowOwnership.isWand(stack)) {
            return CastCostPreparation.notApplicable();
        }
        return prepareWand(context, stack);
    }

    CastCostPreparation prepareWand(CastAttemptContext context, ItemStack stack) {
        boolean continuous = context.isContinuous();
        ResourceLocation action = continuous ? CONTINUOUS : DISCRETE;
        // For example, a channelled cast uses CONTINUOUS with the per-second cost, while a single
        // cast uses DISCRETE with the discrete cost.
        double price = continuous
                ? config.getContinuousCostPerSecond()
                : config.getDiscreteCost();

        SpellStaminaDiagnostics.Attempt observation = diagnostics.begin(context);
        try {
            // A zero price makes no claim: JASS is only asked whether the action may start, and
            // the Reservation holds a null claim that settles as free.
            if (price == 0.0) {
                boolean allowed = stamina.checkActionStart(
                        context.getPlayer(), action, stack, context.getHand());
                diagnostics.permission(observation,
                        allowed ? "zero_price" : "zero_price_refused", 0.0);
                return allowed
                        ? CastCostPreparation.accepted(new Reservation(
                                null, 0.0, null, this::disable))
                        : CastCostPreparation.refused("stamina_start_refused");
            }

            // The boolean passed to both calls is always false here.
            PreparedStaminaAction prepared = continuous
                    ? stamina.prepareContinuousTick(context.getPlayer(), action, price,
                    false, stack, context.getHand())
                    : stamina.prepareDiscreteAction(context.getPlayer(), action, price,
                    false, stack, context.getHand());
            // Tracks whether the claim reached a Reservation; until then this method owns it and
            // must release it.
            boolean handedOff = false;
            try {
                PreparationResult result = prepared.getResult();
                // A refused claim returns refused, and the finally block still releases it because
                // handedOff stays false.
                if (result == PreparationResult.REFUSED) {
                    diagnostics.permission(observation, "refused", 0.0);
                    return CastCostPreparation.refused("stamina_start_refused");
                }
                // The payable amount read now is kept in the Reservation, and settle later demands
                // that JASS charges the same amount.
                double payable = prepared.getPayableAmount();
                diagnostics.permission(observation,
                        result == PreparationResult.FREE
                                ? "jass_free_or_exempt" : "accepted", payable);
                // The attempt id is read here so the fault callback can name the attempt without
                // holding the context.
                String attemptId = context.getAttemptId();
                CastCostPreparation accepted = CastCostPreparation.accepted(
                        new Reservation(prepared, payable,
                                detail -> diagnostics.unexpectedSettlement(
                                        attemptId, detail), this::disable));
                // Set only after the Reservation and accepted result exist, so an exception while
                // building them still releases the claim.
                handedOff = true;
                return accepted;
            } finally {
                if (!handedOff) {
                    prepared.release();
                }
            }
        } catch (LinkageError incompatible) {
            disable(incompatible);
            throw new IllegalStateException(
                    "JASS preparation API became unavailable", incompatible);
        }
    }

    @Override
    public void onAttemptResolved(CastAttemptOutcome outcome) {
        // Outcomes are only observed; no stamina is refunded or charged here.
        diagnostics.resolved(outcome);
    }

    @Override
    public String inspect(EntityPlayer player) {
        // Once disabled, the service is not queried at all.
        if (!active) {
            return "unavailable (provider contract lost)";
        }
        // A null state is reported as no JASS session rather than treated as an error.
        StaminaPublicState state = stamina.getState(player);
        return state == null
                ? "unavailable (no JASS session)"
                : "current=" + state.getStamina()
                + ", maximum=" + state.getMaximumStamina()
                + ", debt=" + state.getDebt();
    }

    @Override
    public void serverStopped() {
        diagnostics.serverStopped();
    }

    /**
     * Clears active before calling contractLoss; once the flag is false, later calls do nothing.
     */
    private void disable(LinkageError cause) {
        if (active) {
            active = false;
            contractLoss.accept(cause);
        }
    }

    /**
     * Wraps one prepared JASS claim, or null for a zero-price cast, and maps its settlement to the
     * host's settlement results, rejecting amounts that differ from the payable recorded at
     * preparation.
     */
    static final class Reservation implements ICastCostReservation {

        private final PreparedStaminaAction prepared;
        private final double payable;
        private final Consumer<String> reportFault;
        private final Consumer<LinkageError> contractLoss;

        Reservation(PreparedStaminaAction prepared,
                    double payable,
                    Consumer<String> reportFault,
                    Consumer<LinkageError> contractLoss) {
            this.prepared = prepared;
            this.payable = payable;
            this.reportFault = reportFault;
            this.contractLoss = contractLoss;
        }

        /**
         * A null claim is always valid; otherwise validity comes from JASS, and a LinkageError
         * disables the integration before being rethrown wrapped.
         */
        @Override
        public boolean isValid() {
            try {
                return prepared == null || prepared.isValid();
            } catch (LinkageError incompatible) {
                contractLoss.accept(incompatible);
                throw new IllegalStateException(
                        "JASS claim validation API became unavailable", incompatible);
            }
        }

        @Override
        public CastCostSettlement settle() {
            // Zero-price reservations settle as free without touching JASS, which is why their
            // fault reporter can be null.
            if (prepared == null) {
                return CastCostSettlement.free(false);
            }
            try {
                SettlementResult result = prepared.settle();
                switch (result.getOutcome()) {
                    case PAID:
                    case PAID_STOP:
                        double amount = result.getAmountPaid();
                        // A paid result must be finite, positive and equal to the recorded payable
                        // within tolerance; otherwise the fault is reported and an exception
                        // thrown.
                        if (!Double.isFinite(amount)
                                || amount <= 0.0
                                || !matchesPayable(result, amount)) {
                            throw unexpected(result);
                        }
                        // mustStop from the receipt is passed on so the cast can be stopped after
                        // a successful charge.
                        return CastCostSettlement.paid(amount, result.mustStop());
                    case FREE:
                        // FREE is only accepted when preparation also said nothing was payable and
                        // JASS reports zero paid.
                        if (payable != 0.0 || result.getAmountPaid() != 0.0) {
                            throw unexpected(result);
                        }
                        return CastCostSettlement.free(false);
                    case INVALIDATED:
                        // An invalidated claim must not have charged anything.
                        if (result.getAmountPaid() != 0.0) {
                            throw unexpected(result);
                        }
                        return CastCostSettlement.invalidated();
                    // Guards against outcome constants this code does not know.
                    default:
                        throw new IllegalStateException(
                                "Unknown JASS settlement " + result.getOutcome());
                }
            } catch (LinkageError incompatible) {
                contractLoss.accept(incompatible);
                throw new IllegalStateException(
                        "JASS settlement API became unavailable", incompatible);
            }
        }

        /**
         * Compares amounts with a tolerance scaled to the magnitudes involved, including stamina
         * after the charge and that value plus the amount.
         */
        private boolean matchesPayable(SettlementResult result, double amount) {
            StaminaPublicState state = result.getNewState();
            // Example: amount 5.0, payable 5.0 and new stamina 15 give scale max(5, 15, 20) = 20;
            // 4 ulp(20) is about 1.4e-14, so the 1e-9 floor applies and any difference up to 1e-9
            // matches.
            double scale = Math.max(Math.abs(amount), Math.abs(payable));
            if (state != null) {
                double after = state.getStamina();
                scale = Math.max(scale, Math.max(Math.abs(after),
                        Math.abs(after + amount)));
            }
            // For large values the ulp term takes over: near 1e9 the allowed gap is about 4.8e-7;
            // a non-finite scale never matches.
            return Double.isFinite(scale)
                    && Math.abs(amount - payable)
                    <= Math.max(1.0e-9, 4.0 * Math.ulp(scale));
        }

        /**
         * Reports the detail to diagnostics and returns the exception for the caller to throw.
         */
        private IllegalStateException unexpected(SettlementResult result) {
            String detail = "JASS " + result.getOutcome()
                    + " reported actual=" + result.getAmountPaid()
                    + ", protected payable=" + payable;
            reportFault.accept(detail);
            return new IllegalStateException(detail);
        }

        @Override
        public void release(CastCostReleaseReason reason) {
            // Zero-price reservations hold no claim, so release does nothing for them.
            if (prepared != null) {
                try {
                    prepared.release();
                } catch (LinkageError incompatible) {
                    contractLoss.accept(incompatible);
                    throw new IllegalStateException(
                            "JASS release API became unavailable", incompatible);
                }
            }
        }
    }
}
