package net.beltaza.giveaways;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * A running giveaway: host, money or an item as the stake, and the set of
 * entrants.
 */
public final class Giveaway {

    private final long id;
    private final UUID host;
    private String hostName;
    private final long startedAt;

    /** End timestamp (ms), saved with the giveaway. */
    private long endsAt;
    private double money;
    private ItemStack item;
    /** Encoded form of the staked item, as it is saved. */
    private String itemEncoded;
    /** UUID -> name at entry time (so admin tips work without an online-player lookup). */
    private final Map<UUID, String> entries = new LinkedHashMap<>();
    /** Reminder marker (-1 = none). */
    private long reminded = -1;

    /** Creates a giveaway staking money. */
    public static Giveaway ofMoney(long id, UUID host, String hostName, double amount, long startedAt, long endsAt) {
        Giveaway g = new Giveaway(id, host, hostName, startedAt, endsAt);
        g.money = amount;
        return g;
    }

    /** Creates a giveaway staking an item ({@code encoded} is its encoded form). */
    public static Giveaway ofItem(long id, UUID host, String hostName, ItemStack item, String encoded, long startedAt, long endsAt) {
        Giveaway g = new Giveaway(id, host, hostName, startedAt, endsAt);
        // Copied, so later changes to the caller's stack do not change the stake.
        g.item = item.clone();
        g.itemEncoded = encoded;
        return g;
    }

    private Giveaway(long id, UUID host, String hostName, long startedAt, long endsAt) {
        this.id = id;
        this.host = host;
        this.hostName = hostName;
        this.startedAt = startedAt;
        this.endsAt = endsAt;
    }

    /** Used by the store on load to restore the exact state. */
    public Giveaway(long id, UUID host, String hostName, long startedAt, long endsAt,
                    double money, ItemStack item, String itemEncoded, long reminded) {
        this.id = id;
        this.host = host;
        this.hostName = hostName;
        this.startedAt = startedAt;
        this.endsAt = endsAt;
        this.money = money;
        this.item = item == null ? null : item.clone();
        this.itemEncoded = itemEncoded;
        this.reminded = reminded;
    }

    public long id() { return id; }

    public UUID host() { return host; }

    public String hostName() { return hostName; }

    public long startedAt() { return startedAt; }

    public long endsAt() { return endsAt; }

    /** Time from start to end (ms), never negative. */
    public long duration() { return Math.max(0, endsAt - startedAt); }

    /** Remaining whole seconds, rounded up. */
    public long remainingSeconds(long now) {
        // Rounds up with +999: 1001 ms left gives 2, 1 ms gives 1, 0 gives 0. Past the end the
        // result is clamped to 0.
        return Math.max(0, (endsAt - now + 999) / 1000);
    }

    public boolean over(long now) { return now >= endsAt; }

    /** Sets the end to the given time from now (at least one second). */
    public void postpone(long timerMs) {
        // Counted from now, not from the old end, and startedAt stays, so duration() grows. A 200
        // ms timer becomes 1000 ms.
        this.endsAt = System.currentTimeMillis() + Math.max(1000, timerMs);
    }

    /**
     * Only a positive amount counts as a money stake. ofItem leaves money at 0.
     */
    public boolean isMoney() { return money > 0; }

    public boolean isItem() { return item != null; }

    /** 0 = the giveaway stakes no money. */
    public double money() { return money; }

    /**
     * The stake item - or {@code null}. Only ever read (copies for display);
     * it is handed over through {@link #takeItem()}.
     */
    public ItemStack item() { return item; }

    public String itemEncoded() { return itemEncoded; }

    /** -1 = none. */
    public long reminded() { return reminded; }

    public void setReminded(long reminder) { this.reminded = reminder; }

    /** Records the entry; {@code false} if the player has taken part already - only one entry each. */
    public boolean enter(UUID player, String name) {
        // A second entry returns false and keeps the first name.
        if (entries.containsKey(player)) return false;
        entries.put(player, name == null ? "?" : name);
        return true;
    }

    /** Adds an entry on loading a save file (no eligibility check). */
    public void restoreEntry(UUID player, String name) {
        // No duplicate check: a repeated UUID overwrites the stored name and keeps its place in
        // the order.
        entries.put(player, name == null ? "?" : name);
    }

    public boolean hasEntered(UUID player) { return entries.containsKey(player); }

    public int entryCount() { return entries.size(); }

    /**
     * A copy in entry order; changing it does not touch the entries.
     */
    public List<UUID> entrants() { return new ArrayList<>(entries.keySet()); }

    /** Name at entry time (so offline winners are announced too). */
    public String nameOf(UUID player) { return entries.getOrDefault(player, "?"); }

    /** Takes the staked money; the giveaway keeps none afterwards. */
    public double takeMoney() {
        // A second call returns 0.
        double amount = money;
        money = 0;
        return amount;
    }

    /**
     * Hands over the staked item; the giveaway keeps none afterwards.
     *
     * @return the staked item, or {@code null} if there was none
     */
    public ItemStack takeItem() {
        // The encoded form is cleared too, so the next save writes no item. A second call returns
        // null.
        ItemStack out = item;
        item = null;
        itemEncoded = null;
        return out;
    }
}
