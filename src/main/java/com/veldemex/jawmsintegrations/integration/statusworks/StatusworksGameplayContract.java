/*
 * Checks by reflection that the contribution-group and mana readiness APIs on the classpath have
 * the exact shape this package calls: the required interfaces, public methods with exact return
 * types and static-ness, and named enum constants. verify only inspects types, while verifyBound
 * also needs StatusworksApi.contributions() to return a service, so it can only pass once that
 * service exists. Any mismatch surfaces as a ReflectiveOperationException (NoSuchMethodException
 * or NoSuchFieldException), giving callers one exception family to treat as incompatibility.
 * verifyManaApi and verifyReadinessProvider take the class as an argument, so the same checks can
 * run against any class of that shape.
 */
package com.veldemex.jawmsintegrations.integration.statusworks;

import com.veldemex.jawms.api.ConfiguredFlaskSnapshot;
import com.veldemex.jawms.api.ManaApi;
import com.veldemex.jawms.api.ManaContribution;
import com.veldemex.jawms.api.ManaContributionDisposition;
import com.veldemex.jawms.api.ManaContributionExplanation;
import com.veldemex.jawms.api.ManaContributionPublicationResult;
import com.veldemex.jawms.api.ManaContributionPublicationStatus;
import com.veldemex.jawms.api.ManaFirstAcceptanceVerifier;
import com.veldemex.jawms.api.ManaProfileExplanation;
import com.veldemex.jawms.api.ManaProfileGeneration;
import com.veldemex.jawms.api.ManaProfileReadiness;
import com.veldemex.jawms.api.ManaReadinessProvider;
import com.veldemex.statusworks.api.ContributionService;
import com.veldemex.statusworks.api.StatusworksApi;
import com.veldemex.statusworks.api.contribution.ContributionGroup;
import com.veldemex.statusworks.api.contribution.ContributionGroupType;
import com.veldemex.statusworks.api.contribution.ContributionType;
import com.veldemex.statusworks.api.contribution.GroupAvailability;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;

final class StatusworksGameplayContract {
    private StatusworksGameplayContract() {}

    /**
     * verify runs first so a missing contributions() method is reported as a checked exception;
     * calling it directly when absent at run time would instead fail with a linkage error. A null
     * service is reported as NoSuchMethodException as well.
     */
    static void verifyBound() throws ReflectiveOperationException {
        verify();
        if (StatusworksApi.contributions() == null) {
            throw new NoSuchMethodException("Bound contribution service");
        }
    }

    static void verify() throws ReflectiveOperationException {
        // Type-level checks run before any method lookup, and one combined message covers all
        // four, so a failure here does not say which condition broke.
        if (!ContributionGroupType.class.isInterface()
                || !ContributionService.class.isInterface()
                || !ContributionType.class.isAssignableFrom(ContributionGroupType.class)
                || !ManaFirstAcceptanceVerifier.class.isInterface()) {
            throw new NoSuchMethodException("Compatible contribution group and readiness verifier interfaces");
        }

        // The fourth argument says whether the method must be static: only the StatusworksApi
        // entry point and the mana API methods checked in verifyManaApi are required to be static.
        requireMethod(StatusworksApi.class, "contributions", ContributionService.class, true);
        requireMethod(ContributionService.class, "group", ContributionGroup.class, false, Entity.class, String.class);
        requireMethod(ContributionGroup.class, "availability", GroupAvailability.class, false);
        requireMethod(ContributionGroup.class, "values", Map.class, false);
        // getMethod on an interface also searches its superinterfaces, so invalidate and settled
        // pass whether they are declared on ContributionGroupType or inherited from
        // ContributionType.
        requireMethod(ContributionGroupType.class, "invalidate", boolean.class, false, EntityLivingBase.class);
        requireMethod(ContributionGroupType.class, "settled", void.class, false,
                EntityLivingBase.class, Map.class);
        // Only the presence of these names is checked; an enum that gains extra constants still
        // passes.
        requireConstants(GroupAvailability.class, "UNAVAILABLE", "FAILED", "PENDING", "UPDATING", "AVAILABLE");

        // The mana side is checked after the contribution side, so when both are incompatible only
        // the first failure is thrown.
        verifyManaApi(ManaApi.class);
        requireMethod(ManaFirstAcceptanceVerifier.class, "verify", boolean.class, false,
                EntityPlayer.class, ManaProfileGeneration.class, long.class, ManaContribution.class);
        verifyReadinessProvider(ManaReadinessProvider.class);
        requireMethod(ManaContributionPublicationResult.class, "getStatus",
                ManaContributionPublicationStatus.class, false);
        requireMethod(ManaContributionPublicationResult.class, "getRevision", OptionalLong.class, false);
        requireConstants(ManaContributionPublicationStatus.class, "INITIAL_RECORDED", "SUSPENDED",
                "UPDATE_RECORDED", "ALREADY_ACCEPTED", "BUSY", "STALE_GENERATION");
        requireConstants(ManaProfileReadiness.class, "LEGACY", "READY", "PENDING", "UNAVAILABLE");
        requireMethod(ManaProfileExplanation.class, "getContributions", List.class, false);
        requireMethod(ManaContributionExplanation.class, "getSourceId", ResourceLocation.class, false);
        requireMethod(ManaContributionExplanation.class, "getDisposition", ManaContributionDisposition.class, false);
        requireMethod(ManaContributionExplanation.class, "hasAcceptedContribution", boolean.class, false);
        requireMethod(ManaContributionExplanation.class, "getAcceptedContribution", ManaContribution.class, false);
        requireConstants(ManaContributionDisposition.class, "EMPTY", "DISABLED");
        requireMethod(ConfiguredFlaskSnapshot.class, "getRevision", long.class, false);
    }

    static void verifyManaApi(Class<?> api) throws NoSuchMethodException {
        requireMethod(api, "registerReadinessProvider", ManaReadinessProvider.class, true,
                ResourceLocation.class, ManaFirstAcceptanceVerifier.class);
        requireMethod(api, "explainManaProfile", ManaProfileExplanation.class, true, EntityPlayer.class);
        requireMethod(api, "getProfileReadiness", ManaProfileReadiness.class, true, EntityPlayer.class);
        requireMethod(api, "getConfiguredFlaskSnapshot", ConfiguredFlaskSnapshot.class, true);
    }

    static void verifyReadinessProvider(Class<?> provider) throws NoSuchMethodException {
        requireMethod(provider, "getGeneration", Optional.class, false, EntityPlayer.class);
        requireMethod(provider, "completeInitial", ManaContributionPublicationResult.class, false,
                EntityPlayer.class, ManaProfileGeneration.class, ManaContribution.class);
        requireMethod(provider, "suspend", ManaContributionPublicationResult.class, false,
                EntityPlayer.class, ManaProfileGeneration.class, long.class);
        requireMethod(provider, "update", ManaContributionPublicationResult.class, false,
                EntityPlayer.class, ManaProfileGeneration.class, long.class, ManaContribution.class);
    }

    /**
     * getMethod finds only public methods, inherited ones included, and itself throws
     * NoSuchMethodException when the name and parameter types match nothing. The return type is
     * compared by identity, so a method returning HashMap where Map is required fails; generic
     * arguments are erased, so Optional, Map and List are checked only as raw types.
     */
    private static void requireMethod(Class<?> owner, String name, Class<?> result,
            boolean staticMethod, Class<?>... parameters) throws NoSuchMethodException {
        Method method = owner.getMethod(name, parameters);
        if (method.getReturnType() != result
                || Modifier.isStatic(method.getModifiers()) != staticMethod) {
            throw new NoSuchMethodException("Incompatible signature for " + owner.getName() + "." + name);
        }
    }

    /**
     * getField finds public fields, inherited ones included, and throws NoSuchFieldException for a
     * missing name; a field that exists but is not an enum constant gets the custom message. An
     * empty name list passes.
     */
    private static void requireConstants(Class<?> owner, String... names)
            throws NoSuchFieldException {
        for (String name : names) {
            if (!owner.getField(name).isEnumConstant()) {
                throw new NoSuchFieldException(owner.getName() + "." + name + " is not an enum constant");
            }
        }
    }
}
