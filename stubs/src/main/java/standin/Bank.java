/* Stand-in server for tests and manual runs of plug-ins. Not the real server. */
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/** The Vault entry's economy: balances per player id, starting at 0, never below 0. */
final class Bank implements Economy {
    private final Plugin vault;
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    Bank(Plugin vault) { this.vault = vault; }

    @Override
    public boolean isEnabled() { return vault.isEnabled(); }

    @Override
    public String getName() { return "StandInEconomy"; }

    double balance(UUID id) { return balances.getOrDefault(id, 0D); }

    void set(UUID id, double amount) { balances.put(id, amount); }

    @Override
    public double getBalance(OfflinePlayer player) { return balance(player.getUniqueId()); }

    @Override
    public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double now = getBalance(player);
        if (amount < 0) return new EconomyResponse(amount, now, ResponseType.FAILURE, "Cannot withdraw negative funds");
        if (now < amount) return new EconomyResponse(amount, now, ResponseType.FAILURE, "Insufficient funds");
        set(player.getUniqueId(), now - amount);
        return new EconomyResponse(amount, now - amount, ResponseType.SUCCESS, "");
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double now = getBalance(player);
        if (amount < 0) return new EconomyResponse(amount, now, ResponseType.FAILURE, "Cannot deposit negative funds");
        set(player.getUniqueId(), now + amount);
        return new EconomyResponse(amount, now + amount, ResponseType.SUCCESS, "");
    }
}
