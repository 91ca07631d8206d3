/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.configuration;

import java.util.*;

/** A section of a configuration; paths use {@code .} between keys. */
public interface ConfigurationSection {
    /** Keys in insertion order; deep adds the keys of sub-sections as full paths. */
    Set<String> getKeys(boolean deep);
    Map<String, Object> getValues(boolean deep);
    boolean contains(String path);
    boolean isConfigurationSection(String path);
    ConfigurationSection getConfigurationSection(String path);
    Object get(String path);
    Object get(String path, Object def);

    /** Sets a value; null removes it, a map becomes a section, missing parents are created. */
    void set(String path, Object value);
    ConfigurationSection createSection(String path);
    ConfigurationSection createSection(String path, Map<?, ?> map);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path);
    int getInt(String path, int def);
    long getLong(String path);
    long getLong(String path, long def);
    double getDouble(String path);
    double getDouble(String path, double def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    boolean isList(String path);
    boolean isString(String path);
    List<?> getList(String path);
    List<String> getStringList(String path);
    List<Integer> getIntegerList(String path);

    /** Block comment lines above the key (a null line is a blank line); empty when none. */
    List<String> getComments(String path);
    void setComments(String path, List<String> comments);
}
