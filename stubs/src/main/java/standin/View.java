/* Stand-in server for tests and manual runs of plug-ins. Not the real server. */
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** An open view: a top inventory above the player's own, under a title that can change while it is open. */
public final class View implements InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private volatile String title;

    View(Inventory top, Inventory bottom, HumanEntity player, String title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    @Override
    public Inventory getTopInventory() { return top; }

    @Override
    public Inventory getBottomInventory() { return bottom; }

    @Override
    public HumanEntity getPlayer() { return player; }

    @Override
    public String getTitle() { return title; }

    /**
     * This stub only stores the new string, while on a real server setting the title also retitles
     * the window the player has open.
     */
    @Override
    public void setTitle(String title) { this.title = title; }
}
