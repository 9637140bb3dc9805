// Stand-in for the Statusworks API: a contribution type, told of each keyed value a status effect
// adds to or ends on an entity it applies to.
package com.veldemex.statusworks.api.contribution;

import net.minecraft.entity.EntityLivingBase;

public interface ContributionType {
    String id();

    boolean appliesTo(EntityLivingBase entity);

    void onValue(EntityLivingBase entity, String key, double value);

    void onEnd(EntityLivingBase entity, String key);
}
