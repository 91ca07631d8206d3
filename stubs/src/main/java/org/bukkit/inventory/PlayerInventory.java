/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.inventory;

/** A player's 36 storage slots; the main hand is slot 0. */
public interface PlayerInventory extends Inventory {
    /** Never null: an AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();

    /** Null or AIR empties the hand. */
    void setItemInMainHand(ItemStack item);
}
