// Stand-in for the Statusworks API: reads the contribution groups of entities.
package com.veldemex.statusworks.api;

import com.veldemex.statusworks.api.contribution.ContributionGroup;

import net.minecraft.entity.Entity;

public interface ContributionService {
    ContributionGroup group(Entity entity, String typeId);
}
