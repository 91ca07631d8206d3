/* Stand-in server for tests and manual runs of plug-ins. Not the real server. */
package standin;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/** A plug-in entry built into the stand-in server: Vault or PlaceholderAPI. */
public final class BuiltIn extends JavaPlugin {
    /** The PlaceholderAPI entry's expansions by lower-case identifier. */
    public final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** The platform class loader sees no plug-in classes or resources, so the entry provides none. */
    BuiltIn(StandInServer server, String name, String version) {
        // Unlike the real Vault and PlaceholderAPI, this entry runs no code of its own when it is
        // enabled.
        init(server, new PluginDescriptionFile(name, version, BuiltIn.class.getName()),
                new File(server.folder, "plugins/" + name), ClassLoader.getPlatformClassLoader(), server.logger("[" + name + "] "));
    }
}
