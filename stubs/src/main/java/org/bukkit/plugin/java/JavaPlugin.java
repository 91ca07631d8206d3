/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Base class of a plug-in's main class. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private volatile boolean enabled;

    /**
     * Does nothing in this stub, where Bukkit's constructor throws IllegalStateException unless
     * the class was loaded by a plug-in class loader.
     */
    public JavaPlugin() {}

    /** Stand-in wiring: called by the server right after it created the plug-in. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = logger;
    }

    /** Stand-in wiring: flips the state and runs onEnable or onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override
    public void onEnable() {}

    @Override
    public void onDisable() {}

    @Override
    public final String getName() { return description.getName(); }

    @Override
    public final Logger getLogger() { return logger; }

    @Override
    public final File getDataFolder() { return dataFolder; }

    @Override
    public final Server getServer() { return server; }

    @Override
    public final boolean isEnabled() { return enabled; }

    @Override
    public final PluginDescriptionFile getDescription() { return description; }

    @Override
    public InputStream getResource(String filename) { return classLoader.getResourceAsStream(filename); }

    /** Copies a packed resource to the same path under the data folder. */
    @Override
    public void saveResource(String resourcePath, boolean replace) {
        String path = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            // An existing file is kept silently in this stub, where Bukkit also logs a warning
            // that it already exists.
            if (out.exists() && !replace) return;
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    /** The command of that name from this plug-in's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        // Only the plugin-prefixed name is looked up in this stub; Bukkit first tries the bare
        // lower-case name and falls back to the prefixed one.
        PluginCommand c = server.getPluginCommand(getName().toLowerCase(Locale.ROOT) + ":" + name.toLowerCase(Locale.ROOT));
        return c != null && c.getPlugin() == this ? c : null;
    }

    /** The loaded plug-in whose class loader loaded the class. */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            if (p instanceof JavaPlugin j && j.classLoader == clazz.getClassLoader()) return j;
        }
        throw new IllegalArgumentException(clazz.getName() + " is not provided by a loaded plug-in");
    }
}
