package net.beltaza.giveaways;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI expansion exposing Giveaways values under the {@code skgiveaways} identifier. It reads
 * the shared {@link GiveawayStore} per request, so every value is as fresh as the last state change.
 */
final class GiveawaysPlaceholders extends PlaceholderExpansion {

    private final GiveawaysPlugin plugin;

    /**
     * @param plugin the running Giveaways module.
     */
    private GiveawaysPlaceholders(final GiveawaysPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Registers the expansion.
     *
     * @param plugin the running Giveaways module.
     * @return true when PlaceholderAPI accepted the registration.
     */
    static boolean register(final GiveawaysPlugin plugin) {
        return new GiveawaysPlaceholders(plugin).register();
    }

    /**
     * Exposes every placeholder under {@code %skgiveaways_*%}.
     */
    @Override
    public String getIdentifier() {
        return "skgiveaways";
    }

    @Override
    public String getAuthor() {
        return "Northwind Works";
    }

    /**
     * Reports the module version.
     */
    @Override
    public String getVersion() {
        // The version is read from the plugin description.
        return plugin.getDescription().getVersion();
    }

    /**
     * Keeps the expansion registered across PlaceholderAPI reloads.
     */
    @Override
    public boolean persist() {
        return true;
    }

    /**
     * Resolves one {@code %skgiveaways_*%} request against live module state. Keys: {@code active},
     * {@code entries}, {@code next_*}, and per player {@code mine}, {@code joined}, {@code pending}, {@code limit}.
     */
    @Override
    public String onRequest(final OfflinePlayer offline, final String key) {
        GiveawayStore store = plugin.store();
        // Without a store, every key resolves to an empty string.
        if (store == null) return "";
        // Keys are lower-cased, so %skgiveaways_ACTIVE% resolves like %skgiveaways_active%.
        String query = key.toLowerCase(Locale.ROOT);
        List<Giveaway> running = store.running();
        switch (query) {
            case "active": return String.valueOf(running.size());
            case "entries": return String.valueOf(alleTeilnahmen(running));
            // The "next" keys all refer to the first giveaway in the store's order. With none
            // running, they give "" for id, prize and host, the configured "none" text for time,
            // and "0" for entries.
            case "next_id": return running.isEmpty() ? "" : String.valueOf(running.get(0).id());
            case "next_prize": return running.isEmpty() ? "" : plugin.prizeName(running.get(0));
            case "next_host": return running.isEmpty() ? "" : running.get(0).hostName();
            case "next_time": return running.isEmpty() ? plugin.time().none()
                    : plugin.time().format(running.get(0).remainingSeconds(System.currentTimeMillis()));
            case "next_entries": return running.isEmpty() ? "0" : String.valueOf(running.get(0).entryCount());
            default: break;
        }
        // Per-player keys need a player; without one, any remaining key gives "" rather than null.
        if (offline == null) return "";
        UUID uuid = offline.getUniqueId();
        switch (query) {
            case "mine": return String.valueOf(store.countOf(uuid));
            case "joined": return String.valueOf(teilnahmenVon(running, uuid));
            case "pending": return String.valueOf(plugin.vault().count(uuid));
            case "limit": {
                Player online = offline.getPlayer();
                // The limit is read from an online Player, so an offline player gets "".
                if (online == null) return "";
                int limit = plugin.giveawayLimit(online);
                // A limit of 0 or below is shown as the display.unlimited text, by default
                // "unlimited".
                return limit <= 0 ? plugin.config().yaml().getString("display.unlimited", "unlimited") : String.valueOf(limit);
            }
            // Null tells PlaceholderAPI that the key is not one of this expansion's placeholders.
            default: return null;
        }
    }

    /**
     * Sums entries across all running giveaways.
     */
    private static int alleTeilnahmen(final List<Giveaway> running) {
        int total = 0;
        for (Giveaway giveaway : running) total += giveaway.entryCount();
        return total;
    }

    /**
     * Counts the running giveaways a player joined.
     */
    private static int teilnahmenVon(final List<Giveaway> running, final UUID uuid) {
        int total = 0;
        for (Giveaway giveaway : running) if (giveaway.hasEntered(uuid)) total++;
        return total;
    }
}
