/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.configuration;

/** A configuration text that cannot be read. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String msg) { super(msg); }

    public InvalidConfigurationException(String msg, Throwable cause) { super(msg, cause); }
}
