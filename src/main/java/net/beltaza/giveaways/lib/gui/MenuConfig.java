/*
 * Parses a menu file's layout into a flat list of slot symbols, with maps from each symbol to its
 * ItemSpec and to its action. render draws every slot from those maps; symbolOf, slotsOfAction,
 * item and actionAt let menus find their buttons and content slots by action rather than by
 * symbol, and fill and paging cover buttons with the background item. Slot n of the list is
 * inventory slot n, so the list length, always a multiple of nine, also gives the rows.
 */
package net.beltaza.giveaways.lib.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.Inventory;

/**
 * The layout of a menu file: {@code layout} is one line of symbols per row, {@code items} gives each
 * symbol its item and, with {@code action}, what a click on it does. {@code background} names the
 * symbol whose item stands in for a hidden button.
 */
public final class MenuConfig {

    /** The symbol of each slot; a space is an empty slot. */
    private final List<String> symbols = new ArrayList<>();
    private final Map<String, ItemSpec> items = new HashMap<>();
    private final Map<String, String> actions = new HashMap<>();
    private final String background;

    public MenuConfig(final ConfigurationSection file) {
        List<String> layout = file.getStringList("layout");
        // One to six rows of nine slots; short lines are padded with empty slots.
        layout = layout.subList(0, Math.min(6, layout.size()));
        // Only the first six layout lines are kept; an empty or missing layout becomes one blank
        // row, so rows is never zero.
        for (final String row : layout.isEmpty() ? List.of("") : layout) {
            // A row longer than nine characters is cut to nine, and a short one is padded: "#x#"
            // becomes "#x#" plus six spaces.
            final String padded = (row + " ".repeat(9)).substring(0, 9);
            for (int i = 0; i < 9; i++) {
                symbols.add(String.valueOf(padded.charAt(i)));
            }
        }
        final ConfigurationSection section = file.getConfigurationSection("items");
        if (section != null) {
            for (final String symbol : section.getKeys(false)) {
                final ConfigurationSection item = section.getConfigurationSection(symbol);
                // A symbol whose value is not a section, such as a plain string, gets neither item
                // nor action.
                if (item == null) {
                    continue;
                }
                items.put(symbol, new ItemSpec(item));
                final String action = item.getString("action");
                if (action != null && !action.isBlank()) {
                    actions.put(symbol, action.trim());
                }
            }
        }
        // Without a background key the symbol # is used.
        this.background = file.getString("background", "#");
    }

    public int rows() {
        return symbols.size() / 9;
    }

    /** Draws every slot from the layout. */
    public void render(final Inventory inventory, final Map<String, String> vars) {
        render(inventory, vars, null);
    }

    /** Draws every slot from the layout, leaving the slots of {@code skipSymbol} alone. */
    public void render(final Inventory inventory, final Map<String, String> vars, final String skipSymbol) {
        for (int slot = 0; slot < symbols.size(); slot++) {
            final String symbol = symbols.get(slot);
            // A null skipSymbol never equals a symbol, so the two-argument render draws every
            // slot.
            if (symbol.equals(skipSymbol)) {
                continue;
            }
            final ItemSpec spec = items.get(symbol);
            // A symbol without an item, the space included, empties its slot and clears whatever
            // was drawn there before.
            inventory.setItem(slot, spec == null ? null : spec.build(vars));
        }
    }

    /** The item of the symbol that carries the action; null when no symbol does. */
    public ItemSpec item(final String action) {
        final String symbol = symbolOf(action);
        return symbol == null ? null : items.get(symbol);
    }

    /** The symbol that carries the action; null when no symbol does. */
    public String symbolOf(final String action) {
        for (final Map.Entry<String, String> entry : actions.entrySet()) {
            // With two symbols carrying the same action, the first in the HashMap's iteration
            // order wins.
            if (entry.getValue().equals(action)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** The slots of the action's symbol, in slot order. */
    public List<Integer> slotsOfAction(final String action) {
        final String symbol = symbolOf(action);
        final List<Integer> slots = new ArrayList<>();
        // Without a symbol the loop does not run and the list is empty, which MenuFile.pageSize
        // floors to one.
        for (int slot = 0; symbol != null && slot < symbols.size(); slot++) {
            if (symbols.get(slot).equals(symbol)) {
                slots.add(slot);
            }
        }
        return slots;
    }

    /** Covers the action's slots with the background item, which hides the button. */
    public void fill(final Inventory inventory, final String action) {
        final ItemSpec spec = items.get(background);
        for (final int slot : slotsOfAction(action)) {
            // Built with no values, so placeholders in the background item stay as written;
            // without a background item the slots are emptied.
            inventory.setItem(slot, spec == null ? null : spec.build(Map.of()));
        }
    }

    /** The action of the slot's symbol; null for none. */
    public String actionAt(final int slot) {
        // Slots outside the layout give null instead of an index error.
        return slot < 0 || slot >= symbols.size() ? null : actions.get(symbols.get(slot));
    }

    /** Hides previous on the first page and next on the last. */
    public void paging(final Inventory inventory, final int page, final int pages) {
        // page counts from zero. Example: with three pages, page 0 hides previous, page 2 hides
        // next and page 1 hides neither; with one page both are hidden.
        if (page <= 0) {
            fill(inventory, "previous");
        }
        if (page >= pages - 1) {
            fill(inventory, "next");
        }
    }
}
