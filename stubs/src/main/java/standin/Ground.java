/* Stand-in server for tests and manual runs of plug-ins. Not the real server. */
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** The one world; every player stands at their own spot in it. */
final class Ground implements World {
    private final StandInServer server;

    Ground(StandInServer server) { this.server = server; }

    @Override
    public String getName() { return "world"; }

    /** Prints {@code [NAME] dropped MATERIAL xAMOUNT}, NAME being whoever stands there. */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        ItemStack copy = item.clone();
        server.print("[" + server.standingAt(location) + "] dropped " + copy.getType() + " x" + copy.getAmount());
        // Unlike Bukkit, no entity spawns and the spot is not scattered; the dropped item exists
        // only as this record.
        return new Dropped(UUID.randomUUID(), location, copy);
    }

    /** An item lying on the ground. */
    private record Dropped(UUID getUniqueId, Location getLocation, ItemStack getItemStack) implements Item {
        @Override
        public String getName() { return getItemStack.getType().name(); }

        @Override
        public World getWorld() { return getLocation.getWorld(); }
    }
}
