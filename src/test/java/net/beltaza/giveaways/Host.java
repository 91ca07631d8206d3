/*
 * Runs one StandInServer on a test folder and drives it like its console: type feeds lines and
 * tick advances time, each returning only the output printed since the previous call. start and
 * tick share a count of lines already handed out; restart and close shut the server down but keep
 * the folder and its data.
 */
package net.beltaza.giveaways;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.plugin.Plugin;

import standin.StandInServer;

/**
 * The stand-in server on a test folder, with the plug-in enabled from the test class path as the
 * server enables it from its jar. Lines are typed as on the server's console.
 */
final class Host implements AutoCloseable {

    /** Lower bounds that keep the tests short; a test's own settings come after them. */
    static final String QUICK = "limits:\n  min-duration: 1s\n  cooldown-seconds: 0\n  max-per-player: 0\n";

    final File folder;
    final File data;
    StandInServer server;
    Plugin plugin;
    private int seen;

    /** Starts the server; {@code settings} (YAML, may be null) becomes lang/EN/settings.yml before start. */
    Host(final File folder, final String settings, final String... without) throws IOException {
        this.folder = folder;
        this.data = new File(folder, "plugins/SKGiveaways");
        // Written before start so the plug-in finds these settings when it is enabled.
        if (settings != null) write("lang/EN/settings.yml", settings);
        start(without);
    }

    void start(final String... without) {
        // without is handed to StandInServer; the no-economy test passes Vault here to start with
        // no economy.
        server = new StandInServer(folder, System.out, without);
        plugin = server.load(Host.class.getClassLoader());
        server.enablePlugin(plugin);
        // Startup output counts as seen, so the first type or tick returns only later lines; tests
        // read the startup log from server.output() directly.
        seen = server.output().size();
    }

    /** Stops the server and starts a new one on the same folder. */
    void restart() {
        server.shutdown();
        // start gets no names here, so anything an earlier start left out is present again.
        start();
    }

    /** Types the lines, then lets one tick pass; returns what was printed meanwhile. */
    List<String> type(final String... lines) {
        for (String line : lines) server.line(line);
        return tick(1);
    }

    /** Runs that many ticks at once; returns what was printed since the last call. */
    List<String> tick(final int ticks) {
        server.tick(ticks);
        List<String> all = server.output();
        List<String> fresh = all.subList(seen, all.size());
        seen = all.size();
        return fresh;
    }

    void write(final String path, final String text) throws IOException {
        File file = new File(data, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    String read(final String path) throws IOException {
        return Files.readString(new File(data, path).toPath(), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.shutdown();
    }
}
