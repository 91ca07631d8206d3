/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.command;

public interface CommandExecutor {
    /** @return false to show the usage */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
