/* Stand-in server for tests and manual runs of plug-ins. Not the real server. */
package standin;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.*;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** A player typed into being with {@code join NAME}; prints what it receives as {@code [NAME] ...}. */
public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final UUID id;
    private final String name;
    private final Location location;
    private final Slots.Own inventory = new Slots.Own(this);
    private final Slots crafting = new Slots(this, 5, "Crafting");
    private volatile InventoryView view;
    volatile boolean online;
    volatile boolean op;
    /** Explicit grants (true) and negations (false) by lower-case node. */
    final Map<String, Boolean> grants = new ConcurrentHashMap<>();

    StandInPlayer(StandInServer server, String name, UUID id, int spot) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.location = new Location(server.world, spot, 64, 0);
        this.view = own();
    }

    private InventoryView own() { return new View(crafting, inventory, this, "Crafting"); }

    /** True while another inventory than the player's own crafting grid is open. */
    boolean menuOpen() { return view.getTopInventory() != crafting; }

    @Override
    public UUID getUniqueId() { return id; }

    @Override
    public String getName() { return name; }

    /**
     * The same Location object on every call, unlike Bukkit's fresh copy, so changing it moves the
     * player.
     */
    @Override
    public Location getLocation() { return location; }

    @Override
    public World getWorld() { return location.getWorld(); }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public InventoryView getOpenInventory() { return view; }

    @Override
    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        view = new View(inv, inventory, this, inv instanceof Slots s ? s.title : "Chest");
        return view;
    }

    @Override
    public void closeInventory() {
        InventoryView old = view;
        if (old.getTopInventory() == crafting) return;
        // The view resets before the event, so a close handler sees the crafting grid, whereas
        // Bukkit still shows the closing view.
        view = own();
        server.callEvent(new InventoryCloseEvent(old));
    }

    /** A click on a raw slot; unless cancelled, an item in the top inventory moves into the player's. */
    void click(int raw) {
        InventoryView v = view;
        Inventory top = v.getTopInventory();
        if (raw < 0 || raw >= top.getSize() + inventory.getSize()) {
            sendMessage("no slot " + raw);
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(v, raw);
        server.callEvent(event);
        ItemStack item = raw < top.getSize() ? top.getItem(raw) : null;
        if (event.isCancelled() || item == null) return;
        // Unlike a real client, there is no cursor: an uncancelled click moves the whole stack
        // into the player's inventory, and whatever does not fit returns to the slot.
        top.setItem(raw, null);
        inventory.addItem(item).values().forEach(rest -> top.setItem(raw, rest));
    }

    @Override
    public void playSound(Location at, String sound, float volume, float pitch) {
        // Location, volume and pitch are ignored.
        server.print("[" + name + "] sound " + sound);
    }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public Player getPlayer() { return online ? this : null; }

    @Override
    public void sendMessage(String message) { server.print("[" + name + "] " + message); }

    /** Explicit grants first, then the plugin.yml default, else true only for operators. */
    @Override
    public boolean hasPermission(String node) {
        String n = node.toLowerCase(Locale.ROOT);
        Boolean granted = grants.get(n);
        if (granted != null) return granted;
        // Child permissions are not followed, unlike Bukkit.
        String def = server.permissionDefaults.get(n);
        return def == null ? op : switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    @Override
    public boolean isOp() { return op; }

    /** The explicit grants with their value, then the declared defaults that apply. */
    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> out = new LinkedHashSet<>();
        grants.forEach((node, value) -> out.add(new PermissionAttachmentInfo(node, value)));
        for (String node : server.permissionDefaults.keySet()) {
            if (!grants.containsKey(node) && hasPermission(node)) out.add(new PermissionAttachmentInfo(node, true));
        }
        return out;
    }
}
