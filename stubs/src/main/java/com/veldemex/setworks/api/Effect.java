// Stand-in for the Setworks API: one effect instance that a set grants, an effect kind id and params.
package com.veldemex.setworks.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class Effect {
    private final String kindId;
    private final Map<String, String> params;

    public Effect(String kindId, Map<String, String> params) {
        this.kindId = Objects.requireNonNull(kindId, "kindId");
        this.params = Collections.unmodifiableMap(params == null ? new HashMap<>() : new HashMap<>(params));
    }

    public String kindId() {
        return kindId;
    }

    public Map<String, String> params() {
        return params;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Effect && kindId.equals(((Effect) other).kindId)
            && params.equals(((Effect) other).params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kindId, params);
    }
}
