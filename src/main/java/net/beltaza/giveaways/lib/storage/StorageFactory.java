/*
 * Opens the YAML storage for the plugin and turns a load error into an IllegalStateException.
 */
package net.beltaza.giveaways.lib.storage;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.plugin.Plugin;

/** Builds the storage that the {@code storage} section of the settings names. */
public final class StorageFactory {

    private StorageFactory() {
    }

    /**
     * A YAML file in the data folder - {@code file} in the section, by default {@code data.yml}.
     *
     * @throws IllegalStateException when the file exists but cannot be read; it is left untouched
     */
    public static Storage baue(final Plugin plugin, final ConfigurationSection section) {
        // A missing section or file key gives data.yml; the name is taken relative to the data
        // folder.
        final String name = section == null ? "data.yml" : section.getString("file", "data.yml");
        final File file = new File(plugin.getDataFolder(), name);
        try {
            return new YamlStorage(file);
        } catch (IOException | InvalidConfigurationException cause) {
            // YamlStorage writes only on flush, so a file that failed to load is not overwritten
            // here.
            throw new IllegalStateException("Could not read the data file " + file + ": " + cause.getMessage(), cause);
        }
    }
}
