/*
 * JafsRegistrationBootstrap.initialize is checked against the coordinator's JAFS state. When JAFS
 * is ready, a source factory that returns null throws IllegalStateException. When JAFS is
 * disabled, returning a source also throws. When JAFS has already failed, the factory is never
 * called and the same coordinator comes back with no food source.
 */
package com.veldemex.jawmsintegrations.integration.jafs;

import static org.junit.Assert.*;

import com.veldemex.jawmsintegrations.config.IntegrationConfigSnapshot;
import com.veldemex.jawmsintegrations.integration.*;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class JafsRegistrationBootstrapTest {
    @Test
    public void effectModeMustMatchAndOtherStatesAreLeftAlone() throws Exception {
        IntegrationConfigSnapshot config = IntegrationConfigSnapshot.load(File.createTempFile("cfg", ".cfg"));
        IntegrationCoordinator ready = IntegrationCoordinator.create(config, id -> true);
        // A dynamic proxy gives a FoodSourceAccess whose every method returns null. Only its
        // presence matters here.
        FoodSourceAccess source = (FoodSourceAccess) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FoodSourceAccess.class}, (proxy, method, args) -> null);
        assertThrows(IllegalStateException.class, () -> JafsRegistrationBootstrap.initialize(ready, enabled -> null));
        IntegrationCoordinator disabled = ready.withDisabledDetail(IntegrationId.JAFS, "Off");
        assertThrows(IllegalStateException.class, () -> JafsRegistrationBootstrap.initialize(disabled, enabled -> source));
        IntegrationCoordinator failed = ready.withFailure(IntegrationId.JAFS, "Broken");
        JafsRegistrationBootstrap.Result result =
                JafsRegistrationBootstrap.initialize(failed, enabled -> { throw new AssertionError(); });
        assertSame(failed, result.getCoordinator());
        assertNull(result.getFoodSource());
    }
}
