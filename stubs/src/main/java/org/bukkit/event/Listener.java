/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.event;

/** Marks a class that has {@link EventHandler} methods. */
public interface Listener {
}
