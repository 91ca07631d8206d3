/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.util.io;

import java.io.*;

/** Reads what {@link BukkitObjectOutputStream} wrote. */
public class BukkitObjectInputStream extends ObjectInputStream {
    /**
     * Plain Java deserialization here; Bukkit's stream also turns its wrappers back into
     * configuration-serializable objects.
     */
    public BukkitObjectInputStream(InputStream in) throws IOException { super(in); }
}
