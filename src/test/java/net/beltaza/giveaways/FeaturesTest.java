/*
 * Drives the whole plugin through the Host harness: each test starts a server in its own temporary
 * folder, types scripted commands and checks the lines they produce, the files written and the
 * plugin state. host.type takes command strings such as join, money, as, click, menu or tab and
 * returns output lines; expect and absent search those lines for fragments, with or without colour
 * codes, in any order. Only startUp carries an Order, and the others fall back to JUnit's default
 * order value, so it still runs first. The second Host argument is settings text, built on
 * Host.QUICK.
 */
package net.beltaza.giveaways;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test per feature of the plug-in (the language files are in LanguageTest), each driven through
 * the stand-in server. The start-up test runs first: config.yml is written only by the first start in
 * a JVM.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FeaturesTest {

    /** Start-up writes its files and reports ready; a data file with a YAML error disables the plug-in. */
    @Test
    @Order(1)
    void startUp(@TempDir final File dir) throws IOException {
        // The good run uses a fresh subfolder, so start-up finds no files and has to write every
        // file listed below.
        try (Host host = new Host(new File(dir, "good"), null)) {
            for (String path : List.of("config.yml", "lang/EN/settings.yml", "lang/EN/menu-giveaways.yml",
                    "lang/EN/menu-giveaway.yml")) {
                assertTrue(new File(host.data, path).isFile(), path);
            }
            // 0 running and 0 players: a fresh folder holds no saved giveaways or waiting prizes.
            expect(host.server.output(),
                    "[INFO] [SKGiveaways] Giveaways ready: 0 running, 0 players have a prize waiting.");
        }
        File bad = new File(dir, "bad");
        // An unclosed flow list is not valid YAML, so loading data.yml throws and start-up fails.
        String broken = "giveaways: [unclosed\n";
        // preset writes the file before the server starts, so the error is met during start-up.
        preset(bad, "data.yml", broken);
        try (Host host = new Host(bad, null)) {
            expect(host.server.output(), "[SEVERE] [SKGiveaways] Startup failed");
            assertFalse(host.server.getPluginManager().getPlugin("SKGiveaways").isEnabled());
            // Equality with the preset text shows that the failed start did not overwrite the data
            // file.
            assertEquals(broken, host.read("data.yml"));
        }
    }

    /** A money giveaway withdraws the amount, is saved at once and announced to the others. */
    @Test
    void moneyGiveaway(@TempDir final File dir) throws Exception {
        try (Host host = new Host(dir, Host.QUICK)) {
            // Alice holds 2,000,000; the 1.5m prize is parsed as 1,500,000 and withdrawn, leaving
            // 500000.00, and is shown as $1.5M.
            List<String> out = host.type("join Alice", "join Bob", "money Alice 2000000",
                    "as Alice skgiveaways start 1m 1.5m", "money Alice");
            expect(out, "[Alice] [Giveaways] Your giveaway #1 of $1.5M runs for 1m",
                    "[Bob] [Giveaways] Alice started giveaway #1: $1.5M!", "[Alice] balance 500000.00");
            // The host gets only her own line; the start broadcast goes to the other players.
            absent(out, "[Alice] [Giveaways] Alice started");
            File data = new File(host.data, "data.yml");
            // The save may land after the command returns, so the file is polled up to 100 times,
            // 20 ms apart (about two seconds), until it holds the host's name.
            for (int i = 0; i < 100 && !(data.isFile() && host.read("data.yml").contains("host-name: Alice")); i++) {
                Thread.sleep(20);
            }
            // The stored prize is the double 1500000.0 in text form.
            assertTrue(host.read("data.yml").contains("1500000.0"), host.read("data.yml"));
        }
    }

    /** An item giveaway takes the asked count out of the main hand as its prize. */
    @Test
    void itemGiveaway(@TempDir final File dir) throws IOException {
        try (Host host = new Host(dir, Host.QUICK)) {
            // Five diamonds in hand and a count of 2: two become the prize, so three stay in slot
            // 0.
            expect(host.type("join Alice", "hand Alice DIAMOND 5", "as Alice skgiveaways start 1m hand 2", "inv Alice"),
                    "[Alice] [Giveaways] Your giveaway #1 of 2x Diamond runs for 1m", "[Alice] inv 0: DIAMOND x3");
        }
    }

    /** Joining records the entry, confirms it and tells the host. */
    @Test
    void join(@TempDir final File dir) throws IOException {
        try (Host host = new Host(dir, Host.QUICK)) {
            // Alice needs at least 500 to start a 500 prize; the host's line then reports 1 entry
            // after Bob joins.
            host.type("join Alice", "join Bob", "money Alice 500", "as Alice skgiveaways start 1m 500");
            expect(host.type("as Bob skgiveaways join 1"),
                    "[Bob] [Giveaways] You entered giveaway #1 for $500. Good luck!",
                    "[Alice] [Giveaways] Bob entered your giveaway #1 (1 entries).");
        }
    }

    /** Info prints the giveaway as one list entry. */
    @Test
    void info(@TempDir final File dir) throws IOException {
        try (Host host = new Host(dir, Host.QUICK)) {
            host.type("join Alice", "money Alice 500", "as Alice skgiveaways start 1m 500");
            List<String> out = host.type("console skgiveaways info 1");
            // Exactly one line: the single list entry, with no header.
            assertEquals(1, out.size(), out::toString);
            // The check stops at 'ends in ' because the remaining time shifts from run to run.
            expect(out, "[console] [Giveaways] #1 $500 by Alice - 0 entries, ends in ");
        }
    }

    /** List prints the header, then the running giveaways soonest end first. */
    @Test
    void list(@TempDir final File dir) throws IOException {
        try (Host host = new Host(dir, Host.QUICK)) {
            // Bob's 1m giveaway ends before Alice's 5m one, so #2 is listed before #1 although it
            // started later.
            host.type("join Alice", "join Bob", "money Alice 500", "money Bob 700",
                    "as Alice skgiveaways start 5m 500", "as Bob skgiveaways start 1m 700");
            List<String> out = host.type("as Alice skgiveaways list");
            // Three lines: the header and one line per running giveaway.
            assertEquals(3, out.size(), out::toString);
            // plain strips colour codes, which would otherwise split the compared text.
            assertTrue(plain(out.get(0)).contains("Running giveaways: 2"), out::toString);
            assertTrue(plain(out.get(1)).contains("#2 $700 by Bob"), out::toString);
            assertTrue(plain(out.get(2)).contains("#1 $500 by Alice"), out::toString);
        }
    }

    /** The host cancels; the item comes back through the prize vault and everyone is told. */
    @Test
    void cancel(@TempDir final File dir) throws IOException {
        try (Host host = new Host(dir, Host.QUICK)) {
            // A hand start without a count: all three diamonds become the prize, and all three
            // come back.
            host.type("join Alice", "join Bob", "hand Alice DIAMOND 3", "as Alice skgiveaways start 1m hand");
            List<String> out = new ArrayList<>(host.type("as Alice skgiveaways cancel 1"));
            out.addAll(host.type("inv Alice"));
            // The return goes through the waiting prizes, so Alice is told one prize was received
            // before her inventory shows it.
            expect(out, "[Alice] [Giveaways] Giveaway #1 was cancelled and returned to Alice.",
                    "[Bob] [Giveaways] Giveaway #1 by Alice was cancelled.",
                    "[Alice] [Giveaways] You received 1 waiting prize(s).", "[Alice] inv 0: DIAMOND x3");
        }
    }

    /** An admin ends a giveaway; the winner is drawn and paid at once. */
    @Test
    void endNow(@TempDir final File dir) throws IOException {
        try (Host host = new Host(dir, Host.QUICK)) {
            host.type("join Alice", "join Bob", "money Alice 500", "as Alice skgiveaways start 1m 500",
                    "as Bob skgiveaways join 1");
            // Bob is the only entrant, so the draw picks him and his balance reads 500.00.
            expect(host.type("console skgiveaways end 1", "money Bob"),
                    "[console] [Giveaways] Giveaway #1 was ended and drawn.",
                    "[Alice] [Giveaways] Bob won giveaway #1: $500 (1 entries)!", "[Bob] balance 500.00");
        }
    }

    /** The sweep draws a giveaway after its end and hands the item to the online winner. */
    @Test
    void timedDraw(@TempDir final File dir) throws IOException {
        try (Host host = new Host(dir, Host.QUICK)) {
            // A 1s giveaway and a 2-second wait put the end behind the sweep, which then draws it.
            host.type("join Alice", "join Bob", "hand Alice DIAMOND 2", "as Alice skgiveaways start 1s hand",
                    "as Bob skgiveaways join 1");
            List<String> out = new ArrayList<>(host.type("wait 2"));
            out.addAll(host.type("inv Bob"));
            // Bob is online, so the diamonds go straight into slot 0 instead of waiting.
            expect(out, "[Alice] [Giveaways] Bob won giveaway #1: 2x Diamond (1 entries)!",
                    "[Bob] [Giveaways] You won giveaway #1: 2x Diamond!", "[Bob] inv 0: DIAMOND x2");
        }
    }

    /** The sweep reminds everyone when a configured number of seconds is left. */
    @Test
    void reminder(@TempDir final File dir) throws IOException {
        // remind-at-seconds [59] on a one-minute giveaway: after the two-second wait the time left
        // has dropped to 59 seconds or less, so the reminder is due.
        try (Host host = new Host(dir, Host.QUICK + "announce:\n  remind-at-seconds: [59]\n")) {
            host.type("join Alice", "join Bob", "money Alice 500", "as Alice skgiveaways start 1m 500");
            // Only the start of the line is checked, as the time left varies.
            expect(host.type("wait 2"), "[Bob] [Giveaways] Giveaway #1 ($500) ends in ");
        }
    }

    /** Claim hands a prize parked for an offline winner over, then says nothing is waiting. */
    @Test
    void claim(@TempDir final File dir) throws IOException {
        try (Host host = new Host(dir, Host.QUICK)) {
            // Bob quits before the console ends the giveaway, so his prize is parked until he is
            // back and claims it.
            host.type("join Alice", "join Bob", "hand Alice DIAMOND 2", "as Alice skgiveaways start 1m hand",
                    "as Bob skgiveaways join 1", "quit Bob", "console skgiveaways end 1", "join Bob");
            // The second claim shows that the first took the prize off the waiting list.
            expect(host.type("as Bob skgiveaways claim", "inv Bob", "as Bob skgiveaways claim"),
                    "[Bob] [Giveaways] You received 1 waiting prize(s).", "[Bob] inv 0: DIAMOND x2",
                    "[Bob] [Giveaways] No prizes are waiting for you.");
        }
    }

    /** Reload re-reads prefix, settings and menus, closes open menus and asks for a restart for aliases. */
    @Test
    void reload(@TempDir final File dir) throws IOException {
        try (Host host = new Host(dir, Host.QUICK)) {
            // 'skgiveaways' alone opens the list menu, as the later 'menu Alice' shows; Alice is
            // op, so she may reload.
            host.type("join Alice", "op Alice", "as Alice skgiveaways");
            // settings.yml is rewritten with a new prefix and an alias the running command map
            // does not have yet.
            host.write("lang/EN/settings.yml", Host.QUICK + "prefix: '&d[GW] &r'\ncommand-aliases: [gw]\n");
            host.write("lang/EN/menu-giveaways.yml", "title: Reloaded\n");
            // Reload closes the open menu ('no menu open'), reopening shows the new title, and
            // every reply after the reload already carries the new prefix.
            expect(host.type("as Alice skgiveaways reload", "menu Alice", "as Alice skgiveaways", "menu Alice"),
                    "[Alice] [GW] Settings, messages and menus reloaded.",
                    "[Alice] [GW] The command aliases changed - restart the server to apply them.",
                    "[Alice] no menu open", "[Alice] menu Reloaded");
        }
    }

    /** The list menu pages, refreshes by itself, opens an entry's detail and lets no item out. */
    @Test
    void listMenu(@TempDir final File dir) throws IOException {
        try (Host host = new Host(dir, Host.QUICK)) {
            // 1500 covers fifteen giveaways of 100 each.
            host.type("join Alice", "join Bob", "money Alice 1500");
            // Durations 60 to 74 make the soonest-end order #1 to #15, so #15 comes last.
            host.type(IntStream.range(0, 15).mapToObj(i -> "as Alice skgiveaways start " + (60 + i) + " 100")
                    .toArray(String[]::new));
            // Bob opens the list and clicks slot 35, which leaves him on page 2 of 2 as the title
            // checked below shows; he joins #15 by command, not through the menu.
            host.type("as Bob skgiveaways", "click Bob 35", "as Bob skgiveaways join 15");
            // 25 ticks without any input: the menu must redraw by itself to show Bob's entry.
            host.tick(25);
            List<String> out = new ArrayList<>(host.type("menu Bob", "click Bob 10"));
            out.addAll(host.type("menu Bob", "inv Bob"));
            // Slot 10 holds #15 on page 2; clicking it opens that giveaway's detail, and 'inv
            // empty' shows that no click moved an item into Bob's inventory.
            expect(out, "[Bob] menu Giveaways (2/2)", "[Bob] slot 10: GOLD_INGOT x1 \"#15 $100\"",
                    "Entries: 1 | You have entered", "[Bob] menu Giveaway #15", "[Bob] inv empty");
        }
    }

    /** The detail menu shows the prize, enters, hides cancel from others and closes when the giveaway ends. */
    @Test
    void detailMenu(@TempDir final File dir) throws IOException {
        try (Host host = new Host(dir, Host.QUICK)) {
            // Bob opens the list and clicks slot 10, the only running giveaway.
            host.type("join Alice", "join Bob", "hand Alice DIAMOND 3", "as Alice skgiveaways start 1m hand",
                    "as Bob skgiveaways", "click Bob 10");
            // Clicking slot 11, the Enter button, enters Bob, after which the slot shows the
            // background pane.
            List<String> out = new ArrayList<>(host.type("menu Bob", "click Bob 11", "menu Bob"));
            out.addAll(host.type("console skgiveaways end 1"));
            // 40 ticks let the menu notice the end and close with the no-longer-running message.
            out.addAll(host.tick(40));
            out.addAll(host.type("menu Bob"));
            // Slot 15 shows the background pane because Bob is not the host, so the cancel button
            // is covered.
            expect(out, "[Bob] menu Giveaway #1", "[Bob] slot 13: DIAMOND x3 \"3x Diamond\"",
                    "[Bob] slot 11: LIME_DYE x1 \"Enter\"", "[Bob] slot 15: GRAY_STAINED_GLASS_PANE",
                    "[Bob] [Giveaways] You entered giveaway #1", "[Bob] slot 11: GRAY_STAINED_GLASS_PANE",
                    "[Bob] [Giveaways] That giveaway is no longer running.", "[Bob] no menu open");
        }
    }

    /** Tab completes sub-commands (admin ones for admins), durations, running ids and prize kinds. */
    @Test
    void tabCompletion(@TempDir final File dir) throws IOException {
        try (Host host = new Host(dir, Host.QUICK)) {
            host.type("join Alice", "join Bob", "op Bob", "money Alice 500", "as Alice skgiveaways start 1m 500");
            // assertEquals compares the whole list, so the order and exact spacing of each
            // completion count; only Bob, as op, sees end and reload.
            assertEquals(List.of("[Alice] tab start, join, info, cancel, claim, list",
                    "[Bob] tab start, join, info, cancel, claim, list, end, reload",
                    "[Alice] tab 30s, 5m, 10m, 1h, 1d", "[Alice] tab 1", "[Alice] tab hand, 1000, 10k"),
                    host.type("tab Alice skgiveaways ", "tab Bob skgiveaways ", "tab Alice skgiveaways start ",
                            "tab Alice skgiveaways join ", "tab Alice skgiveaways start 1m "));
        }
    }

    /** A configured alias runs the command after start-up and is gone after the stop. */
    @Test
    void commandAlias(@TempDir final File dir) throws IOException {
        // The host is declared outside the try so that host.server can still be read after close.
        Host host = new Host(dir, Host.QUICK + "command-aliases: [gw]\n");
        try (host) {
            host.type("join Alice");
            expect(host.type("as Alice gw list"), "[Alice] [Giveaways] Running giveaways: 0");
        }
        Map<String, ?> known = host.server.getCommandMap().getKnownCommands();
        // Neither the plain alias nor its plugin-prefixed form may be left in the command map
        // after the stop.
        assertFalse(known.containsKey("gw") || known.containsKey("skgiveaways:gw"), known.keySet()::toString);
    }

    /** The PlaceholderAPI expansion reports the running giveaway and the reader's part in it. */
    @Test
    void placeholders(@TempDir final File dir) throws IOException {
        try (Host host = new Host(dir, Host.QUICK)) {
            host.type("join Alice", "join Bob", "money Alice 500", "as Alice skgiveaways start 1m 500",
                    "as Bob skgiveaways join 1");
            // Bob has joined and hosts nothing, so joined=1 and mine=0, while entries=1 counts his
            // single entry.
            expect(host.type("papi Bob active=%skgiveaways_active% host=%skgiveaways_next_host% "
                    + "prize=%skgiveaways_next_prize% entries=%skgiveaways_entries% joined=%skgiveaways_joined% "
                    + "mine=%skgiveaways_mine%"),
                    "[Bob] papi active=1 host=Alice prize=$500 entries=1 joined=1 mine=0");
        }
    }

    /** A running giveaway with its entry and a prize parked for an offline winner survive a restart. */
    @Test
    void persistence(@TempDir final File dir) throws IOException {
        try (Host host = new Host(dir, Host.QUICK)) {
            // #1 has the diamonds and #2 the money; Bob enters both and quits, and ending #1 parks
            // the diamonds for him.
            host.type("join Alice", "join Bob", "money Alice 500", "hand Alice DIAMOND 2",
                    "as Alice skgiveaways start 1m hand", "as Alice skgiveaways start 5m 500",
                    "as Bob skgiveaways join 1", "as Bob skgiveaways join 2", "quit Bob", "console skgiveaways end 1");
            // After the restart only #2 runs, and Bob's parked prize is still waiting.
            host.restart();
            expect(host.server.output(), "Giveaways ready: 1 running, 1 players have a prize waiting.");
            host.type("join Alice", "join Bob");
            // Bob receives the waiting prize within 25 ticks of joining, without a claim command.
            List<String> out = new ArrayList<>(host.tick(25));
            // info 2 shows that Bob's entry survived the restart too.
            out.addAll(host.type("inv Bob", "as Alice skgiveaways info 2"));
            expect(out, "[Bob] [Giveaways] You received 1 waiting prize(s).", "[Bob] inv 0: DIAMOND x2",
                    "[Alice] [Giveaways] #2 $500 by Alice - 1 entries");
        }
    }

    /** Prefix, colours and placeholders are applied, an empty message is not sent, cue and action sounds play. */
    @Test
    void messagesAndSounds(@TempDir final File dir) throws IOException {
        // An empty entered message and two custom sound keys; the sounds are played by name, so
        // they need not exist in the game.
        String settings = Host.QUICK + "prefix: '&d[GW] &r'\nmessages:\n  enter:\n    entered: ''\n"
                + "sounds:\n  start: test.start\n  deny: test.deny\n";
        try (Host host = new Host(dir, settings)) {
            expect(host.type("join Alice", "join Bob", "money Alice 500", "as Alice skgiveaways start 1m 500"),
                    "[Alice] §d[GW] §r§aYour giveaway #1 of §f$500 §aruns for ", "[Alice] sound test.start");
            List<String> out = host.type("as Bob skgiveaways join 1");
            expect(out, "[Alice] §d[GW] §r§eBob entered your giveaway #1 (1 entries).");
            // The empty message must not reach Bob at all, not even as the bare prefix.
            absent(out, "[Bob] §d[GW]");
            // #7 does not exist, which gives the deny message and the deny sound.
            expect(host.type("as Bob skgiveaways join 7"), "[Bob] §d[GW] §r§cThat giveaway is no longer running.",
                    "[Bob] sound test.deny");
        }
    }

    /** With menus.placeholderapi on, other placeholders in a menu title are filled for the viewer; off, they stay. */
    @Test
    void menuPlaceholders(@TempDir final File dir) throws IOException {
        // config.yml turns menus.placeholderapi on, and the list title carries the plugin's own
        // %page% and a PlaceholderAPI placeholder.
        preset(dir, "config.yml", "language: EN\nmenus:\n  placeholderapi: true\n");
        preset(dir, "lang/EN/menu-giveaways.yml", "title: '&8Running %skgiveaways_active% on page %page%'\n");
        try (Host host = new Host(dir, Host.QUICK)) {
            host.type("join Alice", "money Alice 500", "as Alice skgiveaways start 1m 500");
            List<String> out = new ArrayList<>(host.type("as Alice skgiveaways", "menu Alice", "close Alice"));
            // Menu.open reads config.yml on every open, so switching the flag off needs no reload,
            // only a close and a reopen.
            host.write("config.yml", "language: EN\nmenus:\n  placeholderapi: false\n");
            out.addAll(host.type("as Alice skgiveaways", "menu Alice"));
            // %page% is filled either way, %skgiveaways_active% only while the flag is on.
            expect(out, "[Alice] menu Running 1 on page 1", "[Alice] menu Running %skgiveaways_active% on page 1");
        }
    }

    private static String plain(final String line) {
        // § and the character after it form one colour code; dropping both leaves plain text.
        return line.replaceAll("§.", "");
    }

    private static void expect(final List<String> out, final String... parts) {
        for (String part : parts) {
            // Each part must be in some line, raw or plain; the lines may come in any order.
            assertTrue(out.stream().anyMatch(line -> line.contains(part) || plain(line).contains(part)),
                    () -> "no line with '" + part + "' in:\n" + String.join("\n", out));
        }
    }

    private static void absent(final List<String> out, final String part) {
        // Fails on any line that holds the part, raw or plain.
        assertTrue(out.stream().noneMatch(line -> line.contains(part) || plain(line).contains(part)),
                () -> "a line with '" + part + "' in:\n" + String.join("\n", out));
    }

    /** Writes a file under plugins/SKGiveaways/ of a folder before its server starts. */
    private static void preset(final File folder, final String path, final String text) throws IOException {
        // The plugin's folder is plugins/SKGiveaways under the server folder, so a preset file is
        // in place when the plugin first loads.
        File file = new File(folder, "plugins/SKGiveaways/" + path);
        // Creates lang/EN and any other parent folders that do not exist yet.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }
}
