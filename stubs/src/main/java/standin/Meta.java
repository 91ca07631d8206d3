/* Stand-in server for tests and manual runs of plug-ins. Not the real server. */
package standin;

import java.io.Serializable;
import java.util.*;
import org.bukkit.inventory.meta.ItemMeta;

/** Item meta: display name and lore. */
public final class Meta implements ItemMeta, Serializable {
    /**
     * Java-serializable here, unlike Bukkit's item meta, which is saved through
     * ConfigurationSerializable instead.
     */
    private static final long serialVersionUID = 1L;
    private String name;
    private ArrayList<String> lore;

    @Override
    public boolean hasDisplayName() { return name != null && !name.isEmpty(); }

    @Override
    public String getDisplayName() { return name; }

    @Override
    public void setDisplayName(String name) { this.name = name; }

    @Override
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    @Override
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    /** True when neither a name nor lore is set. */
    public boolean isEmpty() { return !hasDisplayName() && !hasLore(); }

    @Override
    public Meta clone() {
        Meta copy = new Meta();
        copy.name = name;
        copy.setLore(lore);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Meta m && Objects.equals(name, m.name) && Objects.equals(hasLore() ? lore : null, m.hasLore() ? m.lore : null);
    }

    @Override
    public int hashCode() { return Objects.hash(name, hasLore() ? lore : null); }

    @Override
    public String toString() { return (name == null ? "" : '"' + name + '"') + (hasLore() ? " | " + String.join(" | ", lore) : ""); }
}
