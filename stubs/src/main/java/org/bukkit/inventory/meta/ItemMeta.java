/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.inventory.meta;

import java.util.List;

/** Display name and lore of an item. */
public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();

    /** A copy of the lore, or null. */
    List<String> getLore();
    void setLore(List<String> lore);
    ItemMeta clone();
}
