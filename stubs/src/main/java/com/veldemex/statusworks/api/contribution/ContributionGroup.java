// Stand-in for the Statusworks API: a snapshot of one contribution type's values on one entity.
package com.veldemex.statusworks.api.contribution;

import java.util.Map;

public interface ContributionGroup {
    GroupAvailability availability();

    /** Keyed values (keys like status:<id>#<n> or pool:<id>#<n>); unmodifiable. */
    Map<String, Double> values();
}
