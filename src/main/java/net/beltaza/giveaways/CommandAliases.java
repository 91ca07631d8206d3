package net.beltaza.giveaways;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.beltaza.giveaways.lib.platform.Scheduler;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.FormattedCommandAlias;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * config.yml's "command-aliases": extra command roots registered for this
 * plugin, under its own namespace. A name that is already taken is reported
 * with its owner and never overwritten.
 */
final class CommandAliases {

    /**
     * Config key read by read(ConfigurationSection).
     */
    static final String KEY = "command-aliases";

    /** Names that can work as a command root: plain names, no spaces, no ':' (namespace separator). */
    private static final Pattern NAME = Pattern.compile("[\\p{L}\\p{N}_.\\-]+");

    private final Plugin plugin;
    private final PluginCommand main;
    private final Set<String> requested;
    private final List<Alias> registered = new ArrayList<>();

    CommandAliases(Plugin plugin, PluginCommand main, Set<String> requested) {
        this.plugin = plugin;
        this.main = main;
        // A read-only view, not a copy: the caller must not change the set afterwards, or the
        // change shows through here.
        this.requested = Collections.unmodifiableSet(requested);
    }

    /**
     * Reads the "command-aliases" key, accepting both a YAML list and a single
     * comma- or space-separated string, and sanitising it (a user typing
     * "/gw" gets "gw"). Blanks drop out, duplicates are kept only once.
     */
    static Set<String> read(ConfigurationSection section) {
        List<String> raw;
        if (section.isList(KEY)) {
            raw = section.getStringList(KEY);
        } else if (section.isString(KEY)) {
            // Splits on runs of commas and whitespace, e.g. "gw, /give" gives ["gw", "/give"]. A
            // leading separator yields an empty first element, which is dropped below.
            raw = Arrays.asList(section.getString(KEY, "").split("[,\\s]+"));
        } else {
            // A missing key or any other type gives an empty set, so registerAfterStartup does
            // nothing.
            raw = List.of();
        }
        Set<String> names = new LinkedHashSet<>();
        for (String name : raw) {
            if (name == null) continue;
            // Locale.ROOT keeps lowercasing the same whatever the server's default locale is.
            String root = name.trim().toLowerCase(Locale.ROOT);
            while (root.startsWith("/")) root = root.substring(1);
            if (!root.isEmpty()) names.add(root);
        }
        return names;
    }

    Set<String> requested() {
        return requested;
    }

    /** Schedules the registration on the global scheduler. */
    void registerAfterStartup() {
        // Nothing to register without requested names or without the main command.
        if (requested.isEmpty() || main == null) return;
        Scheduler.global(plugin, this::register);
    }

    private void register() {
        // The plugin can be disabled before the scheduled task runs; nothing is registered then.
        if (!plugin.isEnabled()) return;
        CommandMap map = commandMap();
        if (map == null) {
            plugin.getLogger().warning("command-aliases: could not reach the server's command table, so " +
                    requested.stream().map(s -> "/" + s).toList() + " are not available. /" +
                    main.getName() + " and its plugin.yml aliases work as usual.");
            return;
        }

        // Lowercased because the requested names are lowercase, so "GW" in plugin.yml still counts
        // as a clash with "gw".
        Set<String> mainNames = new HashSet<>();
        mainNames.add(main.getName().toLowerCase(Locale.ROOT));
        for (String alias : main.getAliases()) mainNames.add(alias.toLowerCase(Locale.ROOT));
        String namespace = plugin.getName().toLowerCase(Locale.ROOT);

        List<String> taken = new ArrayList<>();
        for (String root : requested) {
            if (!NAME.matcher(root).matches()) {
                plugin.getLogger().warning("command-aliases: '" + root +
                        "' is not a usable command name (letters, digits, _ - . only; no spaces or ':') - skipped.");
                continue;
            }
            if (mainNames.contains(root)) {
                plugin.getLogger().warning("command-aliases: /" + root + " is already a name of /" +
                        main.getName() + " - skipped.");
                continue;
            }
            // Only the bare name is checked; an occupied name is reported and left as it is.
            Command occupant = map.getCommand(root);
            if (occupant != null) {
                plugin.getLogger().warning("command-aliases: /" + root + " already belongs to " +
                        owner(occupant, root) + " - skipped, nothing was taken over.");
                continue;
            }
            Alias alias = new Alias(root, main);
            // register under our namespace; if the bare name is free too, the command takes it.
            if (map.register(namespace, alias)) taken.add("/" + root);
            else plugin.getLogger().warning("command-aliases: /" + root + " was taken at the same " +
                        "moment - only /" + namespace + ":" + root + " works.");
            // Kept in both cases, because a namespaced entry exists either way and unregister must
            // remove it.
            registered.add(alias);
        }

        // Send the updated tree to the clients (tab completion!) - best
        // effort; on some server kinds this method does not exist.
        if (!registered.isEmpty()) syncCommands();

        if (!taken.isEmpty()) {
            plugin.getLogger().info("Command aliases " + taken + " registered, with the same " +
                    "sub-commands and tab completion as /" + main.getName() + ".");
        }
    }

    /** Removes the registered aliases from the server's command table again. */
    void unregister() {
        if (registered.isEmpty()) return;
        try {
            CommandMap map = commandMap();
            // Entries are removed from the command table itself. The identity match (==) finds
            // every key pointing at this alias, bare and namespaced, and never a different command
            // under the same name.
            Map<String, Command> known = map == null ? null : knownCommands(map);
            for (Alias alias : registered) {
                if (known != null) {
                    // remove entries under the bare name AND the namespaced name
                    for (String key : known.entrySet().stream()
                            .filter(e -> e.getValue() == alias).map(Map.Entry::getKey).toList()) {
                        known.remove(key);
                    }
                }
                if (map != null) alias.unregister(map);
            }
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().warning("Could not remove the command aliases: " + e);
        }
        // Cleared even after a failure, so a second call returns at once.
        registered.clear();
    }

    /** Readable holder of an occupied name for the warning. */
    private String owner(Command occupant, String root) {
        // A plugin command without a plugin falls through to the later cases.
        if (occupant instanceof PluginIdentifiableCommand owning && owning.getPlugin() != null) {
            return "the plugin " + owning.getPlugin().getName();
        }
        if (occupant instanceof FormattedCommandAlias) {
            return "an alias in the server's commands.yml (remove '" + root
                    + "' there and restart to get it with tab completion)";
        }
        return "Minecraft or the server itself";
    }

    /** The server's command map, via {@code getCommandMap()} or, as a fallback, the plugin manager's field. */
    private CommandMap commandMap() {
        try {
            // Looked up by reflection; a server class without this method falls through to the
            // field.
            Object value = plugin.getServer().getClass().getMethod("getCommandMap")
                    .invoke(plugin.getServer());
            if (value instanceof CommandMap map) return map;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // fall through to the field
        }
        try {
            PluginManager pm = plugin.getServer().getPluginManager();
            Field field = findField(pm.getClass(), "commandMap");
            if (field == null) return null;
            // setAccessible can throw a RuntimeException; that ends in null like a missing field.
            field.setAccessible(true);
            Object value = field.get(pm);
            return value instanceof CommandMap map ? map : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Command> knownCommands(CommandMap map) {
        try {
            Object value = map.getClass().getMethod("getKnownCommands").invoke(map);
            if (value instanceof Map) return (Map<String, Command>) value;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // fall through to the field
        }
        try {
            Field field = findField(map.getClass(), "knownCommands");
            if (field == null) return null;
            field.setAccessible(true);
            return (Map<String, Command>) field.get(map);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Walks up the superclasses because the field can be declared on a parent class. Returns null
     * if no class declares it.
     */
    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                // continue searching up the superclasses
            }
        }
        return null;
    }

    private void syncCommands() {
        try {
            plugin.getServer().getClass().getMethod("syncCommands").invoke(plugin.getServer());
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Logged at fine only, since a missing method is an expected case.
            plugin.getLogger().fine("syncCommands not available: " + e);
        }
    }

    /**
     * One root, like the main command: execute, tab completion and permission
     * checks run the main command's logic - the main command stays sole owner
     * of sub-commands, permissions and argument suggestions.
     */
    private static final class Alias extends Command implements PluginIdentifiableCommand {

        private final PluginCommand main;

        private Alias(String name, PluginCommand main) {
            super(name);
            this.main = main;
            // Copied once here; later changes to the main command's description, usage or
            // permission are not picked up.
            setDescription(main.getDescription());
            setUsage(main.getUsage());
            setPermission(main.getPermission());
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            // Keep THIS root as the label: the usage shown and errors name the
            // command the player actually typed.
            return main.execute(sender, label, args);
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args)
                throws IllegalArgumentException {
            return main.tabComplete(sender, alias, args);
        }

        @Override
        public boolean testPermission(CommandSender target) {
            return main.testPermission(target);
        }

        @Override
        public boolean testPermissionSilent(CommandSender target) {
            return main.testPermissionSilent(target);
        }

        @Override
        public Plugin getPlugin() {
            // Makes the alias count as this plugin's command, e.g. for owner() when another alias
            // meets it.
            return main.getPlugin();
        }
    }
}
