/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.inventory;

import java.util.HashMap;

/** Slots holding item stacks. */
public interface Inventory {
    int getSize();

    /** The stack in the slot, or null when empty. */
    ItemStack getItem(int index);

    /** Puts a copy of the stack into the slot; null empties it. */
    void setItem(int index, ItemStack item);

    /** Merges into similar stacks, then fills empty slots; returns what did not fit, keyed by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;

    InventoryHolder getHolder();
    void clear();
    ItemStack[] getContents();
}
