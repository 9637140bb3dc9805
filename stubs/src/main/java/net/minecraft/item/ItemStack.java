// Stand-in for Minecraft 1.12.2's ItemStack: a stack of one item type; field_190927_a is the empty stack.
package net.minecraft.item;

public final class ItemStack {
    public static final ItemStack field_190927_a = new ItemStack(null);
    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    public boolean func_190926_b() {
        return item == null;
    }

    /**
     * Gives null for an empty stack, where Minecraft gives air.
     */
    public Item func_77973_b() {
        return item;
    }
}
