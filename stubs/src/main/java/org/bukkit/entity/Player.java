/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/** An online player. */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    void playSound(Location location, String sound, float volume, float pitch);
}
