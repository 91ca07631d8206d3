/*
 * Shows the running giveaways from the store as a paged grid over the menu file's content slots.
 * Each draw fills the background and paging controls, then one icon per content slot, and records
 * which giveaway sits in which slot. Clicks use that record to open a giveaway's detail menu, or
 * run the slot's configured action. Paging and refresh redraw from the store, so the page reflects
 * the current list.
 */
package net.beltaza.giveaways;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.giveaways.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The public list of running giveaways, paged over the content slots of the menu file.
 */
final class ListMenu extends TickingMenu {

    private final MenuFile file;
    /**
     * Slot to giveaway id for the most recent draw; cleared before each draw so a slot emptied
     * this time no longer opens an old entry.
     */
    private final Map<Integer, Long> drawn = new HashMap<>();
    /**
     * lastSize is the entry count seen by the last draw, so turn checks page bounds against what
     * the viewer actually sees.
     */
    private int page, lastSize;

    ListMenu(final Player viewer, final GiveawaysPlugin module) {
        super(viewer, module);
        this.file = module.listMenuFile();
    }

    /**
     * Running giveaways in the store's order.
     */
    private List<Giveaway> entries() {
        return module.store().running();
    }

    /**
     * Pages needed to show every running giveaway.
     */
    private int pageCount(final int size) {
        // At least one page even when empty: 0 entries gives 1 page, and 29 entries with a page
        // size of 28 gives ceil(1.04) = 2 pages.
        return Math.max(1, (int) Math.ceil((double) size / file.pageSize()));
    }

    @Override
    protected String title() {
        return Text.apply(file.title(), values(entries().size()));
    }

    @Override
    protected int rows() {
        return file.rows();
    }

    private Map<String, String> values(final int size) {
        Map<String, String> values = new HashMap<>();
        values.put("page", String.valueOf(page + 1));
        values.put("max_page", String.valueOf(pageCount(size)));
        values.put("count", String.valueOf(size));
        values.put("own", String.valueOf(module.store().countOf(viewer.getUniqueId())));
        values.put("pending", String.valueOf(module.vault().count(viewer.getUniqueId())));
        return values;
    }

    /**
     * Redraws the background, then every entry of the current page onto the content slots.
     */
    @Override
    protected void draw() {
        List<Giveaway> entries = entries();
        lastSize = entries.size();
        int last = pageCount(lastSize) - 1;
        // Clamps the page when giveaways ended since the last draw: page 2 with 20 entries and
        // page size 28 falls back to page 0.
        if (page > last) page = last;
        Map<String, String> values = values(lastSize);
        file.config().render(getInventory(), values, file.contentSymbol());
        file.config().paging(getInventory(), page, pageCount(lastSize));
        drawn.clear();
        List<Integer> slots = file.contentSlots();
        int first = page * file.pageSize();
        for (int i = 0; i < slots.size(); i++) {
            int slot = slots.get(i);
            int index = first + i;
            // Content slots past the end of the list are cleared so icons from a fuller page or
            // earlier draw do not linger.
            if (index >= lastSize) { getInventory().setItem(slot, null); continue; }
            Giveaway entry = entries.get(index);
            getInventory().setItem(slot, render(entry));
            drawn.put(slot, entry.id());
        }
    }

    /**
     * Renders one entry's icon with its placeholders for the viewer.
     */
    private ItemStack render(final Giveaway entry) {
        return file.decorate(module.icon(entry), module.placeholders(entry, viewer));
    }

    /**
     * Content clicks open the detail menu of the entry under the cursor; other slots run their
     * configured action.
     */
    @Override
    protected void onClick(final InventoryClickEvent event) {
        if (!clickedTopInventory(event)) return;
        Long entry = drawn.get(event.getSlot());
        // The detail menu gets the id rather than the Giveaway object.
        if (entry != null) { spaeter(() -> module.openDetail(viewer, entry)); return; }
        String action = file.config().actionAt(event.getSlot());
        if (action == null) return;
        switch (action) {
            case "previous" -> turn(-1);
            case "next" -> turn(1);
            case "refresh" -> { module.sounds().play(viewer, "click"); refresh(); }
            case "claim" -> { module.deliverPrizes(viewer, false); refresh(); }
            case "close" -> spaeter(viewer::closeInventory);
            default -> {}
        }
    }

    private void turn(final int direction) {
        int target = page + direction;
        // Out-of-range turns play the error sound and skip the redraw: page 0 turned by -1 gives
        // target -1.
        if (target < 0 || target > pageCount(lastSize) - 1) { module.sounds().play(viewer, "error"); return; }
        page = target;
        module.sounds().play(viewer, "page");
        refresh();
    }
}
