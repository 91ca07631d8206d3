/*
 * Wraps one menu YAML file: the ConfigFile loads it, a MenuConfig parses its layout, and the
 * methods hand out the title, the rows and the slots of the entries action, which pageSize turns
 * into the number of giveaways per page. decorate builds the entries item with one giveaway's
 * values and copies only its name and lore onto that giveaway's own icon, so the icon keeps its
 * material.
 */
package net.beltaza.giveaways;

import java.util.List;
import java.util.Map;

import net.beltaza.giveaways.lib.config.ConfigFile;
import net.beltaza.giveaways.lib.gui.ItemSpec;
import net.beltaza.giveaways.lib.gui.MenuConfig;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A menu file under {@code lang/<LANG>/}: its title and layout. In the list, the slots of the
 * {@code entries} action show one running giveaway each.
 */
final class MenuFile {

    private static final String ENTRIES = "entries";

    private final ConfigFile file;
    private final MenuConfig config;

    MenuFile(final GiveawaysPlugin plugin, final String name) {
        // The items are the owner's own: a symbol he removed does not come back from the defaults.
        this.file = new ConfigFile(plugin, name).load(true, "items");
        this.config = new MenuConfig(file.yaml());
    }

    String title() {
        // A missing title gives an empty string, never null.
        return file.yaml().getString("title", "");
    }

    int rows() {
        return config.rows();
    }

    MenuConfig config() {
        return config;
    }

    /** Giveaways per page: the number of entry slots, at least one. */
    int pageSize() {
        // With no slot carrying the entries action the list of slots is empty; the floor of one
        // keeps the page size from being zero. Example: a layout with seven entry symbols gives 7,
        // one with none gives 1.
        return Math.max(1, contentSlots().size());
    }

    String contentSymbol() {
        return config.symbolOf(ENTRIES);
    }

    List<Integer> contentSlots() {
        return config.slotsOfAction(ENTRIES);
    }

    /** The entry item's name and lore, filled in, on the giveaway's icon. */
    ItemStack decorate(final ItemStack icon, final Map<String, String> vars) {
        final ItemSpec entry = config.item(ENTRIES);
        return entry == null ? icon : restyle(entry.build(vars), icon);
    }

    /** Puts the configured item's name and lore onto the icon and returns the icon. */
    static ItemStack restyle(final ItemStack configured, final ItemStack icon) {
        final ItemMeta style = configured.getItemMeta();
        final ItemMeta meta = icon.getItemMeta();
        // Items without meta, such as air, are returned unchanged.
        if (style == null || meta == null) {
            return icon;
        }
        if (style.hasDisplayName()) {
            meta.setDisplayName(style.getDisplayName());
        }
        if (style.hasLore()) {
            meta.setLore(style.getLore());
        }
        // The icon itself is changed and returned, not a copy; the configured item's material,
        // amount and other meta are dropped.
        icon.setItemMeta(meta);
        return icon;
    }
}
