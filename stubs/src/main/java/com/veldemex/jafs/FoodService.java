// Stand-in for JAFS's state: registered properties with their appliers, the registration window,
// and each player's totals from the foods eaten.
package com.veldemex.jafs;

import com.veldemex.jafs.api.IFoodService;
import com.veldemex.jafs.api.IPropertyApplier;
import com.veldemex.jafs.api.PropertyOperation;
import com.veldemex.jafs.api.PropertySpec;
import com.veldemex.jafs.api.PropertyValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;

public final class FoodService implements IFoodService {
    private final Map<String, PropertySpec> specs = new LinkedHashMap<>();
    private final Map<String, IPropertyApplier> appliers = new HashMap<>();
    private final Map<UUID, Map<String, double[]>> totals = new HashMap<>(); // player -> id -> {flat, percent}
    private volatile boolean frozen;

    public boolean isFrozen() { return frozen; }
    public void freeze() { frozen = true; }

    public synchronized void register(PropertySpec spec, IPropertyApplier applier) {
        if (spec == null || applier == null) throw new IllegalArgumentException("Spec and applier required");
        if (frozen) throw new IllegalStateException("JAFS property registration is frozen");
        if (specs.putIfAbsent(spec.getId(), spec) != null) {
            throw new IllegalStateException("Duplicate property " + spec.getId());
        }
        appliers.put(spec.getId(), applier);
    }

    @Override
    public synchronized PropertyValue getPropertyValue(EntityPlayerMP player, String id) {
        if (player == null) throw new IllegalArgumentException("Player required");
        if (!specs.containsKey(id)) return null;
        double[] total = totals(player).getOrDefault(id, new double[2]);
        return new PropertyValue(total[0], total[1]);
    }

    /**
     * The player eats a food carrying these property amounts (either map may be null). Every amount
     * is checked first; then each touched property's totals grow and its applier gets the new totals.
     */
    public void eat(EntityPlayerMP player, Map<String, Double> flat, Map<String, Double> percent) {
        if (player == null) throw new IllegalArgumentException("Player required");
        Map<String, Double> flats = flat == null ? Collections.emptyMap() : flat;
        Map<String, Double> percents = percent == null ? Collections.emptyMap() : percent;
        Map<String, PropertyValue> changed = new LinkedHashMap<>();
        synchronized (this) {
            flats.forEach((id, amount) -> check(id, PropertyOperation.FLAT, amount));
            percents.forEach((id, amount) -> check(id, PropertyOperation.PERCENT, amount));
            for (String id : specs.keySet()) {
                if (!flats.containsKey(id) && !percents.containsKey(id)) continue;
                double[] total = totals(player).computeIfAbsent(id, ignored -> new double[2]);
                total[0] += flats.getOrDefault(id, 0.0);
                total[1] += percents.getOrDefault(id, 0.0);
                changed.put(id, new PropertyValue(total[0], total[1]));
            }
        }
        // Appliers run outside the lock, in registration order, so they may read totals back.
        changed.forEach((id, value) -> appliers.get(id).apply(player, value.flat(), value.percent()));
    }

    private void check(String id, PropertyOperation operation, Double amount) {
        PropertySpec spec = specs.get(id);
        if (spec == null) throw new IllegalArgumentException("Unregistered property " + id);
        if (!spec.allows(operation)) throw new IllegalArgumentException(id + " does not allow " + operation);
        if (amount == null || !spec.accepts(operation, amount)) {
            throw new IllegalArgumentException(id + " " + operation + " amount out of bounds: " + amount);
        }
    }

    private Map<String, double[]> totals(EntityPlayerMP player) {
        return totals.computeIfAbsent(player.func_110124_au(), ignored -> new HashMap<>());
    }
}
