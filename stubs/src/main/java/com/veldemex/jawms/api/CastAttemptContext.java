// Stand-in for the JAWMS mana API: one cast attempt as participants see it; the attempt id is fresh
// per attempt, the use id shared by the ticks of one continuous use.
package com.veldemex.jawms.api;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;

public final class CastAttemptContext {
    private final ResourceLocation spellId;
    private final EntityPlayer player;
    private final ItemStack stack;
    private final EnumHand hand;
    private final boolean continuous;
    private final String attemptId;
    private final String useId;

    CastAttemptContext(ResourceLocation spellId, EntityPlayer player, ItemStack stack, EnumHand hand,
                       boolean continuous, String attemptId, String useId) {
        this.spellId = spellId;
        this.player = player;
        this.stack = stack;
        this.hand = hand;
        this.continuous = continuous;
        this.attemptId = attemptId;
        this.useId = useId;
    }

    public ResourceLocation getSpellId() { return spellId; }
    public EntityPlayer getPlayer() { return player; }
    public ItemStack getStack() { return stack; }
    public EnumHand getHand() { return hand; }
    public boolean isContinuous() { return continuous; }
    public String getAttemptId() { return attemptId; }
    public String getUseId() { return useId; }
}
