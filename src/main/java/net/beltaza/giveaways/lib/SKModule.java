package net.beltaza.giveaways.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base class for the plugins, with a few shared helpers.
 */
public abstract class SKModule extends JavaPlugin {

    protected final void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /** Whether the command is registered by this plugin. */
    protected final boolean owns(final PluginCommand command) {
        // A null command gives false; otherwise this is true only when this plugin registered the
        // command.
        return command != null && equals(command.getPlugin());
    }

}
