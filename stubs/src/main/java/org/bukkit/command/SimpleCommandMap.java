/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.command;

import java.util.*;
import java.util.logging.Level;
import org.bukkit.Bukkit;

/** Command table keyed by lower-case label, bare and {@code prefix:label}. */
public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new LinkedHashMap<>();

    @Override
    public synchronized boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        String label = command.getName().toLowerCase(Locale.ROOT).trim();
        knownCommands.put(prefix + ":" + label, command);
        boolean bare = knownCommands.putIfAbsent(label, command) == null;
        for (String alias : command.getAliases()) {
            String a = alias.toLowerCase(Locale.ROOT).trim();
            knownCommands.put(prefix + ":" + a, command);
            knownCommands.putIfAbsent(a, command);
        }
        command.register(this);
        return bare;
    }

    @Override
    public synchronized Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    /** The live table. */
    public Map<String, Command> getKnownCommands() { return knownCommands; }

    /**
     * Unlike Bukkit, which wraps a command's throwable in a CommandException and throws it, this
     * stub logs the error, tells the sender and still returns true.
     */
    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        if (parts.length == 0) return false;
        Command target = getCommand(parts[0]);
        if (target == null) return false;
        try {
            target.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            Bukkit.getLogger().log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", t);
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Completes a partly typed line; the last word may be empty. */
    @Override
    public List<String> tabComplete(CommandSender sender, String cmdLine) {
        int space = cmdLine.indexOf(' ');
        List<String> out = new ArrayList<>();
        // Unlike Bukkit, these labels come back in table order, neither sorted nor given a leading
        // slash for players.
        if (space < 0) {
            String start = cmdLine.toLowerCase(Locale.ROOT);
            synchronized (this) {
                knownCommands.forEach((label, c) -> {
                    if (label.startsWith(start) && c.testPermissionSilent(sender)) out.add(label);
                });
            }
            return out;
        }
        String label = cmdLine.substring(0, space);
        Command target = getCommand(label);
        if (target == null || !target.testPermissionSilent(sender)) return out;
        try {
            List<String> got = target.tabComplete(sender, label, cmdLine.substring(space + 1).split(" ", -1));
            return got == null ? out : got;
        } catch (Throwable t) {
            Bukkit.getLogger().log(Level.SEVERE, "Unhandled exception completing '" + cmdLine + "'", t);
            return out;
        }
    }
}
