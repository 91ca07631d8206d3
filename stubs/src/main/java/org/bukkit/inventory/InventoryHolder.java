/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
