// Stand-in for the JASS stamina API: a provider JASS asks whether it owns the bow-style use of a stack.
package com.veldemex.jass.api;

import net.minecraft.item.ItemStack;

public interface IItemValueProvider {
    boolean ownsBowUse(ItemStack stack);
}
