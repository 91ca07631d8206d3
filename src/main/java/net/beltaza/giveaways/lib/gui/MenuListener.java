/*
 * Listens for inventory clicks, drags and closes, finds the Menu that holds the top inventory and
 * belongs to this plugin, and forwards the event to it. A click anywhere in such a view is
 * cancelled before the menu sees it.
 */
package net.beltaza.giveaways.lib.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

/** Hands clicks and closes of the plugin's menus to the menus, and keeps their items in place. */
public final class MenuListener implements Listener {

    private final Plugin plugin;

    public MenuListener(final Plugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onClick(final InventoryClickEvent event) {
        final Menu menu = menuOf(event.getView().getTopInventory());
        if (menu != null) {
            // Every click in the view is cancelled: nothing is taken out, nothing shift-clicked in.
            event.setCancelled(true);
            menu.onClick(event);
        }
    }

    @EventHandler
    public void onDrag(final InventoryDragEvent event) {
        final Inventory top = event.getView().getTopInventory();
        // Raw slots below the top inventory's size lie in the menu; a drag that stays in the
        // viewer's own inventory goes through.
        if (menuOf(top) != null && event.getRawSlots().stream().anyMatch(slot -> slot < top.getSize())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(final InventoryCloseEvent event) {
        final Menu menu = menuOf(event.getInventory());
        if (menu != null) {
            menu.onClose(event);
        }
    }

    private Menu menuOf(final Inventory inventory) {
        // Holders that are not a Menu, and menus of another plugin, give null.
        return inventory != null && inventory.getHolder() instanceof Menu menu && menu.isOwnedBy(plugin) ? menu : null;
    }
}
