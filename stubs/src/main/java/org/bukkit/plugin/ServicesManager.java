/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.plugin;

/** Services that plug-ins provide to each other. */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The highest priority provider of the service, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
    void unregisterAll(Plugin plugin);
    void unregister(Object provider);
}
