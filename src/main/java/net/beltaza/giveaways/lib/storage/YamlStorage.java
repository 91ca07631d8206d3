/*
 * Keeps every record in one in-memory YamlConfiguration, loaded from the file when it exists and
 * written back only by flush or close. Reads and changes work on that memory copy and share one
 * lock, so a flush from another thread never sees half a write.
 */
package net.beltaza.giveaways.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Storage in one YAML file: {@code namespace -> key -> field: value}. */
final class YamlStorage implements Storage {

    private final File file;
    private final YamlConfiguration data = new YamlConfiguration();

    YamlStorage(final File file) throws IOException, InvalidConfigurationException {
        this.file = file;
        if (file.exists()) {
            // A missing file is a new, empty store; a malformed one throws from here.
            data.load(file);
        }
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(final String namespace) {
        final Map<String, Map<String, String>> records = new LinkedHashMap<>();
        final ConfigurationSection section = data.getConfigurationSection(namespace);
        // An unknown namespace gives an empty map rather than null.
        if (section == null) {
            return records;
        }
        for (final String key : section.getKeys(false)) {
            final Map<String, String> fields = new LinkedHashMap<>();
            final ConfigurationSection record = section.getConfigurationSection(key);
            // A key whose value is not a section is still listed, with no fields.
            if (record != null) {
                for (final String field : record.getKeys(false)) {
                    // Values that are not strings come back as their text form.
                    fields.put(field, record.getString(field));
                }
            }
            records.put(key, fields);
        }
        return records;
    }

    @Override
    public synchronized void write(final String namespace, final String key, final Map<String, String> fields) {
        // A namespace that holds a plain value instead of a section is replaced by a new section.
        final ConfigurationSection section = data.isConfigurationSection(namespace)
                ? data.getConfigurationSection(namespace) : data.createSection(namespace);
        // A new section replaces the old record as a whole, so no field of it is left behind.
        section.createSection(key, fields);
    }

    @Override
    public synchronized void delete(final String namespace, final String key) {
        final ConfigurationSection section = data.getConfigurationSection(namespace);
        if (section != null) {
            // Setting null removes the key; a missing namespace is left as it is.
            section.set(key, null);
        }
    }

    @Override
    public synchronized void flush() {
        try {
            // Creates the data folder if it does not exist yet.
            file.getParentFile().mkdirs();
            data.save(file);
        } catch (IOException cause) {
            // Failures reach the caller of flush or close as an UncheckedIOException.
            throw new UncheckedIOException(cause);
        }
    }

    @Override
    public void close() {
        flush();
    }
}
