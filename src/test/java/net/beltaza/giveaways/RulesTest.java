/*
 * Drives the plug-in through console lines and checks what each player or the console is told:
 * refusals when starting, entering and cancelling, refunds, payout retries, reminders, saving and
 * loading, and the time, money, blacklist and alias rules. Most tests use Host and check output
 * with has, which matches a line's [name] prefix and ignores colour codes. The payout test builds
 * its own StandInServer and uses run, because it must register an economy between load and enable.
 * Transactional is an in-memory Storage whose flush can be made to fail, used to check that the
 * store and the vault write again what a failed flush lost.
 */
package net.beltaza.giveaways;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.beltaza.giveaways.lib.economy.EconomyHook;
import net.beltaza.giveaways.lib.storage.Storage;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The rules and error paths that the features rest on. */
class RulesTest {

    @TempDir
    File dir;

    /** A start is refused for bad durations and amounts, missing money, the cap, the limit and the cooldown; the bypass skips the last three. */
    @Test
    void startRefusals() throws Exception {
        // The tight bounds let each refusal below be hit in turn: duration 10s to 1h, amount 100
        // to 5000, three running at once, one per player, one second between starts.
        String settings = "limits:\n  min-duration: 10s\n  max-duration: 1h\n  min-money: 100\n  max-money: 5000\n"
                + "  max-active: 3\n  max-per-player: 1\n  cooldown-seconds: 1\n";
        try (Host host = new Host(dir, settings)) {
            host.type("join Alice", "join Bob", "join Carol", "join Dave",
                    "money Alice 1000", "money Bob 50", "money Carol 1000", "money Dave 1000");
            has(host.type("as Alice skgiveaways start 5s 100"), "Alice", "must run at least 10s");
            // The upper bound is printed through TimeText, so 1h appears as 1h 0m.
            has(host.type("as Alice skgiveaways start 2h 100"), "Alice", "can run at most 1h 0m");
            has(host.type("as Alice skgiveaways start soon 100"), "Alice", "'soon' is not a duration");
            has(host.type("as Alice skgiveaways start 1m 50"), "Alice", "must be at least 100");
            // 5000 is printed through EconomyHook.format, hence 5k.
            has(host.type("as Alice skgiveaways start 1m 6000"), "Alice", "can be at most 5k");
            has(host.type("as Bob skgiveaways start 1m 100"), "Bob", "You need 100, but you have only 50");
            // The refused start took nothing from Bob's 50.
            has(host.type("money Bob"), "Bob", "balance 50.00");

            has(host.type("as Alice skgiveaways start 1m 100"), "Alice", "Your giveaway #1");
            has(host.type("as Alice skgiveaways start 1m 100"), "Alice", "host only 1 giveaway");
            // Raising the personal limit to 2 now exposes the one-second cooldown left by the
            // first start.
            host.type("perm Alice skgiveaways.limit.2");
            has(host.type("as Alice skgiveaways start 1m 100"), "Alice", "Wait 1s before");
            // wait 1.1 lets just over the one-second cooldown pass.
            host.type("wait 1.1");
            has(host.type("as Alice skgiveaways start 1m 100"), "Alice", "Your giveaway #2");
            has(host.type("as Alice skgiveaways start 1m 100"), "Alice", "host only 2 giveaway");
            has(host.type("as Carol skgiveaways start 1m 100"), "Carol", "Your giveaway #3");
            // Bob, who also lacks the 100, is told about the cap of 3 running giveaways.
            has(host.type("as Bob skgiveaways start 1m 100"), "Bob", "already 3 giveaways running");

            host.type("perm Dave skgiveaways.bypass-limit");
            // With the bypass Dave starts #4 and #5 back to back, past the cap of 3, the limit of
            // one and the cooldown.
            has(host.type("as Dave skgiveaways start 1m 100"), "Dave", "Your giveaway #4");
            has(host.type("as Dave skgiveaways start 1m 100"), "Dave", "Your giveaway #5");
            // Two accepted starts of 100 each: 1000 - 200 = 800; the refused ones withdrew
            // nothing.
            has(host.type("money Alice"), "Alice", "balance 800.00");
            has(host.type("money Bob"), "Bob", "balance 50.00");
        }
    }

    /** Entering is refused for the own giveaway, twice, when full, for an unknown id and after the end. */
    @Test
    void enterRefusals() throws Exception {
        // max-entries 1 lets a single entrant fill a giveaway.
        String settings = "limits:\n  min-duration: 1s\n  cooldown-seconds: 0\n  max-per-player: 0\n  max-entries: 1\n";
        try (Host host = new Host(dir, settings)) {
            host.type("join Alice", "join Bob", "join Carol", "money Alice 1000");
            // Taken before the 1s giveaway #1 starts, so the sleep below can wait until it has
            // surely ended.
            long started = System.currentTimeMillis();
            host.type("as Alice skgiveaways start 1s 100", "as Alice skgiveaways start 1m 100");
            has(host.type("as Alice skgiveaways join 2"), "Alice", "cannot enter your own");
            List<String> out = host.type("as Bob skgiveaways join 2");
            has(out, "Bob", "You entered giveaway #2");
            // The host is told of each entry together with the new count.
            has(out, "Alice", "Bob entered your giveaway #2 (1 entries)");
            has(host.type("as Bob skgiveaways join 2"), "Bob", "already entered giveaway #2");
            has(host.type("as Carol skgiveaways join 2"), "Carol", "is full (1 entries)");
            // An id that never existed gets the not-running reply, while the ended #1 below gets
            // its own message.
            has(host.type("as Carol skgiveaways join 99"), "Carol", "no longer running");
            // Sleeps only what is left of the 1.1 s since the start, never a negative time.
            Thread.sleep(Math.max(0, started + 1100 - System.currentTimeMillis()));
            has(host.type("as Carol skgiveaways join 1"), "Carol", "has already ended");
        }
    }

    /** Only the host or an admin cancels; the host not after entries unless allowed; money and items go back. */
    @Test
    void cancelRules() throws Exception {
        try (Host host = new Host(dir, Host.QUICK)) {
            host.type("join Alice", "join Bob", "join Carol", "money Alice 1000",
                    "as Alice skgiveaways start 1m 100");
            // Bob is neither the host nor an admin.
            has(host.type("as Bob skgiveaways cancel 1"), "Bob", "only cancel your own");
            List<String> out = host.type("as Alice skgiveaways cancel 1", "money Alice");
            has(out, "Alice", "#1 was cancelled and returned to Alice");
            has(out, "Bob", "Giveaway #1 by Alice was cancelled");
            // Cancelling before any entries refunds the 100 in full.
            has(out, "Alice", "balance 1000.00");

            host.type("as Alice skgiveaways start 1m 100", "as Bob skgiveaways join 2");
            has(host.type("as Alice skgiveaways cancel 2"), "Alice", "#2 already has entries");
            // The refused cancel keeps the 100 held, so Alice stays at 900.
            has(host.type("money Alice"), "Alice", "balance 900.00");
            // As operator Carol counts as an admin, who may cancel despite entries.
            host.type("op Carol");
            has(host.type("as Carol skgiveaways cancel 2"), "Carol", "#2 was cancelled");
            has(host.type("money Alice"), "Alice", "balance 1000.00");

            host.type("hand Alice DIAMOND 5", "as Alice skgiveaways start 1m hand");
            // Starting with hand takes the whole stack of 5 from the player.
            has(host.type("inv Alice"), "Alice", "inv empty");
            // The returned stack goes through the waiting-prize path and, with Alice online,
            // arrives in the same tick.
            has(host.type("as Alice skgiveaways cancel 3"), "Alice", "You received 1 waiting prize");
            has(host.type("inv Alice"), "Alice", "DIAMOND x5");

            // Rewritten on disk and reloaded, so the new cancel setting applies without a restart;
            // ids keep counting, so the next giveaway is #4.
            host.write("lang/EN/settings.yml", Host.QUICK + "cancel:\n  allow-after-entries: true\n");
            host.type("console skgiveaways reload", "as Alice skgiveaways start 1m 100", "as Bob skgiveaways join 4");
            has(host.type("as Alice skgiveaways cancel 4"), "Alice", "#4 was cancelled");
        }
    }

    /** Too few entrants, or none, give the money back to the host with announce.no-entries. */
    @Test
    void refundOnTooFewEntrants() throws Exception {
        // With min-entries-to-draw 2, #1 gets one entry and #2 none, so neither is drawn.
        String settings = "limits:\n  min-duration: 1s\n  cooldown-seconds: 0\n  max-per-player: 0\n  min-entries-to-draw: 2\n";
        try (Host host = new Host(dir, settings)) {
            host.type("join Alice", "join Bob", "money Alice 1000",
                    "as Alice skgiveaways start 1s 100", "as Alice skgiveaways start 1s 200", "as Bob skgiveaways join 1");
            // wait 2.5 passes both 1s ends.
            List<String> out = host.type("wait 2.5", "money Alice", "money Bob");
            has(out, "Bob", "#1 by Alice ended without enough entries");
            has(out, "Bob", "#2 by Alice ended without enough entries");
            has(out, "Alice", "returned to you: $100");
            // 1000 - 100 - 200 + 100 + 200 = 1000: both stakes came back.
            has(out, "Alice", "balance 1000.00");
            // Bob's single entry won nothing.
            has(out, "Bob", "balance 0.00");
            assertFalse(out.stream().anyMatch(line -> line.contains(" won giveaway")), String.join("\n", out));
        }
    }

    /** A refused deposit keeps the giveaway with its prize, postponed by at least 5 s; the next draw pays. */
    @Test
    void payoutRetriedAfterRefusedDeposit() throws Exception {
        // Settings are written by hand instead of through Host, because the refusing economy must
        // be registered after load and before enable.
        File settings = new File(dir, "plugins/SKGiveaways/lang/EN/settings.yml");
        settings.getParentFile().mkdirs();
        Files.writeString(settings.toPath(), Host.QUICK + "prizes:\n  payout-retry-seconds: 1\n", StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(dir, System.out);
        try {
            // The server's own economy, kept as bank so the wrapper can pass balances, checks and
            // withdrawals on to it.
            Economy bank = server.getServicesManager().getRegistration(Economy.class).getProvider();
            AtomicBoolean refuse = new AtomicBoolean(true);
            Plugin plugin = server.load(getClass().getClassLoader());
            // Registered at Highest so a lookup of Economy returns this wrapper rather than bank;
            // only depositPlayer differs, failing while refuse is set.
            server.getServicesManager().register(Economy.class, new Economy() {
                @Override public boolean isEnabled() { return true; }
                @Override public String getName() { return "Refusing"; }
                @Override public double getBalance(OfflinePlayer p) { return bank.getBalance(p); }
                @Override public boolean has(OfflinePlayer p, double amount) { return bank.has(p, amount); }
                @Override public EconomyResponse withdrawPlayer(OfflinePlayer p, double amount) { return bank.withdrawPlayer(p, amount); }
                @Override public EconomyResponse depositPlayer(OfflinePlayer p, double amount) {
                    return refuse.get() ? new EconomyResponse(amount, bank.getBalance(p), EconomyResponse.ResponseType.FAILURE, "no")
                            : bank.depositPlayer(p, amount);
                }
            }, plugin, ServicePriority.Highest);
            server.enablePlugin(plugin);

            run(server, "join Alice", "join Bob", "money Alice 1000", "as Alice skgiveaways start 1m 100", "as Bob skgiveaways join 1");
            List<String> out = run(server, "console skgiveaways end 1", "console skgiveaways info 1", "money Bob");
            has(out, "console", "#1 could not be paid out yet");
            // payout-retry-seconds is 1, yet the end is 5s away; the entry is kept with the
            // giveaway.
            has(out, "console", "#1 $100 by Alice - 1 entries, ends in 5s");
            has(out, "Bob", "balance 0.00");
            assertFalse(out.stream().anyMatch(line -> line.contains("You won")), String.join("\n", out));

            // From here deposits go through to bank.
            refuse.set(false);
            out = run(server, "console skgiveaways end 1", "money Bob");
            has(out, "console", "#1 was ended and drawn");
            has(out, "Bob", "You won giveaway #1");
            // The 100 held since the start is paid to the single entrant.
            has(out, "Bob", "balance 100.00");
        } finally {
            // Shut down in finally because there is no Host to close.
            server.shutdown();
        }
    }

    /** Without an economy a money giveaway is not drawn: it stays with its entries, postponed by the retry time. */
    @Test
    void noEconomyKeepsMoneyGiveaway() throws Exception {
        try (Host host = new Host(dir, Host.QUICK)) {
            // The first server saves the 10m giveaway with its entry.
            host.type("join Alice", "join Bob", "money Alice 1000", "as Alice skgiveaways start 10m 100", "as Bob skgiveaways join 1");
            // This server is stopped by hand; close later stops the one started on the next line.
            host.server.shutdown();
            // Started without Vault, so no economy is available.
            host.start("Vault");
            List<String> out = host.type("console skgiveaways end 1", "console skgiveaways info 1");
            has(out, "SEVERE", "#1 cannot pay out - no economy is available");
            // The end is now 1m 0s away instead of nearly ten minutes, and the entry is kept.
            has(out, "console", "#1 $100 by Alice - 1 entries, ends in 1m 0s");
        }
    }

    /** Each reminder value is announced once; one reaching past the duration never. */
    @Test
    void eachReminderOnce() throws Exception {
        // The giveaway lasts 4s, so 10 lies beyond its whole duration while 3 and 2 fall inside
        // it.
        try (Host host = new Host(dir, Host.QUICK + "announce:\n  remind-at-seconds: [10, 3, 2]\n")) {
            host.type("join Alice", "join Bob", "money Alice 1000", "as Alice skgiveaways start 4s 100");
            List<String> out = host.type("wait 4");
            // Only lines sent to Bob count, so each announcement is seen once.
            List<String> reminders = out.stream().filter(line -> line.startsWith("[Bob]") && line.contains("ends in")).toList();
            assertEquals(2, reminders.size(), String.join("\n", out));
            // Two distinct lines mean 3 and 2 came once each, not one of them twice.
            assertEquals(2, reminders.stream().distinct().count(), String.join("\n", reminders));
        }
    }

    /** Running giveaways with entries and parked prizes survive a restart; unreadable records are skipped and kept. */
    @Test
    void persistenceKeepsUnreadableRecords() throws Exception {
        File data = new File(dir, "plugins/SKGiveaways/data.yml");
        data.getParentFile().mkdirs();
        // Record '7' has a host that is no UUID, next-id is 8, and the parked prize under Carol's
        // UUID holds item data that cannot be decoded.
        Files.writeString(data.toPath(), "giveaways:\n  meta:\n    next-id: '8'\n"
                + "  '7':\n    host: not-a-uuid\n    host-name: Ghost\n    started-at: '0'\n    ends-at: '4102444800000'\n    money: '100.0'\n"
                + "giveaway-prizes:\n  " + StandInServer.uuid("Carol") + ":\n    '0000': broken-item-data\n",
                StandardCharsets.UTF_8);
        try (Host host = new Host(dir, Host.QUICK)) {
            List<String> log = host.server.output();
            has(log, "WARNING", "Giveaway record '7' could not be read");
            has(log, "INFO", "Loaded 0 running giveaways (1 unreadable and skipped)");
            has(log, "WARNING", "1 parked prizes could not be read");

            host.type("join Alice", "join Bob", "join Carol", "money Alice 1000", "hand Carol DIAMOND 3");
            // Numbering resumes from next-id 8 even though record 7 was skipped.
            has(host.type("as Alice skgiveaways start 1m 100"), "Alice", "Your giveaway #8");
            // Carol's item giveaway #9 is cancelled while she is offline, so its stack is parked
            // for her.
            host.type("as Bob skgiveaways join 8", "as Carol skgiveaways start 1m hand", "quit Carol", "console skgiveaways cancel 9");

            host.restart();
            // One running giveaway (#8) and one player with a prize waiting (Carol).
            has(host.server.output(), "INFO", "Giveaways ready: 1 running, 1 players have a prize waiting.");
            has(host.type("console skgiveaways info 8"), "console", "#8 $100 by Alice - 1 entries");
            // Bob's entry survived the restart.
            has(host.type("join Bob", "as Bob skgiveaways join 8"), "Bob", "already entered giveaway #8");
            String saved = host.read("data.yml");
            // The unreadable records are written back as they were.
            assertTrue(saved.contains("not-a-uuid") && saved.contains("broken-item-data"), saved);

            host.type("join Carol");
            // The waiting prize reaches Carol within 20 ticks of her joining.
            has(host.tick(20), "Carol", "You received 1 waiting prize");
            has(host.type("inv Carol"), "Carol", "DIAMOND x3");
            ((GiveawaysPlugin) host.plugin).store().writer().submit(() -> { }).get();
            saved = host.read("data.yml");
            // Claiming the readable prize must not drop the unreadable one stored for the same
            // player.
            assertTrue(saved.contains("broken-item-data"), "unreadable prize gone after the owner's claim:\n" + saved);
        }
    }

    /** A write that fails is made good by the next save: the store's deletes and the vault's holds are not lost. */
    @Test
    void failedWriteRedoneByNextSave() throws Exception {
        try (Host host = new Host(dir, null)) {
            // Writes stay pending until flush, and a failing flush throws them away.
            Transactional disk = new Transactional();
            GiveawayStore store = new GiveawayStore(host.plugin, disk);
            store.add(Giveaway.ofMoney(1, StandInServer.uuid("Alice"), "Alice", 100, 0, 60_000));
            store.save(false, true);
            // claim takes #1 out of the store, so the save below should delete its record.
            store.claim(1);
            disk.fail = true;
            // This flush fails and drops the delete.
            store.save(false, true);
            disk.fail = false;
            // The store must issue the delete again for the record to go.
            store.save(false, true);
            assertFalse(disk.saved.containsKey("giveaways/1"), "claimed giveaway still stored: " + disk.saved.keySet());

            List<Runnable> queue = new ArrayList<>();
            // queue::add collects the vault's write jobs, so the test decides when each runs and
            // whether its flush fails.
            PrizeVault vault = new PrizeVault(host.plugin, disk, queue::add);
            ItemStack gem = new ItemStack(Material.DIAMOND);
            for (String name : new String[] {"Alice", "Bob"}) {
                vault.add(StandInServer.uuid(name), gem, ItemCodec.encode(gem));
                // Each save here hands a job to queue instead of writing: one after Alice's hold,
                // one after Bob's.
                vault.save(false, false);
            }
            disk.fail = true;
            // The job carrying Alice's hold fails.
            queue.get(0).run();
            disk.fail = false;
            // Then the second job and a further save run; one of them must write Alice's hold
            // again, or it is lost.
            queue.get(1).run();
            vault.save(false, true);
            assertTrue(disk.saved.containsKey("giveaway-prizes/" + StandInServer.uuid("Alice")), "Alice's prize never stored: " + disk.saved.keySet());
        }
    }

    /** Keeps its changes until flush; a failing flush drops them, as a rolled-back transaction does. */
    private static final class Transactional implements Storage {
        /**
         * Committed data, keyed namespace/key.
         */
        final Map<String, Map<String, String>> saved = new HashMap<>();
        /**
         * Changes since the last flush; each is applied only by a flush that succeeds.
         */
        final List<Runnable> pending = new ArrayList<>();
        boolean fail;

        /**
         * Returns nothing, so a store built on it starts empty.
         */
        @Override public Map<String, Map<String, String>> readAll(String namespace) { return Map.of(); }
        @Override public void write(String namespace, String key, Map<String, String> fields) { pending.add(() -> saved.put(namespace + "/" + key, fields)); }
        @Override public void delete(String namespace, String key) { pending.add(() -> saved.remove(namespace + "/" + key)); }
        @Override public void close() { flush(); }
        @Override public void flush() {
            // Pending changes are taken and cleared before the failure check, so a failed flush
            // loses them, as a rollback would.
            List<Runnable> changes = List.copyOf(pending);
            pending.clear();
            if (fail) throw new IllegalStateException("disk full");
            changes.forEach(Runnable::run);
        }
    }

    /** TimeText reads units and bare seconds, turns junk into 0, and picks the template by the largest unit. */
    @Test
    void timeText() throws Exception {
        // 2d 6h = 2 × 86,400,000 + 6 × 3,600,000 = 194,400,000 ms.
        assertEquals(194_400_000L, TimeText.parse("2d 6h"));
        assertEquals(604_800_000L, TimeText.parse("1w"));
        // A bare number counts as seconds: 90 gives 90,000 ms.
        assertEquals(90_000L, TimeText.parse("90"));
        assertEquals(0L, TimeText.parse(""));
        assertEquals(0L, TimeText.parse("abc"));
        // A negative number also reads as 0.
        assertEquals(0L, TimeText.parse("-30"));

        // With no templates the default format shows the two largest units.
        TimeText fallback = new TimeText(null);
        // 93,784 s = 1 d (86,400) + 2 h (7,200) + 184 s, shown as 1d 2h.
        assertEquals("1d 2h", fallback.format(93_784));
        // Zero minutes is still printed after the hours.
        assertEquals("1h 0m", fallback.format(3_600));
        assertEquals("2m 5s", fallback.format(125));
        assertEquals("0s", fallback.format(0));
        assertEquals("-", fallback.format(-1));

        YamlConfiguration yaml = new YamlConfiguration();
        // Templates only for days, seconds and none; the fields in them come out padded to two
        // digits.
        yaml.loadFromString("days: '%dd% days %hh%:%mm%'\nseconds: '%ss% sec'\nnone: over\n");
        TimeText own = new TimeText(yaml);
        // The same 93,784 s is 1 day, 2 hours, 3 minutes and 4 s, filled into the days template as
        // 01 days 02:03.
        assertEquals("01 days 02:03", own.format(93_784));
        assertEquals("07 sec", own.format(7));
        // No minutes template is given, so 90 s falls back to the default 1m 30s.
        assertEquals("1m 30s", own.format(90));
        // none is used for a negative value.
        assertEquals("over", own.format(-5));
    }

    /** Amounts take k, m and b suffixes and anything else reads as 0; format shortens with k, M and B. */
    @Test
    void moneyAmounts() {
        assertEquals(10_000, EconomyHook.parseAmount("10k"));
        // 1.5 × 1,000,000 = 1,500,000.
        assertEquals(1_500_000, EconomyHook.parseAmount("1.5m"));
        assertEquals(2_000_000_000, EconomyHook.parseAmount("2b"));
        assertEquals(1_000, EconomyHook.parseAmount("1000"));
        // Surrounding spaces and an upper-case suffix are accepted.
        assertEquals(10_000, EconomyHook.parseAmount(" 10K "));
        // Trailing letters, a sign, two points or a suffix alone all read as 0.
        for (String junk : new String[] {"abc", "10x", "-5", "1.2.3", "k", ""}) {
            assertEquals(0, EconomyHook.parseAmount(junk), junk);
        }
        assertEquals("950", EconomyHook.format(950));
        // 1,500 / 1,000 = 1.5 gives 1.5k; format uses lower-case k but upper-case M and B.
        assertEquals("1.5k", EconomyHook.format(1_500));
        assertEquals("2M", EconomyHook.format(2_000_000));
        assertEquals("1.2B", EconomyHook.format(1_200_000_000));
        // The sign stays in front of the shortened value.
        assertEquals("-1.5k", EconomyHook.format(-1_500));
    }

    /** The blacklist blocks exact material names and every material containing a word; an entry matching nothing is reported. */
    @Test
    void blacklistWords() throws Exception {
        // Three entries: a two-word phrase, an exact material name, and one that matches nothing.
        try (Host host = new Host(dir, Host.QUICK + "prizes:\n  blacklist: [shulker box, DIAMOND, unobtainium]\n")) {
            has(host.server.output(), "WARNING", "blacklist entry 'unobtainium' is neither a material");
            host.type("join Alice");
            // The phrase matches RED_SHULKER_BOX, and the item name is shown in title case.
            has(host.type("hand Alice RED_SHULKER_BOX", "as Alice skgiveaways start 1m hand"), "Alice", "Red Shulker Box cannot be given away");
            // A refused item stays in the hand.
            has(host.type("inv Alice"), "Alice", "RED_SHULKER_BOX x1");
            has(host.type("hand Alice DIAMOND", "as Alice skgiveaways start 1m hand"), "Alice", "Diamond cannot be given away");
            // DIAMOND blocks only the exact material, so DIAMOND_SWORD passes.
            has(host.type("hand Alice DIAMOND_SWORD", "as Alice skgiveaways start 1m hand"), "Alice", "Your giveaway #1");
            // SHULKER_SHELL contains shulker but not shulker box, so the phrase is matched as a
            // whole.
            has(host.type("hand Alice SHULKER_SHELL", "as Alice skgiveaways start 1m hand"), "Alice", "Your giveaway #2");
        }
    }

    /** An alias whose name is taken is reported with its owner and left to it; the free alias works. */
    @Test
    void aliasNameTaken() throws Exception {
        // Two aliases in one comma-separated string: gw is free, list is already a server command.
        try (Host host = new Host(dir, "command-aliases: \"gw, list\"\n")) {
            // The clash is reported only once a tick has run after enabling.
            has(host.tick(1), "WARNING", "/list already belongs to Minecraft or the server itself");
            host.type("join Alice");
            // /list still runs the server's own command.
            has(host.type("as Alice list"), "Alice", "There are 1 players online");
            has(host.type("as Alice gw list"), "Alice", "Running giveaways: 0");
        }
    }

    /**
     * Like Host.tick but counting from a local mark, for the test that runs without Host.
     */
    private static List<String> run(StandInServer server, String... lines) {
        int mark = server.output().size();
        for (String line : lines) server.line(line);
        server.tick(1);
        List<String> all = server.output();
        return all.subList(mark, all.size());
    }

    private static void has(List<String> out, String who, String fragment) {
        // The § sign and the character after it are removed, so fragments match without colour
        // codes; only lines starting with [who] count.
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[" + who + "]") && line.replaceAll("\u00A7.", "").contains(fragment)),
                () -> "no [" + who + "] line with '" + fragment + "' in:\n" + String.join("\n", out));
    }
}
