/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.command;

import org.bukkit.Bukkit;

/** An alias from the server's commands.yml: runs its format strings, with $1..$9 taken from the arguments. */
public class FormattedCommandAlias extends Command {
    private final String[] formatStrings;

    public FormattedCommandAlias(String alias, String[] formatStrings) {
        super(alias);
        this.formatStrings = formatStrings;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        boolean ok = false;
        for (String format : formatStrings) {
            // Only plain $1 to $9 are replaced here, while Bukkit also handles $1- ranges and
            // required $$1.
            for (int i = 9; i >= 1; i--) format = format.replace("$" + i, i <= args.length ? args[i - 1] : "");
            ok |= Bukkit.getServer().dispatchCommand(sender, format.trim());
        }
        return ok;
    }
}
