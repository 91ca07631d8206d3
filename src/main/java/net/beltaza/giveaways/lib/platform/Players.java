/*
 * Calls an action once for each player who is online when the call starts.
 */
package net.beltaza.giveaways.lib.platform;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Work over the online players. */
public final class Players {

    private Players() {
    }

    /** Runs the action for every online player. */
    public static void each(final Plugin plugin, final Consumer<Player> action) {
        // A copy, so a player joining or leaving during the loop changes nothing.
        for (Player player : Bukkit.getOnlinePlayers().toArray(new Player[0])) {
            // An exception from the action ends the loop, and the later players are skipped.
            action.accept(player);
        }
    }
}
