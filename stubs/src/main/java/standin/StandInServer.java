/* Stand-in server for tests and manual runs of plug-ins. Not the real server. */
package standin;

import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Supplier;
import java.util.logging.*;
import java.util.logging.Formatter;
import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * The stand-in server: loads plug-ins, runs the scheduler and takes typed lines (see STAND-IN.md).
 * It is also the plug-in manager and the services manager.
 */
public class StandInServer implements Server, PluginManager, ServicesManager {
    private static final String END = new String("end of input");
    final File folder;
    final Ground world = new Ground(this);
    /** Permission defaults from every loaded plugin.yml, by lower-case node. */
    final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final PrintStream out;
    private final Thread mainThread = Thread.currentThread();
    private final List<String> printed = new ArrayList<>();
    private final Logger logger = logger("");
    private final Ticker scheduler = new Ticker(this);
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();
    private final List<RegisteredServiceProvider<?>> services = new CopyOnWriteArrayList<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private Bank bank;
    private volatile boolean stopped;

    private record Registration(Plugin plugin, Listener listener, Method method) {}

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) { print("[console] " + message); }

        @Override
        public String getName() { return "CONSOLE"; }

        // Every node is granted here, even one declared default false, which Bukkit's console
        // would lack.
        @Override
        public boolean hasPermission(String name) { return true; }

        @Override
        public boolean isOp() { return true; }

        @Override
        public Set<PermissionAttachmentInfo> getEffectivePermissions() { return Set.of(); }
    };

    /** Becomes Bukkit's server; built-in Vault and PlaceholderAPI entries unless named in {@code without}. */
    public StandInServer(File folder, PrintStream out, String... without) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        List<String> skip = Arrays.stream(without).map(s -> s.toLowerCase(Locale.ROOT)).toList();
        if (!skip.contains("vault")) {
            BuiltIn vault = new BuiltIn(this, "Vault", "1.7.3");
            plugins.add(vault);
            enablePlugin(vault);
            bank = new Bank(vault);
            register(Economy.class, bank, vault, ServicePriority.Normal);
        }
        if (!skip.contains("placeholderapi")) {
            BuiltIn papi = new BuiltIn(this, "PlaceholderAPI", "2.11.6");
            plugins.add(papi);
            enablePlugin(papi);
        }
        command("list", () -> "There are " + getOnlinePlayers().size() + " players online: "
                + String.join(", ", getOnlinePlayers().stream().map(Player::getName).toList()));
        command("plugins", () -> "Plugins (" + plugins.size() + "): "
                + String.join(", ", plugins.stream().map(p -> p.getName() + (p.isEnabled() ? "" : " (disabled)")).toList()));
    }

    /** A server command that answers with one line. */
    private void command(String name, Supplier<String> answer) {
        commandMap.register("bukkit", new Command(name) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                sender.sendMessage(answer.get());
                return true;
            }
        });
    }

    /** Prints one line and keeps it for {@link #output()}. */
    void print(String line) {
        synchronized (printed) {
            printed.add(line);
            out.println(line);
        }
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (printed) {
            return new ArrayList<>(printed);
        }
    }

    /** A logger printing {@code [LEVEL] tag message}; stack traces go to stderr. */
    Logger logger(String tag) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.setLevel(Level.INFO);
        Formatter format = new SimpleFormatter();
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print("[" + r.getLevel() + "] " + tag + format.formatMessage(r));
                if (r.getThrown() != null) r.getThrown().printStackTrace();
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return l;
    }

    /** Loads a plug-in jar with its own class loader. */
    public Plugin load(File jar) {
        try {
            return load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot open " + jar, e);
        }
    }

    /** Reads plugin.yml from the loader, creates the main class, registers its commands; does not enable it. */
    public Plugin load(ClassLoader loader) {
        URL url = loader instanceof URLClassLoader u ? u.findResource("plugin.yml") : loader.getResource("plugin.yml");
        if (url == null) throw new IllegalArgumentException("No plugin.yml in " + loader);
        try (InputStream in = url.openStream()) {
            PluginDescriptionFile d = new PluginDescriptionFile((Map<?, ?>) new Yaml(new SafeConstructor(new LoaderOptions())).load(in));
            // Unlike Bukkit, no depend, softdepend or loadbefore entry is read; plug-ins load and
            // enable in the order given.
            if (getPlugin(d.getName()) != null) throw new IllegalArgumentException(d.getName() + " is already loaded");
            JavaPlugin plugin = (JavaPlugin) Class.forName(d.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(this, d, new File(folder, "plugins/" + d.getName()), loader, logger("[" + d.getName() + "] "));
            d.getCommands().forEach((name, v) -> {
                PluginCommand c = new PluginCommand(name, plugin);
                if (v.get("description") != null) c.setDescription(String.valueOf(v.get("description")));
                if (v.get("usage") != null) c.setUsage(String.valueOf(v.get("usage")));
                if (v.get("permission") != null) c.setPermission(String.valueOf(v.get("permission")));
                Object aliases = v.get("aliases");
                if (aliases instanceof List<?> l) c.setAliases(l.stream().map(String::valueOf).toList());
                else if (aliases != null) c.setAliases(List.of(String.valueOf(aliases)));
                commandMap.register(d.getName().toLowerCase(Locale.ROOT), c);
            });
            permissionDefaults.putAll(d.permissionDefaults());
            plugins.add(plugin);
            return plugin;
        } catch (IOException | ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Cannot load the plug-in from " + url, e);
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) {
            if (p.getName().equals(name)) return p;
        }
        return null;
    }

    @Override
    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Unlike Bukkit, registering listeners for a plug-in that is not enabled is allowed rather
        // than refused.
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                handlers.add(new Registration(plugin, listener, m));
            }
        }
    }

    /** Hands the event to every matching handler in registration order; failures are logged. */
    @Override
    public void callEvent(Event event) {
        // Priorities and ignoreCancelled are not honoured, unlike Bukkit: every matching handler
        // runs in registration order, even after the event is cancelled.
        for (Registration r : handlers) {
            if (!r.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                r.method.invoke(r.listener, event);
            } catch (InvocationTargetException | IllegalAccessException | RuntimeException e) {
                Throwable cause = e instanceof InvocationTargetException i ? i.getCause() : e;
                logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + r.plugin.getName(), cause);
            }
        }
    }

    /** Logs {@code Enabling NAME vVERSION} and runs onEnable; a failure disables the plug-in again. */
    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        // No PluginEnableEvent fires, unlike Bukkit.
        logger.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            disablePlugin(plugin);
        }
    }

    /** Runs onDisable, then cancels the plug-in's tasks and drops its listeners, services and expansions. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        // No PluginDisableEvent fires, unlike Bukkit.
        logger.info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        scheduler.cancelTasks(plugin);
        handlers.removeIf(r -> r.plugin == plugin);
        unregisterAll(plugin);
        if (!(plugin instanceof BuiltIn) && getPlugin("PlaceholderAPI") instanceof BuiltIn papi) {
            papi.expansions.values().removeIf(e -> e.getClass().getClassLoader() == plugin.getClass().getClassLoader());
        }
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // No ServiceRegisterEvent fires, unlike Bukkit's services manager.
        services.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<?> best = null;
        for (RegisteredServiceProvider<?> r : services) {
            if (r.getService() == service && (best == null || r.getPriority().compareTo(best.getPriority()) > 0)) best = r;
        }
        return (RegisteredServiceProvider<T>) best;
    }

    /**
     * No ServiceUnregisterEvent fires here or in unregister, unlike Bukkit.
     */
    @Override
    public void unregisterAll(Plugin plugin) { services.removeIf(r -> r.getPlugin() == plugin); }

    @Override
    public void unregister(Object provider) { services.removeIf(r -> r.getProvider() == provider); }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public Player getPlayer(UUID id) {
        for (Player p : getOnlinePlayers()) {
            if (p.getUniqueId().equals(id)) return p;
        }
        return null;
    }

    /** The online player, else an offline record (name known once the player has joined). */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        if (online != null) return online;
        synchronized (players) {
            return new Offline(id, players.values().stream().filter(p -> p.getUniqueId().equals(id))
                    .map(Player::getName).findFirst().orElse(null));
        }
    }

    /** A player who is not online. */
    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override
        public Player getPlayer() { return Bukkit.getPlayer(getUniqueId); }

        @Override
        public boolean isOnline() { return getPlayer() != null; }
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            // A snapshot that does not change as players join or leave, whereas Bukkit returns a
            // live read-only view.
            return players.values().stream().filter(StandInPlayer::isOnline).toList();
        }
    }

    @Override
    public BukkitScheduler getScheduler() { return scheduler; }

    @Override
    public ServicesManager getServicesManager() { return this; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Size must be 9..54 and a multiple of 9: " + size);
        return new Slots(owner, size, title);
    }

    @Override
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commandMap.getCommand(name) instanceof PluginCommand c ? c : null;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) { return commandMap.dispatch(sender, commandLine); }

    /** The command table (plug-ins reach it by reflection). */
    public SimpleCommandMap getCommandMap() { return commandMap; }

    /** Name of the online player standing at the location, else {@code world}. */
    String standingAt(Location at) {
        for (Player p : getOnlinePlayers()) {
            if (p.getLocation().getX() == at.getX() && p.getLocation().getZ() == at.getZ()) return p.getName();
        }
        return "world";
    }

    /** The id a player of that name always gets. */
    public static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private StandInPlayer record(String name) {
        synchronized (players) {
            return players.computeIfAbsent(name, n -> new StandInPlayer(this, n, uuid(n), players.size()));
        }
    }

    private StandInPlayer online(String name) {
        StandInPlayer p;
        synchronized (players) {
            p = players.get(name);
        }
        if (p == null || !p.isOnline()) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private static String describe(ItemStack item, boolean lore) {
        String text = item.getType() + " x" + item.getAmount();
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) text += " \"" + meta.getDisplayName() + "\"";
        if (lore && meta != null && meta.hasLore()) text += " | " + String.join(" | ", meta.getLore());
        return text;
    }

    /** Runs one typed line (see STAND-IN.md). */
    public void line(String typed) {
        String text = typed.replace("\r", "");
        if (text.isBlank() || text.startsWith("#")) return;
        String[] w = text.split(" ", 3);
        String rest = w.length > 2 ? w[2] : "";
        String who = w.length > 1 ? "[" + w[1] + "] " : "";
        try {
            switch (w[0]) {
                case "join" -> join(w[1]);
                case "quit" -> {
                    StandInPlayer p = online(w[1]);
                    p.closeInventory();
                    // No PlayerQuitEvent fires, unlike Bukkit; the player only closes any open
                    // menu and goes offline.
                    logger.info(w[1] + " left the game");
                    p.online = false;
                }
                case "op" -> {
                    record(w[1]).op = true;
                    print("[console] Made " + w[1] + " a server operator");
                }
                case "perm" -> {
                    String[] a = rest.split(" ");
                    boolean value = a.length < 2 || Boolean.parseBoolean(a[1]);
                    record(w[1]).grants.put(a[0].toLowerCase(Locale.ROOT), value);
                    print("[console] " + w[1] + " " + a[0] + " = " + value);
                }
                case "hand" -> {
                    String[] a = rest.split(" ");
                    Material m = Material.matchMaterial(a[0]);
                    if (m == null) throw new IllegalArgumentException("unknown material " + a[0]);
                    online(w[1]).getInventory().setItemInMainHand(new ItemStack(m, a.length > 1 ? Integer.parseInt(a[1]) : 1));
                }
                case "inv" -> {
                    ItemStack[] items = online(w[1]).getInventory().getContents();
                    boolean empty = true;
                    for (int i = 0; i < items.length; i++) {
                        if (items[i] == null) continue;
                        print(who + "inv " + i + ": " + describe(items[i], false));
                        empty = false;
                    }
                    if (empty) print(who + "inv empty");
                }
                case "money" -> {
                    if (bank == null) throw new IllegalArgumentException("no economy (Vault is left out)");
                    if (!rest.isEmpty()) bank.set(uuid(w[1]), Double.parseDouble(rest));
                    print(who + "balance " + String.format(Locale.ROOT, "%.2f", bank.balance(uuid(w[1]))));
                }
                case "as" -> {
                    StandInPlayer p = online(w[1]);
                    // The line goes straight to the command map, so no
                    // PlayerCommandPreprocessEvent fires, as it would for a command typed by a
                    // real player.
                    if (!commandMap.dispatch(p, strip(rest))) p.sendMessage("Unknown command. Type \"/help\" for help.");
                }
                case "console" -> {
                    // No ServerCommandEvent fires, as it would for a line typed into Bukkit's
                    // console.
                    if (!commandMap.dispatch(console, strip(text.substring(7).trim()))) {
                        console.sendMessage("Unknown command. Type \"/help\" for help.");
                    }
                }
                case "tab" -> {
                    CommandSender sender = w[1].equals("console") ? console : online(w[1]);
                    print(who + "tab " + String.join(", ", commandMap.tabComplete(sender, strip(rest))));
                }
                case "menu" -> {
                    StandInPlayer p = online(w[1]);
                    if (!p.menuOpen()) {
                        print(who + "no menu open");
                        return;
                    }
                    print(who + "menu " + p.getOpenInventory().getTitle());
                    ItemStack[] items = p.getOpenInventory().getTopInventory().getContents();
                    for (int i = 0; i < items.length; i++) {
                        if (items[i] != null) print(who + "slot " + i + ": " + describe(items[i], true));
                    }
                }
                case "click" -> {
                    StandInPlayer p = online(w[1]);
                    if (p.menuOpen()) p.click(Integer.parseInt(rest.trim()));
                    else print(who + "no menu open");
                }
                case "close" -> online(w[1]).closeInventory();
                case "papi" -> print(who + "papi " + PlaceholderAPI.setPlaceholders(getOfflinePlayer(uuid(w[1])), rest));
                case "wait" -> {
                    long next = System.nanoTime();
                    for (long i = Math.round(Double.parseDouble(w[1]) * 20); i > 0 && !stopped; i--) next = realTick(next);
                }
                case "stop" -> shutdown();
                default -> print("[console] Unknown line: " + text);
            }
        } catch (RuntimeException e) {
            print("[console] Cannot run '" + text + "': " + e.getMessage());
        }
    }

    private static String strip(String command) { return command.startsWith("/") ? command.substring(1) : command; }

    private void join(String name) {
        StandInPlayer p = record(name);
        if (p.isOnline()) throw new IllegalArgumentException(name + " is already online");
        p.online = true;
        logger.info(name + " joined the game");
        // Only PlayerJoinEvent fires; the login events Bukkit fires before it do not.
        callEvent(new PlayerJoinEvent(p));
    }

    /** Runs that many scheduler ticks at once, without sleeping. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    /** Disables the plug-ins in reverse order; does nothing the second time. */
    public void shutdown() {
        if (stopped) return;
        stopped = true;
        List<Plugin> reverse = new ArrayList<>(plugins);
        for (int i = reverse.size() - 1; i >= 0; i--) disablePlugin(reverse.get(i));
    }

    /** Waits until 50 ms after the last tick (or catches up), then ticks; returns this tick's time. */
    private long realTick(long last) {
        long next = Math.max(last + 50_000_000L, System.nanoTime() - 50_000_000L);
        long wait = next - System.nanoTime();
        try {
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        tick(1);
        return next;
    }

    /**
     * Args: plug-in jars, plus {@code --without Vault} / {@code --without PlaceholderAPI}. Runs 20 ticks a second and
     * handles one typed line from stdin per tick, until {@code stop} or the end of input.
     */
    public static void main(String[] args) {
        List<String> jars = new ArrayList<>();
        List<String> without = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--without") && i + 1 < args.length) without.add(args[++i]);
            else jars.add(args[i]);
        }
        StandInServer server = new StandInServer(new File(System.getProperty("user.dir")), System.out, without.toArray(new String[0]));
        List<Plugin> loaded = new ArrayList<>();
        for (String jar : jars) {
            try {
                loaded.add(server.load(new File(jar)));
            } catch (RuntimeException e) {
                server.logger.log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
        loaded.forEach(server::enablePlugin);
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) queue.add(l);
            } catch (IOException ignored) {
                // end of input
            }
            queue.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!server.stopped) {
            String l = queue.poll();
            if (l == END) break;
            if (l != null) server.line(l);
            if (!server.stopped) next = server.realTick(next);
        }
        server.shutdown();
        System.exit(0);
    }
}
