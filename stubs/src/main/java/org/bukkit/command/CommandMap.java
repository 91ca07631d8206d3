/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.command;

import java.util.List;

/** The server's command table. */
public interface CommandMap {
    /** Registers {@code prefix:name} always and the bare name when free; true when the bare name was free. */
    boolean register(String fallbackPrefix, Command command);
    Command getCommand(String name);

    /** Runs a typed line (without the slash); false when no such command exists. */
    boolean dispatch(CommandSender sender, String commandLine);
    List<String> tabComplete(CommandSender sender, String cmdLine);
}
