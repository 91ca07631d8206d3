package net.beltaza.giveaways;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

import net.beltaza.giveaways.lib.storage.Storage;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Prizes parked for players until they claim them.
 *
 * <p>Memory holds the <em>live</em> ItemStacks, the store holds their encoded
 * form. Both are kept in lock-step hold by hold, every entry under a
 * four-digit key, and a normal save only rewrites the holds that changed.</p>
 */
public final class PrizeVault {

    /**
     * Store namespace. Each row is one owner's UUID text, and each column is one slot key such as
     * "0000".
     */
    private static final String NS = "giveaway-prizes";

    private final Plugin plugin;
    private final Storage storage;
    private final Executor writer;

    /** Live prizes, ready to hand to the player. */
    private final Map<UUID, List<ItemStack>> byPlayer = new HashMap<>();
    /** The encoded form behind {@link #byPlayer}, hold for hold, so a hold can be rewritten as it is. */
    private final Map<UUID, List<String>> kodiert = new HashMap<>();
    /** Entries that did not decode - kept as-is and written back unchanged. */
    private final Map<UUID, List<String>> unlesbar = new LinkedHashMap<>();
    /** Holds changed since the last write. */
    private final Set<UUID> geaendert = new LinkedHashSet<>();
    /** Holds that became empty and whose entry must go. */
    private final Set<String> geloeschte = new LinkedHashSet<>();

    /** The last write failed or could not be queued. */
    private volatile boolean writeFailed;

    public PrizeVault(final Plugin plugin, final Storage storage, final Executor writer) {
        this.plugin = plugin;
        this.storage = storage;
        this.writer = writer;
    }

    /**
     * encoded must be the stored form of the same prize. Both lists grow together, so index i in
     * each names one prize.
     */
    public synchronized void add(final UUID owner, final ItemStack prize, final String encoded) {
        byPlayer.computeIfAbsent(owner, uuid -> new ArrayList<>()).add(prize);
        kodiert.computeIfAbsent(owner, uuid -> new ArrayList<>()).add(encoded);
        // The next normal save rewrites this whole hold, renumbered from slot 0000.
        geaendert.add(owner);
    }

    public synchronized boolean has(final UUID player) {
        final List<ItemStack> stacks = byPlayer.get(player);
        return stacks != null && !stacks.isEmpty();
    }

    /**
     * Counts readable prizes only; entries that did not decode are not included.
     */
    public synchronized int count(final UUID player) {
        final List<ItemStack> stacks = byPlayer.get(player);
        return stacks == null ? 0 : stacks.size();
    }

    public synchronized int players() {
        return byPlayer.size();
    }

    /** Hands over and forgets a player's prizes. */
    public synchronized List<ItemStack> take(final UUID player) {
        // Dropped from the changed set so that a pending normal save does not write the handed-out
        // hold back. The caller gets the stored list itself.
        final List<ItemStack> stacks = byPlayer.remove(player);
        kodiert.remove(player);
        geaendert.remove(player);

        if (stacks == null || stacks.isEmpty()) {
            return List.of();
        }
        // The whole row goes at the next save - unless it holds entries that did not decode; then it
        // is rewritten with only those.
        if (unlesbar.containsKey(player)) {
            geaendert.add(player);
        } else {
            geloeschte.add(player.toString());
        }
        return stacks;
    }

    /**
     * Replaces all memory state, so changes not yet saved are dropped from memory; the store
     * itself is not touched here.
     */
    public synchronized void load() {
        byPlayer.clear();
        kodiert.clear();
        unlesbar.clear();
        geaendert.clear();
        geloeschte.clear();

        int broken = 0;

        for (final Map.Entry<String, Map<String, String>> row : storage.readAll(NS).entrySet()) {
            final UUID owner;
            try {
                owner = UUID.fromString(row.getKey());
            } catch (IllegalArgumentException ex) {
                // A row whose key is not a UUID counts as one broken entry and stays in the store
                // untouched.
                broken++;
                continue;
            }

            final List<ItemStack> stacks = new ArrayList<>();
            final List<String> encoded = new ArrayList<>();
            final List<String> skipped = new ArrayList<>();

            // Keep the stored order - the keys count up in the order the prizes were parked in.
            final List<String> keys = new ArrayList<>(row.getValue().keySet());
            // Plain string order matches slot order only because keys are zero-padded: "0009"
            // sorts before "0010".
            keys.sort(String::compareTo);

            for (final String key : keys) {
                final String base64 = row.getValue().get(key);
                // A null result marks the entry as unreadable.
                final ItemStack decoded = ItemCodec.decode(base64);

                if (decoded == null) {
                    skipped.add(base64);
                    broken++;
                    continue;
                }
                stacks.add(decoded);
                encoded.add(base64);
            }

            // A hold with only unreadable entries gets no live list, so has() is false for it.
            if (!stacks.isEmpty()) {
                byPlayer.put(owner, stacks);
                kodiert.put(owner, encoded);
            }
            if (!skipped.isEmpty()) {
                unlesbar.put(owner, skipped);
            }
        }

        if (broken > 0) {
            plugin.getLogger().warning(broken + " parked prizes could not be read. They stay in the "
                + "data store unchanged and are never deleted.");
        }
    }

    /**
     * Writes the prizes.
     *
     * <p>A normal save writes the holds touched since the last one; a FULL
     * save rewrites every hold.</p>
     */
    public void save(final boolean full, final boolean runSynchronously) {
        final List<String> deletions;
        final Map<String, Map<String, String>> writes;

        // The lock only covers taking a snapshot. Store I/O below runs without it, so add() and
        // take() never wait on a write.
        synchronized (this) {
            // After a failed write, save in full so nothing that was dropped is lost.
            final boolean fullSave = full || writeFailed;
            if (!fullSave && geaendert.isEmpty() && geloeschte.isEmpty()) {
                return;
            }

            deletions = new ArrayList<>(geloeschte);
            geloeschte.clear();

            // Copied, because the changed set is cleared before the write runs.
            final Set<UUID> zuSchreiben = new LinkedHashSet<>(fullSave ? kodiert.keySet() : geaendert);
            // A full save also rewrites holds with entries that did not decode.
            if (fullSave) {
                zuSchreiben.addAll(unlesbar.keySet());
            }

            writes = new LinkedHashMap<>();
            for (final UUID owner : zuSchreiben) {
                final Map<String, String> hold = new LinkedHashMap<>();
                // Readable entries come first, then unreadable ones: two readable and one
                // unreadable give 0000, 0001, 0002.
                int slot = 0;
                for (final String base64 : kodiert.getOrDefault(owner, List.of())) {
                    hold.put(String.format("%04d", slot++), base64);
                }
                for (final String base64 : unlesbar.getOrDefault(owner, List.of())) {
                    hold.put(String.format("%04d", slot++), base64);
                }
                if (hold.isEmpty()) {
                    deletions.add(owner.toString());
                } else {
                    writes.put(owner.toString(), hold);
                }
            }

            geaendert.clear();
        }

        final Runnable work = () -> schreibe(writes, deletions);

        if (runSynchronously) {
            work.run();
            return;
        }

        try {
            writer.execute(work);
        } catch (final RejectedExecutionException rejected) {
            // The write could not be queued - make the next save a full one.
            writeFailed = true;
        }
    }

    private void schreibe(final Map<String, Map<String, String>> writes, final List<String> deletions) {
        try {
            // Deletions run first. A hold taken and filled again before one save is both deleted
            // and written, and must end up written.
            deletions.forEach(owner -> storage.delete(NS, owner));
            writes.forEach((owner, hold) -> storage.write(NS, owner, hold));
            storage.flush();
            // Only a completed flush clears the flag.
            writeFailed = false;
        } catch (final RuntimeException ex) {
            // The next save becomes a full one, and writes the holds of this write again as they
            // are by then, an emptied one as a deletion.
            synchronized (this) {
                writes.keySet().forEach(owner -> geaendert.add(UUID.fromString(owner)));
                deletions.forEach(owner -> geaendert.add(UUID.fromString(owner)));
            }
            writeFailed = true;
            plugin.getLogger().log(Level.SEVERE,
                "Could not save parked prizes - will retry on the next save", ex);
        }
    }
}
