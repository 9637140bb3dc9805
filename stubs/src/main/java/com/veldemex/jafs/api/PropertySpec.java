// Stand-in for the JAFS food properties API: a property's id and allowed operations with bounds (its unit
// and color, display metadata, are checked and not kept).
package com.veldemex.jafs.api;

import java.util.EnumMap;
import java.util.Map;

public final class PropertySpec {
    private final String id;
    private final Map<PropertyOperation, double[]> bounds;

    private PropertySpec(Builder builder) {
        this.id = builder.id;
        this.bounds = new EnumMap<>(builder.bounds);
    }

    public static Builder builder(String id) { return new Builder(id); }

    public String getId() { return id; }
    public boolean allows(PropertyOperation operation) { return bounds.containsKey(operation); }

    /** Whether the operation is allowed and the amount lies within its bounds. */
    public boolean accepts(PropertyOperation operation, double amount) {
        double[] range = bounds.get(operation);
        return range != null && amount >= range[0] && amount <= range[1];
    }

    public static final class Builder {
        private final String id;
        private final Map<PropertyOperation, double[]> bounds = new EnumMap<>(PropertyOperation.class);

        private Builder(String id) {
            if (id == null || id.isEmpty()) throw new IllegalArgumentException("Property id required");
            this.id = id;
        }

        public Builder unit(String unit) { return text(unit, "unit"); }
        public Builder color(String color) { return text(color, "color"); }

        public Builder operation(PropertyOperation operation, double min, double max) {
            if (operation == null || !(min <= max) || bounds.containsKey(operation)) {
                throw new IllegalArgumentException("Bad or repeated " + operation + " [" + min + ", " + max + "]");
            }
            bounds.put(operation, new double[] {min, max});
            return this;
        }

        public PropertySpec build() {
            if (bounds.isEmpty()) throw new IllegalStateException("Property " + id + " allows no operation");
            return new PropertySpec(this);
        }

        private Builder text(String value, String field) {
            if (value == null) throw new IllegalArgumentException("Property " + id + " needs a " + field);
            return this;
        }
    }
}
