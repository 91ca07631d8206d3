/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.entity;

import org.bukkit.inventory.*;

/** A human: has an inventory and can look at another one. */
public interface HumanEntity extends Entity, InventoryHolder {
    @Override
    PlayerInventory getInventory();
    InventoryView getOpenInventory();

    /** Closes the open menu first, then opens this inventory. */
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
}
