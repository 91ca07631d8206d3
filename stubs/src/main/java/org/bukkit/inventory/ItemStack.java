/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit.inventory;

import java.io.Serializable;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.Meta;

/** A stack of items: type, amount and meta (display name and lore). */
public class ItemStack implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private Material type;
    private int amount;
    private Meta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy of the meta; null for AIR. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new Meta() : meta.clone();
    }

    /** Stores a copy of the meta; null clears it. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : (Meta) itemMeta.clone();
        return true;
    }

    /** Same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && hasItemMeta() == other.hasItemMeta()
                && (!hasItemMeta() || meta.equals(other.meta));
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, hasItemMeta() ? meta : null); }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
