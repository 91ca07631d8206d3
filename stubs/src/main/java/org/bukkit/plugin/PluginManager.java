/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Loaded plug-ins and their event listeners. */
public interface PluginManager {
    /** The plug-in of that name, or null. */
    Plugin getPlugin(String name);
    Plugin[] getPlugins();
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Event event);
    void enablePlugin(Plugin plugin);
    void disablePlugin(Plugin plugin);
}
