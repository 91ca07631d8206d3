/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    Logger getLogger();

    /** The online player with that id, or null. */
    Player getPlayer(UUID id);
    OfflinePlayer getOfflinePlayer(UUID id);
    Collection<? extends Player> getOnlinePlayers();
    BukkitScheduler getScheduler();
    ServicesManager getServicesManager();

    /** A chest-like inventory; size must be a multiple of 9. */
    Inventory createInventory(InventoryHolder owner, int size, String title);
    boolean isPrimaryThread();
    PluginCommand getPluginCommand(String name);
    boolean dispatchCommand(CommandSender sender, String commandLine);
}
