// Stand-in for the Statusworks mod's state: contribution types and each entity's keyed values per type;
// a group change waits until invalidate answers true, retried on the next change or server tick END.
package com.veldemex.statusworks;

import com.veldemex.statusworks.api.ContributionService;
import com.veldemex.statusworks.api.RegistrationResult;
import com.veldemex.statusworks.api.contribution.ContributionGroup;
import com.veldemex.statusworks.api.contribution.ContributionGroupType;
import com.veldemex.statusworks.api.contribution.ContributionType;
import com.veldemex.statusworks.api.contribution.GroupAvailability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import org.apache.logging.log4j.LogManager;

public final class StatusworksState implements ContributionService {
    private final Map<String, ContributionType> types = new LinkedHashMap<>();
    private final Map<Entity, Map<String, Slot>> entities = new IdentityHashMap<>();

    /** One type's values on one entity; a pending null value ends that key. */
    private static final class Slot {
        final Map<String, Double> values = new LinkedHashMap<>();
        final Map<String, Double> pending = new LinkedHashMap<>();
        GroupAvailability availability = GroupAvailability.AVAILABLE;
    }

    public RegistrationResult register(ContributionType type) {
        String id = type == null ? null : type.id();
        String error = id == null || id.isEmpty() ? "Contribution type has no id"
            : types.containsKey(id) ? "Contribution type " + id + " is already registered" : null;
        if (error == null) {
            types.put(id, type);
        }
        return new RegistrationResult(error);
    }

    @Override
    public ContributionGroup group(Entity entity, String typeId) {
        ContributionType type = types.get(typeId);
        if (!(entity instanceof EntityLivingBase) || type == null || !type.appliesTo((EntityLivingBase) entity)) {
            return snapshot(GroupAvailability.UNAVAILABLE, Collections.emptyMap());
        }
        Slot slot = entities.getOrDefault(entity, Collections.emptyMap()).get(typeId);
        return slot == null ? snapshot(GroupAvailability.AVAILABLE, Collections.emptyMap())
            : snapshot(slot.availability, slot.values);
    }

    /** A null value ends the key. False (and nothing happens) for an unknown or inapplicable type. */
    public boolean change(EntityLivingBase entity, String typeId, String key, Double value) {
        ContributionType type = types.get(typeId);
        if (entity == null || key == null || type == null || !type.appliesTo(entity)) {
            return false;
        }
        Slot slot = entities.computeIfAbsent(entity, ignored -> new HashMap<>())
            .computeIfAbsent(typeId, ignored -> new Slot());
        if (!(type instanceof ContributionGroupType)) {
            apply(entity, type, slot, key, value);
        } else if (!slot.pending.isEmpty() || !Objects.equals(value, slot.values.get(key))) {
            slot.pending.put(key, value);
            settle(entity, type, slot);
        }
        return true;
    }

    @SubscribeEvent
    public void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            List<Runnable> waiting = new ArrayList<>();
            entities.forEach((entity, slots) -> slots.forEach((typeId, slot) -> waiting.add(
                () -> settle((EntityLivingBase) entity, types.get(typeId), slot))));
            waiting.forEach(Runnable::run);
        }
    }

    private void settle(EntityLivingBase entity, ContributionType type, Slot slot) {
        if (slot.pending.isEmpty()) {
            return;
        }
        ContributionGroupType group = (ContributionGroupType) type;
        try {
            slot.availability = GroupAvailability.UPDATING;
            if (!group.invalidate(entity)) {
                return;
            }
            Map<String, Double> changes = new LinkedHashMap<>(slot.pending);
            slot.pending.clear();
            changes.forEach((key, value) -> apply(entity, type, slot, key, value));
            slot.availability = GroupAvailability.AVAILABLE;
            Map<String, Double> values = Collections.unmodifiableMap(new LinkedHashMap<>(slot.values));
            group.settled(entity, values);
        } catch (RuntimeException failure) {
            slot.availability = GroupAvailability.FAILED;
            LogManager.getLogger("Statusworks").error("Contribution group {} failed", type.id(), failure);
        }
    }

    private static void apply(EntityLivingBase entity, ContributionType type, Slot slot, String key, Double value) {
        if (value != null) {
            slot.values.put(key, value);
            type.onValue(entity, key, value);
        } else if (slot.values.remove(key) != null) {
            type.onEnd(entity, key);
        }
    }

    private static ContributionGroup snapshot(GroupAvailability availability, Map<String, Double> values) {
        Map<String, Double> copy = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        return new ContributionGroup() {
            public GroupAvailability availability() {
                return availability;
            }

            public Map<String, Double> values() {
                return copy;
            }
        };
    }
}
