/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.command;

import java.util.*;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** A command root. */
public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String description = "";
    private String usage;
    private String permission;
    private CommandMap map;

    protected Command(String name) {
        this.name = name;
        this.usage = "/" + name;
    }

    /** @return true when the command ran */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Default: names of online players matching the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
        // Unlike Bukkit, empty args don't give an empty list, players the sender cannot see aren't
        // hidden, and the names aren't sorted.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) out.add(p.getName());
        }
        return out;
    }

    public String getName() { return name; }

    public List<String> getAliases() { return aliases; }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getDescription() { return description; }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public String getUsage() { return usage; }

    public Command setUsage(String usage) {
        this.usage = usage == null ? "" : usage;
        return this;
    }

    public String getPermission() { return permission; }

    public void setPermission(String permission) { this.permission = permission; }

    /** Tests the permission and tells the sender when refused. */
    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        // This line is fixed, while Bukkit's Command also takes a set permission message.
        target.sendMessage("\u00A7cYou do not have permission to use this command.");
        return false;
    }

    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) {
            if (target.hasPermission(p)) return true;
        }
        return false;
    }

    /** Binds the command to a map; false when it is bound to another one. */
    public boolean register(CommandMap commandMap) {
        if (map != null && map != commandMap) return false;
        map = commandMap;
        return true;
    }

    public boolean unregister(CommandMap commandMap) {
        // Bukkit also allows unregistering a command that is bound to no map, but this stub gives
        // false then.
        if (map != commandMap) return false;
        map = null;
        return true;
    }
}
