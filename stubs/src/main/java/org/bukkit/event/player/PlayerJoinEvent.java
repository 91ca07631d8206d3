/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A player joined the server. */
public class PlayerJoinEvent extends Event {
    private final Player player;

    public PlayerJoinEvent(Player player) { this.player = player; }

    public final Player getPlayer() { return player; }
}
