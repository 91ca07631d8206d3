/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.util.io;

import java.io.*;

/** Java object serialization for item stacks. */
public class BukkitObjectOutputStream extends ObjectOutputStream {
    /**
     * Plain Java serialization here; Bukkit's stream also replaces configuration-serializable
     * objects such as item stacks with serializable wrappers.
     */
    public BukkitObjectOutputStream(OutputStream out) throws IOException { super(out); }
}
