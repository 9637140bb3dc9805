// Stand-in for the JAWMS mana API: one entry per contribution source in registration order; none for
// a player without a profile.
package com.veldemex.jawms.api;

import java.util.Collections;
import java.util.List;

public final class ManaProfileExplanation {
    private final List<ManaContributionExplanation> contributions;

    ManaProfileExplanation(List<ManaContributionExplanation> contributions) {
        this.contributions = Collections.unmodifiableList(contributions);
    }

    public List<ManaContributionExplanation> getContributions() { return contributions; }
}
