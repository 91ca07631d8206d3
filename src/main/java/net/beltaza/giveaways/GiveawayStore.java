package net.beltaza.giveaways;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.beltaza.giveaways.lib.storage.Storage;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Alle laufenden Giveaways, je ein Datensatz pro Giveaway im Namensraum
 * {@code giveaways} des Storage, dazu ein {@code meta}-Datensatz mit der
 * nächsten Id.
 *
 * <p>Jeder Datensatz ist eine String-Map mit Host, Zeiten, Einsatz
 * ({@code money} bzw. {@code item}) und je einem Feld pro Beitritt
 * ({@code e0000, e0001,} …).
 *
 * <p>Änderungen setzen nur das {@link #dirty dirty-flag}; geschrieben wird
 * beim nächsten {@link #save}, normalerweise auf einem <b>einzigen Worker-Thread</b>.
 */
public final class GiveawayStore {

    private static final String NS = "giveaways";
    private static final String KEY_META = "meta";
    private static final String F_NEXT_ID = "next-id";

    // Felder je Giveaway-Datensatz.
    private static final String F_HOST = "host";
    private static final String F_HOST_NAME = "host-name";
    private static final String F_STARTED_AT = "started-at";
    private static final String F_ENDS_AT = "ends-at";
    private static final String F_MONEY = "money";
    private static final String F_ITEM = "item";
    private static final String F_REMINDED = "reminded";

    /** Prefix der einzelnen Beitritt-Felder: {@code e0000}, {@code e0001}, … */
    private static final String F_ENTRY = "e";

    private final Plugin plugin;
    private final Storage storage;
    private final Map<Long, Giveaway> byId = new LinkedHashMap<>();
    /**
     * Kept in step with byId by add, claim, reinsert and load; a host whose count drops to 0 is
     * removed.
     */
    private final Map<UUID, Integer> countByHost = new HashMap<>();
    /**
     * Ids beendeter/abgebrochener Giveaways - der nächste Save löscht ihre Datensätze. Ein
     * fehlgeschlagener Schreibvorgang legt seine Ids vom Worker aus zurück.
     */
    private final Set<String> removed = ConcurrentHashMap.newKeySet();
    private long nextId = 1;
    private boolean dirty;
    /** true, solange der letzte Schreibvorgang fehlgeschlagen ist - dann schreibt der nächste Save alles. */
    private volatile boolean writeFailed;
    private volatile boolean failureLogged;
    // nur EIN Worker-Thread - serialisiert die Schreibvorgänge.
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> new Thread(r, "SKGiveaways-Save"));

    public GiveawayStore(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    public Giveaway byId(long id) {
        return byId.get(id);
    }

    public Collection<Giveaway> all() {
        return byId.values();
    }

    public int size() {
        return byId.size();
    }

    /** Anzahl laufender Giveaways eines Hosts. */
    public int countOf(UUID host) {
        return countByHost.getOrDefault(host, 0);
    }

    public List<Giveaway> running() {
        List<Giveaway> out = new ArrayList<>(byId.values());
        out.sort(Comparator.comparingLong(Giveaway::endsAt));
        return out;
    }

    /** Abgelaufene Giveaways, das früheste Ende zuerst. */
    public List<Giveaway> due(long now) {
        List<Giveaway> out = new ArrayList<>();
        for (Giveaway g : byId.values()) {
            if (g.over(now)) out.add(g);
        }
        out.sort(Comparator.comparingLong(Giveaway::endsAt));
        return out;
    }

    /** Die nächste freie Id; sie wächst mit jedem hinzugefügten Giveaway. */
    public long nextId() {
        return nextId;
    }

    public void add(Giveaway giveaway) {
        byId.put(giveaway.id(), giveaway);
        countByHost.merge(giveaway.host(), 1, Integer::sum);
        // nextId stays above every id added. Adding id 7 while nextId is 3 gives 8.
        nextId = Math.max(nextId, giveaway.id() + 1);
        invalidate();
    }

    /**
     * Entfernt ein Giveaway. Der nächste Save löscht seinen Datensatz.
     *
     * @return das entfernte Giveaway, {@code null} wenn die Id nicht (mehr) bekannt ist
     */
    public Giveaway claim(long id) {
        Giveaway out = byId.remove(id);
        if (out == null) return null;
        // A count of 1 maps to null, which removes the host; an unknown host is left alone.
        countByHost.computeIfPresent(out.host(), (host, count) -> count <= 1 ? null : count - 1);
        removed.add(String.valueOf(id));
        invalidate();
        return out;
    }

    /** Nimmt ein per {@link #claim claim} entferntes Giveaway wieder auf. */
    public void reinsert(Giveaway giveaway) {
        // Cancels the pending delete of this record. nextId is unchanged because the id was
        // counted when first added.
        removed.remove(String.valueOf(giveaway.id()));
        byId.put(giveaway.id(), giveaway);
        countByHost.merge(giveaway.host(), 1, Integer::sum);
        invalidate();
    }

    /** Setzt das dirty-flag - für Änderungen direkt am Giveaway. */
    public void touch() {
        invalidate();
    }

    private void invalidate() {
        dirty = true;
    }

    // ---------------------------------------------------------------- Save

    /** Liest alle Giveaways aus dem Storage. */
    public void load() {
        // Replaces all in-memory state with the storage contents.
        byId.clear();
        countByHost.clear();
        removed.clear();

        int broken = 0;
        for (Map.Entry<String, Map<String, String>> row : storage.readAll(NS).entrySet()) {
            Map<String, String> f = row.getValue();
            if (KEY_META.equals(row.getKey())) {
                // A missing or unparsable next-id gives 1; the loop further down still raises it
                // above every loaded id.
                nextId = Math.max(1L, (long) num(f.get(F_NEXT_ID)));
                continue;
            }
            try {
                Giveaway giveaway = readGiveaway(row.getKey(), f);
                byId.put(giveaway.id(), giveaway);
            } catch (Exception e) {
                broken++;
                plugin.getLogger().warning("Giveaway record '" + row.getKey() +
                        "' could not be read and is left untouched: " + e);
            }
        }

        // Counted only after reading, so broken records never count for their host.
        for (Giveaway g : byId.values()) {
            countByHost.merge(g.host(), 1, Integer::sum);
            nextId = Math.max(nextId, g.id() + 1);
        }
        plugin.getLogger().info("Loaded " + byId.size() + " running giveaways" +
                (broken > 0 ? " (" + broken + " unreadable and skipped)" : "") + ".");
    }

    private Giveaway readGiveaway(String id, Map<String, String> f) {
        String encoded = f.get(F_ITEM);
        ItemStack item = null;
        // An empty string means no item, matching what fieldsOf writes.
        if (encoded != null && !encoded.isEmpty()) {
            item = ItemCodec.decode(encoded);
            // An undecodable item makes the whole record count as broken.
            if (item == null) throw new IllegalStateException("the staked item could not be decoded");
        }
        // A non-numeric key or a missing or invalid host throws, and the record counts as broken.
        Giveaway g = new Giveaway(
                Long.parseLong(id),
                UUID.fromString(f.get(F_HOST)),
                f.getOrDefault(F_HOST_NAME, "?"),
                (long) num(f.get(F_STARTED_AT)),
                (long) num(f.get(F_ENDS_AT)),
                num(f.get(F_MONEY)),
                item,
                encoded,
                f.containsKey(F_REMINDED) ? (long) num(f.get(F_REMINDED)) : -1);

        // Beitritte in der Reihenfolge ihrer Schlüssel e0000, e0001, …
        List<String> entryKeys = new ArrayList<>();
        for (String key : f.keySet()) {
            // "ends-at" also starts with "e"; its numeric value is shorter than 36 and is skipped
            // below.
            if (key.startsWith(F_ENTRY)) entryKeys.add(key);
        }
        // Zero-padded keys sort in numeric order as strings, e.g. e0002 before e0010.
        entryKeys.sort(String::compareTo);
        for (String key : entryKeys) {
            String value = f.get(key);
            // 36 is the length of a UUID string. The name starts at index 37, after the space; 36
            // or 37 chars give "?".
            if (value == null || value.length() < 36) continue; // Format: UUID + " " + Name
            try {
                g.restoreEntry(UUID.fromString(value.substring(0, 36)),
                        value.length() > 37 ? value.substring(37) : "?");
            } catch (IllegalArgumentException ignored) { /* ungültige UUID - dieser Beitritt fehlt, der Rest nicht */ }
        }
        return g;
    }

    private static double num(String value) {
        // null, empty and unparsable text all give 0.
        if (value == null || value.isEmpty()) return 0;
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Schreibt die Giveaways in den Storage.
     *
     * @param always auch ohne Änderungen schreiben
     * @param directly auf dem aufrufenden Thread schreiben statt auf dem Worker
     */
    public void save(boolean always, boolean directly) {
        // Nach einem fehlgeschlagenen Schreiben gilt das dirty-flag nicht - dann wird alles neu geschrieben.
        if (writeFailed) always = true;
        // Pending deletes alone also trigger a write.
        if (!always && !dirty && removed.isEmpty()) return; // nichts geändert

        // Momentaufnahme auf diesem Thread; der Worker liest nur die Kopie.
        Map<String, Map<String, String>> image = new LinkedHashMap<>();
        for (Giveaway g : byId.values()) {
            image.put(String.valueOf(g.id()), fieldsOf(g));
        }
        image.put(KEY_META, Map.of(F_NEXT_ID, String.valueOf(nextId)));

        List<String> removedSnapshot = new ArrayList<>(removed);
        // Taken out before writing; the snapshot carries the deletes from here on, and a write that
        // fails or is not queued puts them back.
        removed.removeAll(removedSnapshot);
        dirty = false;

        Runnable task = () -> write(image, removedSnapshot);
        if (directly) {
            task.run();
        } else {
            try {
                writer.execute(task);
            } catch (RejectedExecutionException e) {
                // Happens once the worker is shut down. This image is not written; the next save
                // writes everything, these deletes included.
                removed.addAll(removedSnapshot);
                writeFailed = true;
            }
        }
    }

    /** Ein Giveaway als Feld-Map für den Storage. */
    private static Map<String, String> fieldsOf(Giveaway g) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put(F_HOST, g.host().toString());
        f.put(F_HOST_NAME, g.hostName());
        f.put(F_STARTED_AT, String.valueOf(g.startedAt()));
        f.put(F_ENDS_AT, String.valueOf(g.endsAt()));
        // String.valueOf(double), e.g. "250.0", read back by Double.parseDouble.
        f.put(F_MONEY, String.valueOf(g.money()));
        f.put(F_ITEM, g.itemEncoded() == null ? "" : g.itemEncoded());
        f.put(F_REMINDED, String.valueOf(g.reminded()));
        int index = 0;
        for (UUID entrant : g.entrants()) {
            // Four-digit index: the fourth entrant gets e0003.
            f.put(F_ENTRY + String.format("%04d", index++), entrant + " " + g.nameOf(entrant));
        }
        return f;
    }

    private void write(Map<String, Map<String, String>> image, List<String> removedSnapshot) {
        try {
            // Writes first, then deletes, then one flush.
            image.forEach((id, fields) -> storage.write(NS, id, fields));
            removedSnapshot.forEach(id -> storage.delete(NS, id));
            storage.flush();
            // A success re-arms the log, so the next failure is reported again.
            writeFailed = false;
            failureLogged = false;
        } catch (RuntimeException e) {
            // Fehler nur einmal melden, bis wieder ein Schreiben gelingt. Die Löschungen holt der
            // nächste Save nach.
            removed.addAll(removedSnapshot);
            writeFailed = true;
            if (!failureLogged) {
                failureLogged = true;
                plugin.getLogger().log(Level.SEVERE,
                        "Could not save giveaways - retrying every second, this is logged once", e);
            }
        }
    }

    /** Der Worker-Thread, auf dem gespeichert wird. */
    public ExecutorService writer() {
        return writer;
    }

    /** Wartet bis zu 10 s auf den Worker, speichert dann alles direkt und schließt den Storage. */
    public void shutdown() {
        // Queued worker tasks finish first, so none of their older images overwrites the final
        // save, which runs on this thread with always=true before the storage is closed.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Giveaway save did not finish within 10s.");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the final save and the close still follow.
            Thread.currentThread().interrupt();
        }
        save(true, true);
        storage.close();
    }
}
