/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.*;

/** A click on a slot of an open view; raw slots count the top inventory first, then the player's. */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
    }

    public HumanEntity getWhoClicked() { return transaction.getPlayer(); }

    /** The inventory that holds the clicked slot, or null outside the view. */
    public Inventory getClickedInventory() {
        int top = transaction.getTopInventory().getSize();
        if (rawSlot < 0) return null;
        if (rawSlot < top) return transaction.getTopInventory();
        return rawSlot - top < transaction.getBottomInventory().getSize() ? transaction.getBottomInventory() : null;
    }

    /** The slot within the clicked inventory. */
    public int getSlot() {
        int top = transaction.getTopInventory().getSize();
        // A bottom slot maps straight to rawSlot minus the top size in this stub, where Bukkit's
        // view conversion puts the 27 storage slots first and the hotbar (slots 0-8) after them.
        return rawSlot < top ? rawSlot : rawSlot - top;
    }

    public int getRawSlot() { return rawSlot; }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(getSlot());
    }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
