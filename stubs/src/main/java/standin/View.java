/* Stand-in server for tests and manual runs of plug-ins. Not the real server. */
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** An open view: a top inventory above the player's own. */
public record View(Inventory getTopInventory, Inventory getBottomInventory, HumanEntity getPlayer, String getTitle)
        implements InventoryView {
}
