/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player looks at: a top inventory above their own. */
public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    String getTitle();
    void setTitle(String title);
}
