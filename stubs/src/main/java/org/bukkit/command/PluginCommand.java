/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

/** A command declared in a plug-in's plugin.yml. */
public final class PluginCommand extends Command implements PluginIdentifiableCommand {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    /** Runs the executor; prints the usage when it returns false. */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Bukkit throws a CommandException for a disabled plug-in instead of messaging the sender.
        if (!owningPlugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName() + " - plugin is disabled.");
            return true;
        }
        if (!testPermission(sender)) return true;
        // In Bukkit the executor defaults to the owning plug-in, but here a missing executor means
        // failure and the usage text.
        boolean ok = executor != null && executor.onCommand(sender, this, commandLabel, args);
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
        TabCompleter c = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        List<String> out = c == null ? null : c.onTabComplete(sender, this, alias, args);
        return out == null ? super.tabComplete(sender, alias, args) : out;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public CommandExecutor getExecutor() { return executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public TabCompleter getTabCompleter() { return completer; }

    @Override
    public Plugin getPlugin() { return owningPlugin; }
}
