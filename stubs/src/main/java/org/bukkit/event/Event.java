/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.event;

/** Something that happened on the server; listeners get it through their {@link EventHandler} methods. */
public abstract class Event {
}
