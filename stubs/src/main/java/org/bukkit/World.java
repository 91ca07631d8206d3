/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    /** Drops a copy of the stack at the location. */
    Item dropItemNaturally(Location location, ItemStack item);
}
