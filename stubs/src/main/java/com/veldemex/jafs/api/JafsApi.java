// Stand-in for the JAFS food properties API facade: static entry points over the service bound by the JAFS mod.
package com.veldemex.jafs.api;

import com.veldemex.jafs.FoodService;

import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;

public final class JafsApi {
    public static final String API_VERSION = "1.0";
    private static volatile FoodService service;

    private JafsApi() {}

    /** Called by the JAFS mod's constructor, so every launch starts fresh. */
    public static void bind(FoodService fresh) { service = fresh; }

    public static boolean isBound() { return service != null; }

    /** False while nothing is bound (nothing has been frozen yet). */
    public static boolean isRegistrationFrozen() {
        FoodService current = service;
        return current != null && current.isFrozen();
    }

    /** Throws IllegalStateException for a duplicate id, a frozen window or an unbound API. */
    public static void registerProperty(PropertySpec spec, IPropertyApplier applier) {
        bound().register(spec, applier);
    }

    public static IFoodService getFoodService() { return bound(); }

    /** JAFS's own side: the player eats a food with these amounts per property id (see FoodService.eat). */
    public static void eat(EntityPlayerMP player, Map<String, Double> flat, Map<String, Double> percent) {
        bound().eat(player, flat, percent);
    }

    private static FoodService bound() {
        FoodService current = service;
        if (current == null) throw new IllegalStateException("JAFS API is not bound");
        return current;
    }
}
