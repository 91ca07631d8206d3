/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;

/** Something in a world. */
public interface Entity {
    UUID getUniqueId();
    String getName();
    Location getLocation();
    World getWorld();
}
