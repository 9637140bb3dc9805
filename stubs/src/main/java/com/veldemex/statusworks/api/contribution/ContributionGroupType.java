// Stand-in for the Statusworks API: a contribution type whose values change as a group; a change
// waits until invalidate answers true, then settled receives all of the group's values.
package com.veldemex.statusworks.api.contribution;

import java.util.Map;

import net.minecraft.entity.EntityLivingBase;

public interface ContributionGroupType extends ContributionType {
    boolean invalidate(EntityLivingBase entity);

    void settled(EntityLivingBase entity, Map<String, Double> values);
}
