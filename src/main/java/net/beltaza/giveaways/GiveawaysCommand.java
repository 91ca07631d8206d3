package net.beltaza.giveaways;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.giveaways.lib.economy.EconomyHook;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The giveaway command. Without arguments it opens the public list. The subcommands read the
 * arguments, check who may, and otherwise hand straight to {@link GiveawaysPlugin}.
 */
public final class GiveawaysCommand implements CommandExecutor, TabCompleter {

    private final GiveawaysPlugin module;

    /**
     * @param module the running Giveaways module.
     */
    public GiveawaysCommand(final GiveawaysPlugin module) {
        this.module = module;
    }

    /**
     * Dispatches the subcommand.
     */
    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
        // With no arguments the command opens the list instead of printing usage.
        if (args.length == 0) { open(sender); return true; }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            // Each alias pair shares one handler.
            case "start", "create" -> start(sender, args);
            case "join", "enter" -> join(sender, args);
            case "info" -> info(sender, args);
            case "cancel" -> cancel(sender, args);
            case "claim" -> claim(sender);
            case "list" -> list(sender);
            case "end", "draw" -> end(sender, args);
            case "reload" -> reload(sender);
            default -> module.message(sender, "command.usage");
        }
        // The command always returns true, so Bukkit never prints its own usage text; usage errors
        // are reported by the messages above.
        return true;
    }

    /**
     * Opens the public list for players with the use permission.
     */
    private void open(final CommandSender sender) {
        Player player = asPlayer(sender);
        if (player == null) return;
        // The use permission is checked only for opening the list; here only end and reload check
        // a permission.
        if (!player.hasPermission("skgiveaways.use")) { module.message(player, "no-permission"); return; }
        module.openList(player);
    }

    /**
     * Reads a start: duration, then the prize source. "hand" or "item" starts an item giveaway,
     * anything else is read as a money amount.
     */
    private void start(final CommandSender sender, final String[] args) {
        Player player = asPlayer(sender);
        if (player == null) return;
        // A start needs at least the subcommand, a duration and a prize.
        if (args.length < 3) { module.message(sender, "command.usage-start"); return; }
        long duration = TimeText.parse(args[1]);
        // Any parsed duration of zero or below is reported as a bad duration.
        if (duration <= 0) { module.message(sender, "command.bad-duration", Map.of("input", args[1])); return; }
        String kind = args[2].toLowerCase(Locale.ROOT);
        // Matching uses the lower-cased text, so "Hand" and "ITEM" also select an item giveaway.
        boolean item = kind.equals("hand") || kind.equals("item");
        if (!item) {
            double amount = EconomyHook.parseAmount(args[2]);
            // Amounts of zero or below are rejected before the module is called.
            if (amount <= 0) { module.message(sender, "command.bad-number", Map.of("input", args[2])); return; }
            // Money giveaways take no fourth argument; anything after the amount is ignored.
            module.startMoney(player, duration, amount);
            return;
        }
        // Only text that is not a number is rejected here. An omitted count becomes 0, and 0 or
        // negative counts are passed to startItem unchanged.
        int count = 0;
        if (args.length >= 4) {
            try { count = Integer.parseInt(args[3]); }
            catch (NumberFormatException cause) { module.message(sender, "command.bad-number", Map.of("input", args[3])); return; }
        }
        module.startItem(player, duration, count);
    }

    /**
     * Joins a running giveaway by id.
     */
    private void join(final CommandSender sender, final String[] args) {
        Player player = asPlayer(sender);
        if (player == null) return;
        Long id = parseId(sender, args);
        if (id != null) module.enter(player, id);
    }

    /**
     * Prints one giveaway by id.
     */
    private void info(final CommandSender sender, final String[] args) {
        Long id = parseId(sender, args);
        if (id == null) return;
        Giveaway running = module.store().byId(id);
        if (running == null) { module.message(sender, "giveaway.gone"); return; }
        // Info reuses the list entry format, so one giveaway prints exactly as it does in the
        // list.
        module.message(sender, "command.list-entry", module.placeholders(running));
    }

    /**
     * Cancels a running giveaway by id.
     */
    private void cancel(final CommandSender sender, final String[] args) {
        Long id = parseId(sender, args);
        if (id != null) module.cancel(sender, id);
    }

    /**
     * Delivers the sender's pending prizes.
     */
    private void claim(final CommandSender sender) {
        Player player = asPlayer(sender);
        if (player != null) module.deliverPrizes(player, false);
    }

    /**
     * Prints every running giveaway with its key data.
     */
    private void list(final CommandSender sender) {
        List<Giveaway> running = module.store().running();
        module.message(sender, "command.list-header", Map.of("count", String.valueOf(running.size())));
        for (Giveaway giveaway : running) module.message(sender, "command.list-entry", module.placeholders(giveaway));
    }

    /**
     * Ends a running giveaway by id now; admins only.
     */
    private void end(final CommandSender sender, final String[] args) {
        // Permission is checked before the id is parsed, so senders without it never see id
        // errors.
        if (!sender.hasPermission("skgiveaways.admin")) { module.message(sender, "no-permission"); return; }
        Long id = parseId(sender, args);
        if (id != null) module.endNow(sender, id);
    }

    /**
     * Reloads the module; admins only. Warns when changed aliases need a restart.
     */
    private void reload(final CommandSender sender) {
        if (!sender.hasPermission("skgiveaways.admin")) { module.message(sender, "no-permission"); return; }
        module.reload();
        module.message(sender, "command.reloaded");
        // This check runs after the reload, so it sees the newly read settings.
        if (module.aliasesNeedRestart()) module.message(sender, "command.aliases-restart");
    }

    /**
     * Resolves the command sender to a player or reports it to a non player.
     */
    private Player asPlayer(final CommandSender sender) {
        if (sender instanceof Player player) return player;
        module.message(sender, "command.players-only");
        return null;
    }

    /**
     * Reads a numeric id argument or reports the bad number.
     */
    private Long parseId(final CommandSender sender, final String[] args) {
        // A missing id prints the general usage, not a usage line for the subcommand.
        if (args.length < 2) { module.message(sender, "command.usage"); return null; }
        try { return Long.parseLong(args[1]); }
        catch (NumberFormatException cause) { module.message(sender, "command.bad-number", Map.of("input", args[1])); return null; }
    }

    /**
     * Completes subcommands, durations, ids, and prize kinds.
     */
    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String label, final String[] args) {
        if (args.length == 1) {
            List<String> subs = new ArrayList<>(List.of("start", "join", "info", "cancel", "claim", "list"));
            // End and reload are only suggested to senders who pass their permission check; the
            // aliases are never suggested.
            if (sender.hasPermission("skgiveaways.admin")) { subs.add("end"); subs.add("reload"); }
            return filter(subs, args[0]);
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            if (sub.equals("start") || sub.equals("create")) return filter(List.of("30s", "5m", "10m", "1h", "1d"), args[1]);
            if (sub.equals("join") || sub.equals("enter") || sub.equals("info") || sub.equals("cancel")
                    || sub.equals("end") || sub.equals("draw")) {
                List<String> ids = new ArrayList<>();
                // Suggestions stop after 50 ids, however many giveaways are running.
                for (Giveaway running : module.store().running()) { ids.add(String.valueOf(running.id())); if (ids.size() >= 50) break; }
                return filter(ids, args[1]);
            }
        }
        if (args.length == 3 && (args[0].equalsIgnoreCase("start") || args[0].equalsIgnoreCase("create"))) {
            List<String> kinds = new ArrayList<>();
            if (module.allowItems()) kinds.add("hand");
            // Money suggestions are example amounts; which kinds appear depends on the module's
            // allow flags.
            if (module.allowMoney()) { kinds.add("1000"); kinds.add("10k"); }
            return filter(kinds, args[2]);
        }
        return Collections.emptyList();
    }

    /**
     * Keeps the options that start with the given prefix, ignoring case.
     */
    private static List<String> filter(final List<String> options, final String prefix) {
        // An empty prefix matches every option, so a blank argument lists them all.
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) if (option.toLowerCase(Locale.ROOT).startsWith(lower)) matches.add(option);
        return matches;
    }
}
