/*
 * Reads one item entry of a menu file and builds a fresh ItemStack from it on every build call,
 * filling placeholders from the given values and then translating colour codes.
 */
package net.beltaza.giveaways.lib.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.giveaways.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** One configured menu item: {@code material}, {@code name} and {@code lore}. */
public final class ItemSpec {

    private final Material material;
    private final String name;
    private final List<String> lore;

    ItemSpec(final ConfigurationSection section) {
        // Material names are matched in upper case, so 'diamond' and 'DIAMOND' both work; a
        // missing key reads as PAPER.
        final Material configured = Material.matchMaterial(section.getString("material", "PAPER").toUpperCase(Locale.ROOT));
        // An unknown material or one that is no item shows as paper.
        this.material = configured != null && configured.isItem() ? configured : Material.PAPER;
        // A missing name stays null, and build then sets no display name; a missing lore reads as
        // an empty list.
        this.name = section.getString("name");
        this.lore = section.getStringList("lore");
    }

    /** The item with the placeholders filled in and the colours applied. */
    public ItemStack build(final Map<String, String> vars) {
        final ItemStack item = new ItemStack(material);
        final ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        if (name != null) {
            // Placeholders are filled before colouring, so & codes inside a value are turned into
            // colours too.
            meta.setDisplayName(Text.chat(Text.apply(name, vars)));
        }
        if (!lore.isEmpty()) {
            final List<String> lines = new ArrayList<>(lore.size());
            for (final String line : lore) {
                lines.add(Text.chat(Text.apply(line, vars)));
            }
            meta.setLore(lines);
        }
        item.setItemMeta(meta);
        return item;
    }
}
