package net.beltaza.giveaways.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A YAML file in the plugin's data folder, filled from the packaged defaults.
 *
 * <ul>
 *   <li>Files with text live under {@code lang/<LANGUAGE>/...}; the language
 *       comes from {@code config.yml}.</li>
 *   <li>A missing file is created from the packaged version.</li>
 *   <li>Keys that are new in the packaged version are added; existing values
 *       are kept.</li>
 *   <li>A file with a YAML error is never written.</li>
 * </ul>
 */
public class ConfigFile {

    /**
     * The fallback language: when a language has no packaged file for a
     * path, English is used instead.
     */
    public static final String DEFAULT_LANGUAGE = "EN";

    /** The file that holds the language setting. */
    private static final String TOGGLE = "config.yml";
    /** plugin.getName() -> language. config.yml is read only ONCE per plugin. */
    private static final Map<String, String> LANGUAGES = new ConcurrentHashMap<>();
    /** Plugin/language pairs already warned about a missing translation. */
    private static final Set<String> GEWARNT = ConcurrentHashMap.newKeySet();
    /** Old top-level files already reported as no longer read. */
    private static final Set<String> SCHON_GEMELDET = ConcurrentHashMap.newKeySet();

    private final Plugin plugin;
    private final String path;
    /** Where this file actually lives - path, prefixed with the language. */
    private final String realPath;
    private final File file;

    /** The file had a YAML error or could not be read at the last load; it is not written. */
    private boolean kaputt;

    private YamlConfiguration config;

    /**
     * Files are placed in the language folder unless made through shared().
     */
    public ConfigFile(final Plugin plugin, final String path) {
        this(plugin, path, true);
    }

    private ConfigFile(final Plugin plugin, final String path, final boolean localized) {
        this.plugin = plugin;
        this.path = path;
        // Example: language DE and path "menus/main.yml" give "lang/DE/menus/main.yml". Reading
        // the language here can create config.yml on disk.
        this.realPath = localized ? "lang/" + language(plugin) + "/" + path : path;
        this.file = new File(plugin.getDataFolder(), realPath);
    }

    /** A file that is not placed in a language folder. */
    public static ConfigFile shared(final Plugin plugin, final String path) {
        return new ConfigFile(plugin, path, false);
    }

    /** The language set in config.yml, upper case; creates config.yml if missing. */
    public static String language(final Plugin plugin) {
        // Runs once per plugin name. Nothing in this class removes entries, so a changed language
        // is seen only in a new run.
        return LANGUAGES.computeIfAbsent(plugin.getName(), schluessel -> {
            final File toggle = new File(plugin.getDataFolder(), TOGGLE);
            if (!toggle.exists()) {
                plugin.getDataFolder().mkdirs();
                // The old setting is applied only to a freshly written config.yml, never to one
                // that already exists.
                final String oldLanguage = alteSprache(plugin);
                // A packaged config.yml is used when the plugin ships one;
                // otherwise a default one is written.
                if (plugin.getResource(TOGGLE) != null) {
                    // The file is known to be absent here, so nothing is overwritten.
                    plugin.saveResource(TOGGLE, false);

                    if (oldLanguage != null) {
                        setzeSprache(plugin, toggle, oldLanguage);
                    }

                } else {
                    schreibeStandardToggle(plugin, toggle);
                    if (oldLanguage != null) {
                        setzeSprache(plugin, toggle, oldLanguage);
                    }
                }
            }
            // A config.yml that does not parse reads as empty here, so the language falls back to
            // EN.
            final String stored = YamlConfiguration.loadConfiguration(toggle).getString("language", DEFAULT_LANGUAGE);
            // Example: " de " becomes "DE"; a blank value becomes EN.
            return stored == null || stored.isBlank() ? DEFAULT_LANGUAGE : stored.trim().toUpperCase(Locale.ROOT);
        });
    }
    /** The language from an old settings.yml, or null if there is none or it is EN. */
    private static String alteSprache(final Plugin plugin) {
        final File settings = new File(plugin.getDataFolder(), "settings.yml");
        if (!settings.isFile()) {
            return null;
        }
        final String stored = YamlConfiguration.loadConfiguration(settings).getString("language");
        if (stored == null || stored.isBlank()) {
            return null;
        }
        final String code = stored.trim().toUpperCase(Locale.ROOT);
        // EN is what everyone gets by default, so carrying it over changes nothing.
        return code.equals(DEFAULT_LANGUAGE) ? null : code;
    }

    /** Carries the old language over into the new config.yml. */
    private static void setzeSprache(final Plugin plugin, final File toggle, final String language) {
        try {
            // This is a plain text swap. Only the exact text "language: EN" changes, so a quoted
            // "language: 'EN'" stays EN.
            final String content = Files.readString(toggle.toPath(), StandardCharsets.UTF_8);
            Files.writeString(toggle.toPath(),
                    content.replace("language: " + DEFAULT_LANGUAGE, "language: " + language),
                    StandardCharsets.UTF_8);
            plugin.getLogger().info("Carried your old language setting (" + language + ") over into config.yml.");
        } catch (final IOException ex) {
            // Not worth a crash - tell the owner to set it by hand.
            plugin.getLogger().warning("Could not carry the old language setting over: " + ex
                    + " - set language: " + language + " in config.yml yourself.");
        }
    }

    /** Writes a default config.yml for plugins that ship none. */
    private static void schreibeStandardToggle(final Plugin plugin, final File toggle) {
        // The line "language: EN" must stay exactly as written, or setzeSprache finds nothing to
        // replace.
        final String content = """
            # =====================================================================
            #  Language / Sprache
            # =====================================================================
            #  EN  everything this plugin writes, and every comment in its config
            #      files, is English.  ->  lang/EN/
            #  DE  alles, was dieses Plugin schreibt, und jeder Kommentar in seinen
            #      Konfigurationsdateien ist deutsch.  ->  lang/DE/
            #
            #  Change this BEFORE you configure anything. Switching later creates
            #  the other folder from scratch - your settings do not move across.
            #
            #  Stelle das um, BEVOR du etwas einrichtest. Ein spaeterer Wechsel legt
            #  den anderen Ordner neu an - deine Einstellungen wandern nicht mit.
            # =====================================================================
            language: EN

            # =====================================================================
            #  Menus / Menues
            # =====================================================================
            menus:
              #  Hand every menu name, lore line and title to PlaceholderAPI once
              #  our own %placeholders% are filled in. That is what makes another
              #  plugin's values - %nexo_ruby%, %vault_eco_balance%,
              #  %luckperms_prefix% - work in any menu file of this plugin.
              #  Needs PlaceholderAPI installed; without it this does nothing.
              #  Costs nothing on lines that hold no percent sign.
              #
              #  Uebergibt jeden Menuenamen, jede Lorezeile und jeden Titel an
              #  PlaceholderAPI, nachdem unsere eigenen %Platzhalter% eingesetzt
              #  sind. Damit funktionieren fremde Werte in jeder Menuedatei
              #  dieses Plugins. Ohne PlaceholderAPI passiert nichts.
              placeholderapi: true
            """;
        try {
            Files.writeString(toggle.toPath(), content, StandardCharsets.UTF_8);
        } catch (final IOException ex) {
            // config.yml is then still missing; an absent file reads as empty, so the language
            // resolves to EN.
            plugin.getLogger().warning("config.yml liess sich nicht anlegen: " + ex + " - ich bleibe auf EN.");
        }
    }

    public ConfigFile load(final boolean ergaenzen, final String... eigeneAbschnitte) {
        // Set before loading, since topping up consults these sections. Null means none.
        this.eigeneAbschnitte = eigeneAbschnitte == null ? new String[0] : eigeneAbschnitte;
        return load(ergaenzen);
    }

    /** Sections the owner fills in himself - defaults are never added inside them once they hold something. */
    private String[] eigeneAbschnitte = new String[0];

    /** Whether the key is one of the owner's sections or lies inside one. */
    private static boolean gehoertDemKaeufer(final String schluessel, final Set<String> eigene) {
        for (final String wurzel : eigene) {
            // Dotted prefix: "rewards" covers "rewards" and "rewards.a", but not "rewardsExtra".
            if (schluessel.equals(wurzel) || schluessel.startsWith(wurzel + ".")) {
                return true;
            }
        }
        return false;
    }

    /** Files already topped up with new defaults during this run. */
    private static final Set<String> SCHON_GESCHRIEBEN = ConcurrentHashMap.newKeySet();

    /** Whether the key is set and, if it is a section, not empty. */
    private boolean istBelegt(final String schluessel) {
        if (!config.contains(schluessel)) {
            return false;
        }
        final ConfigurationSection abschnitt = config.getConfigurationSection(schluessel);
        // A key holding a section with no keys counts as empty, so "rewards: {}" gets its defaults
        // again.
        return abschnitt == null || !abschnitt.getKeys(false).isEmpty();
    }

    /** The owner's sections that currently hold something. */
    private Set<String> vorhandeneEigeneAbschnitte() {
        final Set<String> gefunden = new HashSet<>();
        for (final String wurzel : eigeneAbschnitte) {
            if (istBelegt(wurzel)) {
                gefunden.add(wurzel);
            }
        }
        return gefunden;
    }

    /**
     * @param ergaenzen add the keys the file is missing from the packaged
     *                  defaults, without touching existing values.
     */
    public ConfigFile load(final boolean ergaenzen) {
        // Runs first so that a file moved into lang/EN/ counts as present below. With language EN
        // it is then read instead of a fresh packaged copy.
        holeAlteDatei();

        if (!file.exists()) {
            // With nothing packaged, no file is written and the config stays empty.
            file.getParentFile().mkdirs();
            final String source = quelle();
            if (source != null) {
                schreibe(source);
            }
        }

        // A fresh object on every load, so a reload keeps no keys that were removed from the file,
        // and a file fixed since the last load counts as sound again.
        config = new YamlConfiguration();
        kaputt = false;
        try {
            if (file.isFile()) {
                config.load(file);
            }
        } catch (final InvalidConfigurationException ex) {
            // Until a load reads the file cleanly, save() refuses to write it.
            kaputt = true;
            plugin.getLogger().severe(realPath + " has a YAML error and was NOT loaded:");
            plugin.getLogger().severe("  " + ex.getMessage());
            plugin.getLogger().severe("Your file is left untouched - the defaults are NOT written over it. Fix the error and reload.");

            // Run on the packaged defaults until the file is fixed.
            final String source = quelle();
            if (source != null) {
                try (InputStream stream = plugin.getResource(source)) {
                    if (stream != null) {
                        config.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
                    }
                } catch (final IOException | InvalidConfigurationException ignore) {
                    // The packaged defaults could not be read either.
                }
            }
        } catch (final IOException ex) {
            kaputt = true;
            plugin.getLogger().severe("Could not read " + realPath + ": " + ex);
        }

        // A file that could not be loaded is never topped up.
        if (ergaenzen && !kaputt) {
            ergaenze();
        }
        return this;
    }

    /**
     * Where the defaults come from: the packaged file for this language, else
     * the English one, else the top-level path - or null if none is packaged.
     */
    private String quelle() {
        // Example for language DE and "x.yml": "lang/DE/x.yml" is tried first, then
        // "lang/EN/x.yml", then "x.yml".
        if (plugin.getResource(realPath) != null) {
            return realPath;
        }

        final String english = "lang/" + DEFAULT_LANGUAGE + "/" + path;
        // With language EN, the English path was already tried above.
        if (!realPath.equals(english) && plugin.getResource(english) != null) {
            final String key = plugin.getName() + "/" + language(plugin);
            // Warned once per plugin and language, not once per file.
            if (GEWARNT.add(key)) {
                plugin.getLogger().warning("No " + language(plugin) + " translation shipped with this plugin - using English. Set language: " + DEFAULT_LANGUAGE + " in config.yml to silence this.");
            }
            return english;
        }
        // For shared files realPath equals path, so this repeats the first lookup.
        return plugin.getResource(path) != null ? path : null;
    }

    private void schreibe(final String source) {
        // saveResource writes to the resource's own path, so it only fits when that equals the
        // path on disk. A fallback source is copied under the localized name instead.
        if (source.equals(realPath)) {
            plugin.saveResource(realPath, false);
            return;
        }
        try (InputStream stream = plugin.getResource(source)) {
            if (stream != null) {
                Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (final IOException ex) {
            plugin.getLogger().warning(realPath + " liess sich nicht anlegen: " + ex);
        }
    }

    /**
     * Fills the file up from its own defaults first and from the English
     * ones second.
     */
    private void ergaenze() {
        // Own-language defaults go first, so their values win; the English pass only fills keys
        // that are still missing.
        boolean geaendert = ergaenzeAus(quelle());

        final String english = "lang/" + DEFAULT_LANGUAGE + "/" + path;
        // When the own source already is the English file, it is read only once.
        if (!english.equals(quelle())) {
            geaendert |= ergaenzeAus(english);
        }

        // Reported and saved only once per file and run.
        final boolean zumErstenMal = SCHON_GESCHRIEBEN.add(plugin.getName() + "/" + realPath);
        if (geaendert && zumErstenMal) {
            plugin.getLogger().info("Added new options to " + realPath + " (your values were kept).");
            save();
        }
    }

    private boolean ergaenzeAus(final String source) {
        if (source == null) {
            return false;
        }
        final InputStream stream = plugin.getResource(source);
        if (stream == null) {
            return false;
        }

        final YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));

        // Worked out anew for every source. An empty owner section filled from the language's own
        // defaults already counts as filled when the English ones are merged, so no English keys
        // are mixed into it.
        final Set<String> eigene = vorhandeneEigeneAbschnitte();

        boolean geaendert = false;
        // Deep keys, with sections skipped: only leaf values are copied, so an existing section is
        // never replaced as a whole. set() creates any missing parent sections.
        for (final String schluessel : defaults.getKeys(true)) {
            if (!defaults.isConfigurationSection(schluessel)
                    && !config.contains(schluessel)
                    && !gehoertDemKaeufer(schluessel, eigene)) {
                config.set(schluessel, defaults.get(schluessel));
                // The default's comments come along with the key.
                config.setComments(schluessel, defaults.getComments(schluessel));
                geaendert = true;
            }
        }
        return geaendert;
    }

    /**
     * A file may still sit in the top directory of the data folder, where it
     * is no longer read.
     *
     * <p>If {@code lang/EN/} has no copy yet, the old file is moved there, so
     * the owner's values are kept. If there already is one, the old file is
     * left alone and a warning says which file is read.</p>
     */
    private void holeAlteDatei() {
        if (realPath.equals(path)) {
            return; // shared files live in the top directory
        }

        final File alt = new File(plugin.getDataFolder(), path);
        if (!alt.isFile()) {
            return;
        }

        final File neu = new File(plugin.getDataFolder(), "lang/" + DEFAULT_LANGUAGE + "/" + path);
        if (neu.exists()) {
            // Warn once per file.
            if (SCHON_GEMELDET.add(plugin.getName() + "/" + path)) {
                plugin.getLogger().warning(path + " in the plugin folder is NOT read any more. Edit "
                        + realPath + " instead - your changes there are ignored.");
            }
            return;
        }

        try {
            neu.getParentFile().mkdirs();
            // ATOMIC_MOVE throws when the file system cannot move atomically; the catch below then
            // leaves the old file where it is.
            Files.move(alt.toPath(), neu.toPath(), StandardCopyOption.ATOMIC_MOVE);
            plugin.getLogger().info("Moved " + path + " to lang/" + DEFAULT_LANGUAGE + "/" + path + " - that is where anything with text in it lives now.");

            final String language = language(plugin);
            // For EN the moved file is the one read. For any other language realPath is a
            // different file, which load() creates from the packaged defaults.
            if (!DEFAULT_LANGUAGE.equals(language)) {
                // The moved file went to the English folder; the file for
                // this language comes fresh from the plugin.
                plugin.getLogger().warning("You run language: " + language + ", so " + realPath
                        + " was created fresh from the plugin. Anything you had changed is kept in lang/"
                        + DEFAULT_LANGUAGE + "/" + path + " - copy it across if you need it.");
            }
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not move " + path + ": " + ex + " - starting from the packaged defaults.");
        }
    }

    public YamlConfiguration yaml() {
        // load() must run first.
        if (config == null) {
            throw new IllegalStateException("load() zuerst aufrufen: " + realPath);
        }
        return config;
    }

    public void save() {
        // A file that failed to load is never written, so the owner's broken text survives for
        // fixing.
        if (kaputt) {
            plugin.getLogger().warning("Not writing " + realPath + " - it has a YAML error and your version would be lost.");
            return;
        }
        try {
            file.getParentFile().mkdirs();
            config.save(file);
        } catch (final IOException ex) {
            plugin.getLogger().warning("Konnte " + realPath + " nicht schreiben: " + ex);
        }
    }

    public File file() {
        return file;
    }
    public String path() {
        return path;
    }

    /** The path on disk, language folder included - what a warning has to point at. */
    public String realPath() {
        return realPath;
    }
}
