package net.beltaza.giveaways;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.beltaza.giveaways.lib.config.ConfigFile;
import net.beltaza.giveaways.lib.economy.EconomyHook;
import net.beltaza.giveaways.lib.gui.Menu;
import net.beltaza.giveaways.lib.gui.MenuListener;
import net.beltaza.giveaways.lib.gui.Menus;
import net.beltaza.giveaways.lib.item.Items;
import net.beltaza.giveaways.lib.platform.Players;
import net.beltaza.giveaways.lib.platform.Scheduler;
import net.beltaza.giveaways.lib.sound.Sounds;
import net.beltaza.giveaways.lib.storage.Storage;
import net.beltaza.giveaways.lib.storage.StorageFactory;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * SK Giveaways - players host money or item giveaways, everyone can join
 * within a fixed time window, and a random winner is drawn.
 *
 * <h3>Threading</h3>
 * One repeating <b>sweep</b> task, once a second, handles reminders and draws.
 * Messages and item delivery to a player run on that player's region
 * (on join and when the winner is online).
 *
 * <h3>How a giveaway lives from start to end</h3>
 * <ol>
 *   <li>{@link #startMoney} / {@link #startItem} validates everything, takes the
 *       money or the item into safekeeping and <b>persists the new active
 *       giveaway at once</b>.</li>
 *   <li>While it runs, {@link #enter(Player, long)} adds entrants and the sweep
 *       issues reminders.</li>
 *   <li>After the end the giveaway is claimed from the store
 *       ({@link GiveawayStore#claim}) and a winner is picked from
 *       {@link Giveaway#entrants()}. Money is deposited directly; an item is
 *       placed into the winner's vault and delivered at once when they are
 *       online. The win is broadcast to everyone with
 *       {@code skgiveaways.broadcast}.</li>
 *   <li>Too few entrants, or the host cancels: the item lands back in the host's
 *       vault, money is credited, and a broadcast says the giveaway was called off.</li>
 * </ol>
 */
public final class GiveawaysPlugin extends GiveawaysBase implements Listener {

    private GiveawayStore store;
    private PrizeVault vault;
    private Sounds sounds;
    private TimeText time;
    private MenuFile listMenu;
    private MenuFile detailMenu;

    private Scheduler.Task sweepTask;
    private Scheduler.Task saveTask;
    private CommandAliases aliases;

    /** When each player last started a giveaway (for the cooldown). */
    private final Map<UUID, Long> lastStart = new HashMap<>();

    // Settings, cached from the config.
    private boolean shortMoney;
    private Material moneyIcon;
    private long menuRefreshTicks;
    private String enteredYes;
    private String enteredNo;
    private String youHost;
    private String youEntered;
    private String youNone;
    private String moneyPrizeFormat;

    private int maxPerPlayer;
    private int maxActive;
    private int maxEntries;
    private int minEntriesToDraw;
    private long minDurationMillis;
    private long maxDurationMillis;
    private long cooldownMillis;
    private double minMoney;
    private double maxMoney;
    private boolean allowMoney;
    private boolean allowItems;
    private long retryMillis;
    private boolean cancelAfterEntry;
    private Set<Material> blacklist;
    private List<Long> reminders = List.of();

    /**
     * Money as a plain grouped number without a currency symbol, using
     * locale-independent symbols.
     */
    private static DecimalFormat plainMoney() {
        // Rounds to whole units with comma grouping: 1234567.8 gives "1,234,568".
        return new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.ROOT));
    }

    /** Permission prefix of the per-player giveaway limit: {@code skgiveaways.limit.<n>}. */
    private static final String LIMIT_PREFIX = "skgiveaways.limit.";

    /** Loads settings, data and hooks, and starts the repeating tasks. */
    @Override
    protected void start() {
        readSettings();
        loadMenus();

        Storage storage = StorageFactory.baue(this, config().yaml().getConfigurationSection("storage"));
        this.store = new GiveawayStore(this, storage);
        store.load();
        this.vault = new PrizeVault(this, storage, store.writer());
        vault.load();

        Bukkit.getPluginManager().registerEvents(new MenuListener(this), this);
        Bukkit.getPluginManager().registerEvents(this, this);

        // One sweep for the timed logic: reminders, draws and retries.
        this.sweepTask = Scheduler.timer(this, this::sweep, 20L, 20L);

        // Safety net against data loss.
        long saveTicks = 20L * Math.max(30, config().yaml().getInt("data.save-interval-seconds", 300));
        this.saveTask = Scheduler.timer(this, () -> {
            store.save(false, false);
            vault.save(false, false);
        }, saveTicks, saveTicks);

        // Placeholders are optional: the plugin runs without PlaceholderAPI too.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (GiveawaysPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skgiveaways_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        GiveawaysCommand command = new GiveawaysCommand(this);
        if (getCommand("skgiveaways") != null) {
            getCommand("skgiveaways").setExecutor(command);
            getCommand("skgiveaways").setTabCompleter(command);
        } else {
            getLogger().warning("Command /skgiveaways is missing from plugin.yml.");
        }

        // Aliases are registered once startup has finished.
        this.aliases = new CommandAliases(this, getCommand("skgiveaways"), CommandAliases.read(config().yaml()));
        aliases.registerAfterStartup();

        getLogger().info("Giveaways ready: " + store.size() + " running, "
                + vault.players() + " players have a prize waiting"
                + (Scheduler.folia() ? " (Folia)" : "") + ".");
    }

    /** Writes prizes and giveaways safely and stops all work. */
    @Override
    protected void stop() {
        // Tasks are cancelled first so no sweep or periodic save runs during the final writes.
        closeOpenMenus();
        if (sweepTask != null) {
            sweepTask.cancel();
            sweepTask = null;
        }
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        // Queued behind the older writes on the worker, which store.shutdown() lets finish.
        if (vault != null) vault.save(true, false);
        if (store != null) store.shutdown();
        lastStart.clear();
        if (aliases != null) {
            aliases.unregister();
            aliases = null;
        }
    }

    /** Reloads the config, settings and menus, and closes open menus. */
    public void reload() {
        config().load(true);
        reloadPrefix();
        readSettings();
        loadMenus();
        // Open menus were built from the old layouts, so they are closed after the reload.
        closeOpenMenus();
    }

    /** True when the configured aliases differ from the ones requested at startup. */
    public boolean aliasesNeedRestart() {
        // Aliases are registered only at startup, so a changed alias list takes effect only after
        // a restart.
        return aliases != null && !aliases.requested().equals(CommandAliases.read(config().yaml()));
    }

    private void loadMenus() {
        this.listMenu = new MenuFile(this, "menu-giveaways.yml");
        this.detailMenu = new MenuFile(this, "menu-giveaway.yml");
        this.sounds = new Sounds(config().yaml().getConfigurationSection("sounds"));
        this.time = new TimeText(config().yaml().getConfigurationSection("display.time"));
    }

    private void closeOpenMenus() {
        Menus.closeAll(this, holder -> holder instanceof Menu menu && menu.isOwnedBy(this));
    }

    private void readSettings() {
        YamlConfiguration config = config().yaml();
        shortMoney = config.getBoolean("display.short-money", true);
        moneyIcon = material(config.getString("display.money-icon", "GOLD_INGOT"), Material.GOLD_INGOT);
        menuRefreshTicks = Math.max(0, config.getInt("display.menu-refresh-ticks", 20));
        moneyPrizeFormat = text(config.getString("display.money-prize", "$%money%"), "$%money%");
        enteredYes = text(config.getString("display.entered-yes", ""), "");
        enteredNo = text(config.getString("display.entered-no", ""), "");
        youHost = text(config.getString("display.you-host", ""), "");
        youEntered = text(config.getString("display.you-entered", ""), "");
        youNone = text(config.getString("display.you-none", ""), "");

        maxPerPlayer = config.getInt("limits.max-per-player", 1);
        maxActive = config.getInt("limits.max-active", 20);
        // 0 means no cap on entries.
        maxEntries = Math.max(0, config.getInt("limits.max-entries", 0));
        // At least 1, which keeps the random draw bound positive.
        minEntriesToDraw = Math.max(1, config.getInt("limits.min-entries-to-draw", 1));
        // At least one second. max-duration is raised to min-duration if it is smaller: "10s"
        // against "30s" becomes 30s.
        minDurationMillis = Math.max(1000L, TimeText.parse(config.getString("limits.min-duration", "30s")));
        maxDurationMillis = Math.max(minDurationMillis, TimeText.parse(config.getString("limits.max-duration", "7d")));
        // Computed in long milliseconds: the default 300 gives 300000.
        cooldownMillis = Math.max(0, config.getInt("limits.cooldown-seconds", 300)) * 1000L;
        minMoney = Math.max(0, config.getDouble("limits.min-money", 100));
        // 0 means no upper bound on the money prize.
        maxMoney = Math.max(0, config.getDouble("limits.max-money", 0));
        allowMoney = config.getBoolean("prizes.allow-money", true);
        allowItems = config.getBoolean("prizes.allow-items", true);
        // At least 5 seconds between payout retries.
        retryMillis = Math.max(5, config.getInt("prizes.payout-retry-seconds", 60)) * 1000L;
        cancelAfterEntry = config.getBoolean("cancel.allow-after-entries", false);
        blacklist = leseBlacklist(config.getStringList("prizes.blacklist"));

        List<Long> list = new ArrayList<>();
        for (int seconds : config.getIntegerList("announce.remind-at-seconds")) {
            if (seconds > 0) {
                list.add((long) seconds);
            }
        }
        // Largest reminder first.
        list.sort((first, second) -> Long.compare(second, first));
        reminders = List.copyOf(list);
    }

    /**
     * Resolves the blacklist entries to materials. Accepts exact material names
     * and free words: an entry that is no material name blocks every
     * non-legacy material whose name contains it ({@code SHULKER BOX} and
     * {@code SHULKER_BOX} both match all shulker boxes). Entries that match
     * nothing are reported.
     */
    private Set<Material> leseBlacklist(List<String> entries) {
        Set<Material> list = EnumSet.noneOf(Material.class);
        for (String entry : entries) {
            Material exact = Material.matchMaterial(entry.toUpperCase(Locale.ROOT));
            if (exact != null) {
                list.add(exact);
                continue;
            }
            // Underscores become spaces on both sides, so "shulker box" and "shulker_box" compare
            // equal.
            String needle = entry.toLowerCase(Locale.ROOT).replace('_', ' ').trim();
            // A blank entry is skipped, because an empty needle would be contained in every
            // material name.
            if (needle.isEmpty()) {
                continue;
            }
            int hits = 0;
            for (Material candidate : Material.values()) {
                // Legacy constants are skipped so they never enter the set.
                if (candidate.isLegacy()) continue;
                if (candidate.name().toLowerCase(Locale.ROOT).replace('_', ' ').contains(needle)) {
                    list.add(candidate);
                    hits++;
                }
            }
            if (hits == 0) {
                getLogger().warning("prizes.blacklist entry '" + entry
                        + "' is neither a material nor part of any material name - ignored.");
            }
        }
        return list;
    }

    private static String text(String value, String fallback) {
        return value == null ? fallback : value;
    }

    private Material material(String name, Material fallback) {
        Material material = Material.matchMaterial(name == null ? "" : name.toUpperCase(Locale.ROOT));
        // Only materials that exist as items are accepted; anything else falls back.
        return material != null && material.isItem() ? material : fallback;
    }

    /** Access for the commands and placeholders. */
    @Override
    public ConfigFile config() {
        return super.config();
    }

    /** Access for the commands and placeholders. */
    @Override
    public EconomyHook economy() {
        return super.economy();
    }

    /** Access for the commands and placeholders. */
    @Override
    public Sounds sounds() {
        return sounds;
    }

    /** Access for the commands and placeholders. */
    @Override
    public void message(CommandSender sender, String key, Map<String, String> tokens) {
        super.message(sender, key, tokens);
    }

    /** Access for the commands and placeholders. */
    @Override
    public void message(CommandSender sender, String key) {
        super.message(sender, key);
    }

    /** @return the running giveaways */
    public GiveawayStore store() {
        return store;
    }

    /** @return prizes waiting for their receiver */
    public PrizeVault vault() {
        return vault;
    }

    /** @return the time formatter */
    public TimeText time() {
        return time;
    }

    /** @return layout of the overview */
    public MenuFile listMenuFile() {
        return listMenu;
    }

    /** @return layout of the detail page */
    public MenuFile detailMenuFile() {
        return detailMenu;
    }

    /** @return refresh rate in ticks */
    public long menuRefreshTicks() {
        return menuRefreshTicks;
    }

    /** @return whether money prizes can be given at all */
    public boolean allowMoney() {
        return allowMoney;
    }

    /** @return whether item prizes can be given at all */
    public boolean allowItems() {
        return allowItems;
    }

    /**
     * Maximum number of giveaways hosted by this player at the same time.
     *
     * <p>A {@code skgiveaways.limit.<n>} permission can raise the config value.
     *
     * @return {@code 0} means: no limit
     */
    public int giveawayLimit(Player player) {
        // A config value <= 0 means no limit, and limit permissions cannot bring one back.
        if (maxPerPlayer <= 0) {
            return 0;
        }
        int limit = maxPerPlayer;
        for (PermissionAttachmentInfo permission : player.getEffectivePermissions()) {
            // Negated permissions (value false) are ignored.
            if (!permission.getValue()) continue;
            String node = permission.getPermission().toLowerCase(Locale.ROOT);
            if (!node.startsWith(LIMIT_PREFIX)) continue;
            try {
                // Permissions only raise the limit. With a config value of 1 and limit.2 and
                // limit.3 granted, the result is 3. A lower number never lowers it.
                limit = Math.max(limit, Integer.parseInt(node.substring(LIMIT_PREFIX.length())));
            } catch (NumberFormatException ignored) {
                // malformed node - no effect
            }
        }
        return limit;
    }

    /** @return formatted amount; may contain separators */
    public String money(double amount) {
        // A new DecimalFormat on each call, since DecimalFormat is not thread-safe and this runs
        // on several region threads.
        return shortMoney ? EconomyHook.format(amount) : plainMoney().format(amount);
    }

    /** @return the display text of the prize */
    public String prizeName(Giveaway giveaway) {
        if (giveaway.isItem()) {
            ItemStack item = giveaway.item();
            String name = itemDisplayName(item);
            // For example 16 oak logs show as "16x Oak Log".
            return item.getAmount() > 1 ? item.getAmount() + "x " + name : name;
        }
        return moneyPrizeFormat.replace("%money%", money(giveaway.money()));
    }

    /**
     * Name of an item without the amount: its custom display name, or else the
     * material name in title case.
     */
    public String itemDisplayName(ItemStack item) {
        if (item == null) {
            return "?";
        }
        if (item.hasItemMeta() && item.getItemMeta() != null && item.getItemMeta().hasDisplayName()) {
            return item.getItemMeta().getDisplayName();
        }
        // DIAMOND_SWORD becomes "Diamond Sword". Empty parts from doubled underscores are skipped.
        String[] words = item.getType().name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder pretty = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) continue;
            if (pretty.length() > 0) {
                pretty.append(' ');
            }
            pretty.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return pretty.toString();
    }

    /** @return a fresh icon - for money the configured money icon */
    public ItemStack icon(Giveaway giveaway) {
        // A clone, so changing the icon never changes the prize.
        return giveaway.isItem() ? giveaway.item().clone() : new ItemStack(moneyIcon);
    }

    /**
     * Placeholder replacements without a reader - for announcements and chat
     * texts. {@code entered/you} belong to the reading player and are left out
     * here.
     */
    public Map<String, String> placeholders(Giveaway giveaway) {
        long now = System.currentTimeMillis();
        Map<String, String> out = new HashMap<>();
        out.put("id", String.valueOf(giveaway.id()));
        out.put("host", giveaway.hostName());
        out.put("prize", prizeName(giveaway));
        out.put("money", money(giveaway.money()));
        out.put("entries", String.valueOf(giveaway.entryCount()));
        out.put("time", time.format(giveaway.remainingSeconds(now)));
        out.put("seconds", String.valueOf(giveaway.remainingSeconds(now)));
        out.put("duration", time.format(giveaway.duration() / 1000L));
        return out;
    }

    /**
     * Placeholder replacements including the reading player's individual state.
     */
    public Map<String, String> placeholders(Giveaway giveaway, Player reader) {
        Map<String, String> out = placeholders(giveaway);
        boolean entered = giveaway.hasEntered(reader.getUniqueId());
        boolean own = giveaway.host().equals(reader.getUniqueId());
        out.put("entered", entered ? enteredYes : enteredNo);
        // Hosting takes precedence over having entered.
        out.put("you", own ? youHost : entered ? youEntered : youNone);
        return out;
    }

    /** Opens the giveaway overview. */
    public void openList(Player player) {
        new ListMenu(player, this).open();
        sounds.play(player, "menu-open");
    }

    /** Opens one giveaway's detail page. */
    public void openDetail(Player player, long id) {
        if (store.byId(id) == null) {
            message(player, "giveaway.gone");
            return;
        }
        new DetailMenu(player, this, id).open();
        sounds.play(player, "click");
    }

    /**
     * Starts a money giveaway and takes the sum into safekeeping.
     *
     * @param durationMillis how long people may join
     * @param amount         how much the winner receives
     * @return the new giveaway; {@code null} when a check fails (the player was told why)
     */
    public Giveaway startMoney(Player player, long durationMillis, double amount) {
        if (!allowMoney) {
            message(player, "start.money-disabled");
            return null;
        }
        if (amount < minMoney) {
            message(player, "start.money-too-low", Map.of("min", money(minMoney)));
            return null;
        }
        if (maxMoney > 0 && amount > maxMoney) {
            message(player, "start.money-too-high", Map.of("max", money(maxMoney)));
            return null;
        }
        if (!commonChecks(player, durationMillis)) {
            return null;
        }
        if (!economy().available()) {
            message(player, "economy-missing");
            return null;
        }
        // Money is withdrawn only after every check has passed, so a refused start never takes
        // money.
        if (!economy().withdraw(player, amount)) {
            message(player, "start.not-enough-money",
                    Map.of("amount", money(amount), "balance", money(economy().balance(player))));
            return null;
        }
        long now = System.currentTimeMillis();
        Giveaway giveaway = Giveaway.ofMoney(store.nextId(), player.getUniqueId(), player.getName(),
                amount, now, now + durationMillis);
        return finishStart(player, giveaway);
    }

    /**
     * Starts an item giveaway with the main-hand stack.
     *
     * @param durationMillis how long people may join
     * @param amount         how many items of the stack; {@code <=0} gives all
     * @return the new giveaway; {@code null} when a check fails (the player was told why)
     */
    public Giveaway startItem(Player player, long durationMillis, int amount) {
        if (!allowItems) {
            message(player, "start.items-disabled");
            return null;
        }
        ItemStack inHand = player.getInventory().getItemInMainHand();
        if (inHand == null || inHand.getType().isAir()) {
            message(player, "start.empty-hand");
            return null;
        }
        if (blacklist.contains(inHand.getType())) {
            message(player, "start.blacklisted", Map.of("item", itemDisplayName(inHand)));
            return null;
        }
        // amount <= 0 takes the whole stack; any other amount is capped at the stack size. For a
        // hand of 10, 64 gives 10 and 3 gives 3, leaving 7.
        int wanted = amount <= 0 ? inHand.getAmount() : Math.min(amount, inHand.getAmount());
        if (wanted <= 0) {
            message(player, "start.empty-hand");
            return null;
        }
        if (!commonChecks(player, durationMillis)) {
            return null;
        }
        // clone: the hand stack stays untouched until every check has passed
        ItemStack prize = inHand.clone();
        prize.setAmount(wanted);
        // The prize is encoded while the stack is still in the hand. If encoding fails, the player
        // keeps everything.
        String encoded = ItemCodec.encode(prize);
        if (encoded == null) {
            message(player, "start.item-unreadable");
            return null;
        }
        long now = System.currentTimeMillis();
        Giveaway giveaway = Giveaway.ofItem(store.nextId(), player.getUniqueId(), player.getName(),
                prize, encoded, now, now + durationMillis);
        // Only now the prize leaves the player - after every check passed.
        ItemStack rest = inHand.clone();
        rest.setAmount(inHand.getAmount() - wanted);
        // A remainder of 0 empties the main hand instead of leaving a zero-amount stack.
        player.getInventory().setItemInMainHand(rest.getAmount() <= 0 ? null : rest);
        return finishStart(player, giveaway);
    }

    /** Checks every start path has in common; tells the player why anything is refused. */
    private boolean commonChecks(Player player, long durationMillis) {
        if (!player.hasPermission("skgiveaways.create")) {
            message(player, "no-permission");
            return false;
        }
        if (durationMillis < minDurationMillis) {
            message(player, "start.too-short", Map.of("min", time.format(minDurationMillis / 1000L)));
            return false;
        }
        if (durationMillis > maxDurationMillis) {
            message(player, "start.too-long", Map.of("max", time.format(maxDurationMillis / 1000L)));
            return false;
        }
        // The bypass covers the server cap, the per-player limit and the cooldown. Permission and
        // duration bounds still apply.
        boolean bypass = player.hasPermission("skgiveaways.bypass-limit");
        if (!bypass && maxActive > 0 && store.size() >= maxActive) {
            message(player, "start.server-full", Map.of("max", String.valueOf(maxActive)));
            return false;
        }
        int allowed = giveawayLimit(player);
        if (!bypass && allowed > 0 && store.countOf(player.getUniqueId()) >= allowed) {
            message(player, "start.limit-reached", Map.of("limit", String.valueOf(allowed)));
            return false;
        }
        // A player with no recorded start defaults to 0, so "since" is huge and the first start
        // never hits the cooldown. The map lives only in memory and is cleared on stop.
        long since = System.currentTimeMillis() - lastStart.getOrDefault(player.getUniqueId(), 0L);
        if (!bypass && cooldownMillis > 0 && since < cooldownMillis) {
            message(player, "start.cooldown",
                    Map.of("time", time.format((cooldownMillis - since + 999L) / 1000L)));
            return false;
        }
        return true;
    }

    /** Stores the new giveaway, saves immediately and broadcasts the start. */
    private Giveaway finishStart(Player player, Giveaway giveaway) {
        store.add(giveaway);
        lastStart.put(player.getUniqueId(), System.currentTimeMillis());
        // Immediately: a prize in safekeeping must survive a crash.
        store.save(false, false);
        Map<String, String> tokens = placeholders(giveaway);
        message(player, "start.started", tokens);
        sounds.play(player, "start");
        // The host is excluded here because they already got start.started.
        broadcast("announce.started", tokens, player.getUniqueId());
        return giveaway;
    }

    /** Admits a player to a running giveaway. */
    public void enter(Player player, long id) {
        if (!player.hasPermission("skgiveaways.use")) {
            message(player, "no-permission");
            return;
        }
        Giveaway giveaway = store.byId(id);
        if (giveaway == null) {
            message(player, "giveaway.gone");
            return;
        }
        if (giveaway.host().equals(player.getUniqueId())) {
            message(player, "enter.own-giveaway");
            return;
        }
        long now = System.currentTimeMillis();
        if (giveaway.over(now)) {
            message(player, "enter.over");
            return;
        }
        if (giveaway.hasEntered(player.getUniqueId())) {
            message(player, "enter.already", placeholders(giveaway));
            return;
        }
        if (maxEntries > 0 && giveaway.entryCount() >= maxEntries) {
            message(player, "enter.full", Map.of("max", String.valueOf(maxEntries)));
            return;
        }
        giveaway.enter(player.getUniqueId(), player.getName());
        store.touch();
        Map<String, String> tokens = placeholders(giveaway);
        message(player, "enter.entered", tokens);
        sounds.play(player, "enter");
        // Tell the host about the new entrant, if online.
        Player hostPlayer = Bukkit.getPlayer(giveaway.host());
        if (hostPlayer != null) {
            // tokens is the mutable map from placeholders. The entrant's message has already been
            // sent, so only the host sees this name.
            tokens.put("player", player.getName());
            message(hostPlayer, "enter.host-notified", tokens);
        }
    }

    /** Runs once a second: reminders, draws and retries. */
    private void sweep() {
        // Reminders run before draws. A giveaway that ends this tick is skipped by over(now) and
        // gets no reminder.
        if (store.size() > 0) {
            long now = System.currentTimeMillis();
            for (Giveaway giveaway : new ArrayList<>(store.all())) {
                if (!giveaway.over(now)) {
                    erinnere(giveaway, now);
                }
            }
            for (Giveaway giveaway : store.due(now)) {
                draw(giveaway);
            }
        }
        store.save(false, false);
    }

    /** Broadcasts an overdue time reminder for a running giveaway, once per reminder value. */
    private void erinnere(Giveaway giveaway, long now) {
        // Reminders are sorted largest first and reminded() only ever moves to a smaller value, so
        // each reminder fires once. With reminders 300, 60 and 10 and a 120s giveaway, 300 is
        // skipped, 60 fires at 60s left, and 10 fires at 10s left.
        long left = giveaway.remainingSeconds(now);
        for (long reminder : reminders) {
            // A reminder reaching past the initial duration is pointless.
            if (reminder * 1000L >= giveaway.duration()) continue;
            // A negative reminded() means no reminder has gone out yet. If sweeps were missed and
            // 5s are left with none sent, 60 fires in this sweep and 10 in the next one: at most
            // one reminder per sweep.
            if (left <= reminder && (giveaway.reminded() < 0 || reminder < giveaway.reminded())) {
                // remember BEFORE broadcasting, so nothing is announced twice
                giveaway.setReminded(reminder);
                store.touch();
                broadcast("announce.ending", placeholders(giveaway), null);
                return; // only one reminder per giveaway and sweep
            }
        }
    }

    /**
     * Draws the winner of one finished giveaway: money is deposited directly,
     * an item goes into the winner's vault and is delivered at once when the
     * winner is online. Too few entrants refund the prize to the host.
     */
    private void draw(Giveaway candidate) {
        // Without an economy a MONEY giveaway cannot be paid out; it is
        // postponed by the retry interval. Items do not need an economy.
        if (candidate.isMoney() && !economy().available()) {
            // The giveaway is postponed without being claimed, so it stays listed with its prize
            // and is tried again after retryMillis.
            candidate.postpone(retryMillis);
            store.touch();
            getLogger().severe("Giveaway #" + candidate.id() + " cannot pay out - no economy is available. "
                    + "It stays open and is retried in " + retryMillis / 1000L + "s.");
            return;
        }
        // Every payout and cancel path goes through claim. A null here means the giveaway is no
        // longer there to take, so nothing is paid.
        Giveaway giveaway = store.claim(candidate.id());
        if (giveaway == null) {
            return; // already claimed elsewhere
        }
        List<UUID> entrants = giveaway.entrants();
        if (entrants.size() < minEntriesToDraw) {
            refund(giveaway, "announce.no-entries");
            return;
        }
        // minEntriesToDraw is at least 1, so entrants is never empty here and nextInt always gets
        // a positive bound. enter() refuses a second entry by the same player, so each entrant
        // holds one slot and has the same chance.
        UUID winner = entrants.get(ThreadLocalRandom.current().nextInt(entrants.size()));
        String name = giveaway.nameOf(winner);
        // Built while the giveaway still holds its prize, before takeMoney or takeItem runs.
        Map<String, String> tokens = placeholders(giveaway);
        tokens.put("winner", name);
        tokens.put("entries", String.valueOf(entrants.size()));

        if (giveaway.isMoney()) {
            double amount = giveaway.money();
            // On a refused deposit the giveaway goes back into the store and is
            // retried later. The winner has not been told anything yet.
            if (!economy().deposit(offline(winner), amount)) {
                // The claimed giveaway is put back with its prize and saved, so a refused deposit
                // loses nothing and the draw repeats after retryMillis.
                giveaway.postpone(retryMillis);
                store.reinsert(giveaway);
                store.save(false, false);
                getLogger().severe("Giveaway #" + giveaway.id() + ": the payout of " + amount
                        + " to " + name + " was refused. It stays open and is retried in "
                        + retryMillis / 1000L + "s.");
                return;
            }
            // The prize is released only after the economy has confirmed the deposit.
            giveaway.takeMoney();
        } else if (giveaway.isItem()) {
            // The vault is written before the store, so the item is always persisted in at least
            // one of them.
            vault.add(winner, giveaway.item(), giveaway.itemEncoded());
            giveaway.takeItem();
            // Must happen right now: an item must never exist only in memory.
            vault.save(false, false);
        }

        // Persist the finished giveaway before announcing it.
        store.save(false, false);

        broadcast("announce.won", tokens, null);

        // Deliver on the spot when online - on its OWN region.
        Player winnerPlayer = Bukkit.getPlayer(winner);
        if (winnerPlayer != null) {
            // An immutable snapshot, because the task runs on the winner's region thread while
            // tokens is a mutable HashMap.
            Map<String, String> copy = Map.copyOf(tokens);
            Scheduler.atEntity(this, winnerPlayer, () -> {
                message(winnerPlayer, "won", copy);
                sounds.play(winnerPlayer, "win");
                deliverPrizes(winnerPlayer, true);
            });
        }
    }

    /**
     * Returns the prize of a giveaway that is not drawn to its host - too few
     * entrants or cancelled.
     *
     * <p>If the money refund is refused, the giveaway goes back into the store
     * and is retried later, keeping its prize. {@code true} means: the host has
     * their prize back.
     */
    private boolean refund(Giveaway giveaway, String announceKey) {
        // Taken before takeMoney or takeItem, so the announcement still names the prize.
        Map<String, String> tokens = placeholders(giveaway);
        // A refund retried after a refused deposit comes here again with its money, because
        // takeMoney runs only after a successful deposit.
        if (giveaway.money() > 0) {
            double amount = giveaway.money();
            // Only report success once the economy has actually credited the host.
            if (!economy().deposit(offline(giveaway.host()), amount)) {
                giveaway.postpone(retryMillis);
                store.reinsert(giveaway);
                store.save(false, false);
                getLogger().severe("Giveaway #" + giveaway.id() + ": the refund of " + amount
                        + " to " + giveaway.hostName() + " was refused. "
                        + "It stays open and is retried in " + retryMillis / 1000L + "s.");
                return false;
            }
            giveaway.takeMoney();
        }
        if (giveaway.isItem()) {
            vault.add(giveaway.host(), giveaway.item(), giveaway.itemEncoded());
            giveaway.takeItem();
            vault.save(false, false);
        }
        store.save(false, false);
        // A null or empty key refunds without any announcement.
        if (announceKey != null && !announceKey.isEmpty()) {
            broadcast(announceKey, tokens, null);
        }
        Player host = Bukkit.getPlayer(giveaway.host());
        if (host != null) {
            Map<String, String> copy = Map.copyOf(tokens);
            Scheduler.atEntity(this, host, () -> {
                message(host, "refunded", copy);
                deliverPrizes(host, true);
            });
        }
        return true;
    }

    /**
     * Cancels a running giveaway and returns everything to the host.
     *
     * @return whether the giveaway existed and was cancelled
     */
    public boolean cancel(CommandSender sender, long id) {
        Giveaway giveaway = store.byId(id);
        if (giveaway == null) {
            message(sender, "giveaway.gone");
            return false;
        }
        boolean admin = sender.hasPermission("skgiveaways.admin");
        boolean own = sender instanceof Player player && player.getUniqueId().equals(giveaway.host());
        if (!admin && !own) {
            message(sender, "cancel.not-yours");
            return false;
        }
        // Admins may always cancel. Owners may cancel after the first entry only when
        // cancel.allow-after-entries is set.
        if (!admin && !cancelAfterEntry && giveaway.entryCount() > 0) {
            message(sender, "cancel.too-late", placeholders(giveaway));
            return false;
        }
        Giveaway taken = store.claim(id);
        if (taken == null) {
            message(sender, "giveaway.gone");
            return false;
        }
        Map<String, String> tokens = placeholders(taken);
        // Only then is the giveaway really called off - when the prize is back with
        // the host. Otherwise it stays open and is retried; the sender is told why.
        if (!refund(taken, "announce.cancelled")) {
            message(sender, "cancel.refund-failed", tokens);
            return false;
        }
        message(sender, "cancel.cancelled", tokens);
        return true;
    }

    /**
     * Closes a giveaway ahead of time and draws a winner right away.
     *
     * @return whether the giveaway was drawn and removed
     */
    public boolean endNow(CommandSender sender, long id) {
        Giveaway giveaway = store.byId(id);
        if (giveaway == null) {
            message(sender, "giveaway.gone");
            return false;
        }
        // Taken before draw, which may remove the giveaway from the store.
        Map<String, String> tokens = placeholders(giveaway);
        // draw does not check the end time, so this pays out a giveaway that is still running.
        draw(giveaway);
        // Still listed means the payout could not be made and the giveaway
        // stays open for a retry.
        if (store.byId(id) != null) {
            message(sender, "admin.end-failed", tokens);
            return false;
        }
        message(sender, "admin.ended", tokens);
        return true;
    }

    /** Hands waiting prizes over; {@code silent} skips the "nothing waiting" message. */
    public void deliverPrizes(Player player, boolean silent) {
        // The vault is emptied and saved before the items are handed out, so the saved vault never
        // still holds prizes already given.
        if (!vault.has(player.getUniqueId())) {
            if (!silent) message(player, "claim.nothing");
            return;
        }
        List<ItemStack> items = vault.take(player.getUniqueId());
        vault.save(false, false);
        int given = 0;
        for (ItemStack item : items) {
            Items.give(player, item);
            given++;
        }
        // Counts stacks, not single items.
        if (given > 0) {
            message(player, "claim.delivered", Map.of("count", String.valueOf(given)));
            sounds.play(player, "claim");
        }
    }

    /** Hands over waiting prizes when the player joins. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!vault.has(player.getUniqueId())) {
            return;
        }
        // Deliver a second later, on the player's own region.
        Scheduler.later(this, () -> Scheduler.atEntity(this, player, () -> {
            if (player.isOnline()) {
                deliverPrizes(player, true);
            }
        }), 20L);
    }

    /**
     * Chat announcement to everyone with {@code skgiveaways.broadcast}, except
     * the given player. Does nothing while the message text is empty.
     */
    private void broadcast(String key, Map<String, String> tokens, UUID except) {
        String text = config().yaml().getString("messages." + key, "");
        // An empty message text turns off this announcement.
        if (text == null || text.isEmpty()) {
            return;
        }
        Map<String, String> copy = Map.copyOf(tokens);
        Players.each(this, online -> {
            // A null except skips nobody, since equals(null) is false.
            if (online.getUniqueId().equals(except)) return;
            if (!online.hasPermission("skgiveaways.broadcast")) return;
            message(online, key, copy);
        });
    }

    /** Paying a money prize may need a player who is currently offline. */
    private OfflinePlayer offline(UUID uuid) {
        return Bukkit.getOfflinePlayer(uuid);
    }
}
