// Stand-in for Electroblob's Wizardry's wand item.
package electroblob.wizardry.item;

import net.minecraft.item.Item;

public class ItemWand extends Item {
}
