/*
 * Gives a player an item and drops whatever does not fit into the world beside them.
 */
package net.beltaza.giveaways.lib.item;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Handing items to players. */
public final class Items {

    private Items() {
    }

    /** Puts the item into the inventory; what does not fit drops at the player's feet. */
    public static void give(final Player player, final ItemStack item) {
        // addItem returns the stacks that did not fit; an empty map drops nothing.
        for (final ItemStack rest : player.getInventory().addItem(item).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), rest);
        }
    }
}
