/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

/** A player who may or may not be online. */
public interface OfflinePlayer {
    UUID getUniqueId();

    /** The last known name, or null. */
    String getName();

    /** The online player, or null. */
    Player getPlayer();
    boolean isOnline();
}
