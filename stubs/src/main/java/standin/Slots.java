/* Stand-in server for tests and manual runs of plug-ins. Not the real server. */
package standin;

import java.util.Arrays;
import java.util.HashMap;
import org.bukkit.Material;
import org.bukkit.inventory.*;

/** An inventory: a fixed number of slots, a holder and a title. */
public class Slots implements Inventory {
    private final ItemStack[] items;
    private final InventoryHolder holder;
    final String title;

    public Slots(InventoryHolder holder, int size, String title) {
        this.items = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    @Override
    public int getSize() { return items.length; }

    @Override
    public synchronized ItemStack getItem(int index) { return items[index]; }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < add.length; a++) {
            ItemStack stack = add[a];
            if (stack == null || stack.getType().isAir()) continue;
            int rest = stack.getAmount();
            int max = Math.min(64, stack.getMaxStackSize());
            for (int pass = 0; pass < 2 && rest > 0; pass++) {
                for (int i = 0; i < items.length && rest > 0; i++) {
                    if (pass == 0 ? items[i] == null || !items[i].isSimilar(stack) : items[i] != null) continue;
                    if (pass == 1) {
                        items[i] = stack.clone();
                        items[i].setAmount(0);
                    }
                    int move = Math.min(rest, max - items[i].getAmount());
                    if (move <= 0) continue;
                    items[i].setAmount(items[i].getAmount() + move);
                    rest -= move;
                }
            }
            if (rest > 0) {
                ItemStack l = stack.clone();
                l.setAmount(rest);
                left.put(a, l);
            }
        }
        return left;
    }

    @Override
    public InventoryHolder getHolder() { return holder; }

    @Override
    public synchronized void clear() { Arrays.fill(items, null); }

    @Override
    public synchronized ItemStack[] getContents() { return items.clone(); }

    /** A player's 36 storage slots; slot 0 is the main hand. */
    public static final class Own extends Slots implements PlayerInventory {
        /**
         * Only the 36 storage slots; Bukkit's player inventory also holds armour and the off hand,
         * and its main hand is the selected hotbar slot rather than always slot 0.
         */
        public Own(InventoryHolder holder) { super(holder, 36, "Inventory"); }

        @Override
        public ItemStack getItemInMainHand() {
            ItemStack hand = getItem(0);
            return hand == null ? new ItemStack(Material.AIR) : hand;
        }

        @Override
        public void setItemInMainHand(ItemStack item) { setItem(0, item); }
    }
}
