/*
 * Checks how the plug-in sets up its language files in three server folders that share one JVM: a
 * preset DE settings file is topped up from the packaged English files, a settings.yml at the old
 * place is moved under lang/EN, and a DE file with a YAML error is reported, left untouched and
 * picked up after a reload. expect searches output for a fragment, packaged reads the shipped
 * English file from the class path and bytes reads the written copy, so the two can be compared
 * byte for byte.
 */
package net.beltaza.giveaways;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The language files. The language is read once per JVM and the first top-up of a file is the only
 * one written, so the scenarios run in one test, in this order, all on language DE.
 */
class LanguageTest {

    /** DE from English with a warning, new keys topped up, an old settings.yml moved, a broken file left alone until it is fixed. */
    @Test
    void languageFiles(@TempDir final File dir) throws IOException {
        File topUp = new File(dir, "top-up");
        preset(topUp, "config.yml", "language: DE\n");
        // Only prefix is preset, so the top-up must add the other keys, such as list-header, and
        // keep this value.
        preset(topUp, "lang/DE/settings.yml", "prefix: '&5[Mine] &r'\n");
        try (Host host = new Host(topUp, null)) {
            List<String> log = host.server.output();
            expect(log, "[WARNING] [SKGiveaways] No DE translation shipped with this plugin - using English.");
            expect(log, "[INFO] [SKGiveaways] Added new options to lang/DE/settings.yml (your values were kept).");
            String settings = host.read("lang/DE/settings.yml");
            assertTrue(settings.contains("[Mine]") && settings.contains("list-header:"), settings);
            // The DE menu file was copied unchanged from the English one.
            assertArrayEquals(packaged("menu-giveaways.yml"), bytes(host, "lang/DE/menu-giveaways.yml"));
            // The &5 and &r of the preset prefix come out as § codes, so the topped-up DE file is
            // the one in use.
            expect(host.type("join Alice", "as Alice skgiveaways list"), "[Alice] §5[Mine] §r§6Running giveaways: §f0");
        }

        File moved = new File(dir, "moved");
        String old = "prefix: '&2[Old] &r'\n";
        preset(moved, "settings.yml", old);
        // This folder has no config.yml; DE still applies because the language was already read by
        // the first server in this JVM, which is why lang/DE/settings.yml is a fresh copy of the
        // English file.
        try (Host host = new Host(moved, null)) {
            assertFalse(new File(host.data, "settings.yml").exists());
            assertEquals(old, host.read("lang/EN/settings.yml"));
            assertArrayEquals(packaged("settings.yml"), bytes(host, "lang/DE/settings.yml"));
        }

        File broken = new File(dir, "broken");
        String faulty = "prefix: [unclosed\n";
        preset(broken, "lang/DE/settings.yml", faulty);
        try (Host host = new Host(broken, null)) {
            expect(host.server.output(), "[SEVERE] [SKGiveaways] lang/DE/settings.yml has a YAML error and was NOT loaded:");
            // The default [Giveaways] prefix shows the broken file was skipped as a whole.
            expect(host.type("join Alice", "as Alice skgiveaways list"), "[Alice] §6[Giveaways] §r§6Running giveaways: §f0");
            // The broken file is neither overwritten nor topped up.
            assertEquals(faulty, host.read("lang/DE/settings.yml"));

            host.write("lang/DE/settings.yml", "prefix: '&3[Fixed] &r'\n");
            // reload reads the repaired file without a restart.
            expect(host.type("console skgiveaways reload", "as Alice skgiveaways list"), "[Alice] §3[Fixed] §r§6Running giveaways: §f0");
        }
    }

    /**
     * Matches a fragment anywhere in any line; on failure the message lists all the output
     * searched.
     */
    private static void expect(final List<String> out, final String part) {
        assertTrue(out.stream().anyMatch(line -> line.contains(part)),
                () -> "no line with '" + part + "' in:\n" + String.join("\n", out));
    }

    private static byte[] packaged(final String name) throws IOException {
        try (InputStream in = LanguageTest.class.getClassLoader().getResourceAsStream("lang/EN/" + name)) {
            return in.readAllBytes();
        }
    }

    private static byte[] bytes(final Host host, final String path) throws IOException {
        return Files.readAllBytes(new File(host.data, path).toPath());
    }

    /** Writes a file under plugins/SKGiveaways/ of a folder before its server starts. */
    private static void preset(final File folder, final String path, final String text) throws IOException {
        File file = new File(folder, "plugins/SKGiveaways/" + path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }
}
