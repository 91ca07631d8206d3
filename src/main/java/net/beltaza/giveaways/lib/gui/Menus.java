/*
 * Closes the menus that online players have open, chosen by a filter over the top inventory's
 * holder: on the main thread at once, from any other thread per player on the next tick.
 */
package net.beltaza.giveaways.lib.gui;

import java.util.function.Predicate;

import net.beltaza.giveaways.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/** Work over the menus that players have open. */
public final class Menus {

    private Menus() {
    }

    /**
     * Closes every online player's open menu whose holder passes the filter: at once on the main
     * thread (as from onDisable, when no task runs any more), else on the player's next tick.
     */
    public static void closeAll(final Plugin plugin, final Predicate<InventoryHolder> filter) {
        for (final Player player : Bukkit.getOnlinePlayers().toArray(new Player[0])) {
            // The holder is null for inventories without one, so the filter must accept null.
            final InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
            if (!filter.test(holder)) {
                continue;
            }
            if (Bukkit.isPrimaryThread()) {
                player.closeInventory();
            } else {
                Scheduler.atEntity(plugin, player, () -> {
                    // By the time the task runs the player may have opened another inventory; only
                    // the same holder is closed.
                    if (player.getOpenInventory().getTopInventory().getHolder() == holder) {
                        player.closeInventory();
                    }
                });
            }
        }
    }
}
