/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();
    Logger getLogger();
    File getDataFolder();

    /** A resource packed with the plug-in, or null. */
    InputStream getResource(String filename);
    void saveResource(String resourcePath, boolean replace);
    Server getServer();
    boolean isEnabled();
    PluginDescriptionFile getDescription();
    void onEnable();
    void onDisable();
}
