/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static facade over the current {@link Server}. */
public final class Bukkit {
    /**
     * Bukkit refuses a second server with an UnsupportedOperationException, but this stub's
     * setServer replaces the held server at any time.
     */
    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** Sets the current server; a later server replaces an earlier one. */
    public static void setServer(Server server) { Bukkit.server = server; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static Logger getLogger() { return server.getLogger(); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static ServicesManager getServicesManager() { return server.getServicesManager(); }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return server.createInventory(owner, size, title);
    }

    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
}
