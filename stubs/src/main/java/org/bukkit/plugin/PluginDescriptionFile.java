/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.plugin;

import java.util.*;

/** What plugin.yml says about a plug-in. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
    }

    /** Reads the parsed plugin.yml: name, version, main, commands and each permission's default. */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Map<?, ?> yml) {
        // A missing name, version or main becomes the text "null" in this stub, where Bukkit
        // rejects the description with an InvalidDescriptionException.
        this(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        if (yml.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((k, v) -> commands.put(String.valueOf(k), v instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of()));
        }
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            // A permission without its own default gets op; a top-level default-permission key is
            // ignored here, whereas Bukkit uses it for such permissions.
            perms.forEach((k, v) -> permissionDefaults.put(String.valueOf(k).toLowerCase(Locale.ROOT),
                    String.valueOf(v instanceof Map<?, ?> m && m.get("default") != null ? m.get("default") : "op")
                            .toLowerCase(Locale.ROOT)));
        }
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getMain() { return main; }

    public Map<String, Map<String, Object>> getCommands() { return commands; }

    /** Stand-in wiring: permission name (lower case) to its default: true, false, op or not op. */
    public Map<String, String> permissionDefaults() { return permissionDefaults; }
}
