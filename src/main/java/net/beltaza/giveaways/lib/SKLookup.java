package net.beltaza.giveaways.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Finds other plugins on the server by name. */
public final class SKLookup {

    private SKLookup() {
    }

    public static Plugin find(final String pluginName) {
        // Null when no plugin of that name is loaded.
        return Bukkit.getPluginManager().getPlugin(pluginName);
    }

}
