/*
 * Logs one start-up line with the plugin's name and the version from its description.
 */
package net.beltaza.giveaways.lib.platform;

import org.bukkit.plugin.Plugin;

/** The line a plugin logs once it has started. */
public final class Startup {

    private Startup() {
    }

    /** Logs that the plugin started, with its version. */
    public static void melde(final Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " v" + plugin.getDescription().getVersion() + " started.");
    }
}
