// Stand-in for the JASS stamina API facade: static entry points over the service bound by the JASS mod.
package com.veldemex.jass.api;

import com.veldemex.jass.StaminaService;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

public final class JassApi {
    public static final String API_VERSION = "1.2";
    private static volatile StaminaService service;

    private JassApi() {}

    /** Called by the JASS mod's constructor, so every launch starts fresh. */
    public static void bind(StaminaService fresh) { service = fresh; }

    public static IStaminaService getStaminaService() { return bound(); }

    /** False while nothing is bound (nothing has been frozen yet). */
    public static boolean isProviderRegistrationFrozen() {
        StaminaService current = service;
        return current != null && current.isFrozen();
    }

    /** Throws IllegalStateException for a duplicate id, a frozen window or an unbound API. */
    public static void registerItemValueProvider(ResourceLocation id, IItemValueProvider provider) {
        bound().register(id, provider);
    }

    /** JASS's own side: is this bow-style use owned by any registered provider? */
    public static boolean isBowUseOwned(ItemStack stack) {
        StaminaService current = service;
        return current != null && current.isBowUseOwned(stack);
    }

    private static StaminaService bound() {
        StaminaService current = service;
        if (current == null) throw new IllegalStateException("JASS API is not bound");
        return current;
    }
}
