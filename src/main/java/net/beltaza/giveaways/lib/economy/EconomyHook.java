/*
 * Connects to the economy registered with Vault, moves money through it, and converts amounts
 * between numbers and short text. hook looks the provider up once, and available repeats that
 * lookup on every call while none is known. withdraw, deposit and balance each go through
 * available first, so without an economy they return false or 0 and never touch a null economy.
 * format and parseAmount are static and need no economy.
 */
package net.beltaza.giveaways.lib.economy;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.beltaza.giveaways.lib.SKLookup;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/** The server's economy, reached through Vault. */
public final class EconomyHook {

    /** A number with an optional k, m or b: {@code 1000}, {@code 10k}, {@code 1.5m}, {@code 2b}. */
    private static final Pattern AMOUNT = Pattern.compile("(\\d+(?:\\.\\d+)?)([kmb]?)");

    private final Plugin plugin;
    private Economy economy;

    public EconomyHook(final Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Looks for Vault and the economy registered with it.
     *
     * @return whether an economy was found
     */
    public boolean hook() {
        // Without the Vault plugin the services manager is not asked at all.
        if (SKLookup.find("Vault") == null) {
            return false;
        }
        final RegisteredServiceProvider<Economy> provider = Bukkit.getServicesManager().getRegistration(Economy.class);
        // A missing registration leaves economy null, so the next available call tries again.
        economy = provider == null ? null : provider.getProvider();
        if (economy != null) {
            plugin.getLogger().info("Economy hooked through Vault.");
        }
        return economy != null;
    }

    /** Whether an economy is there; looked up again while none was found, as it may register later. */
    public boolean available() {
        return economy != null || hook();
    }

    /** True only when the economy confirms the withdrawal. */
    public boolean withdraw(final Player player, final double amount) {
        return available() && success(economy.withdrawPlayer(player, amount));
    }

    /** True only when the economy confirms the deposit. */
    public boolean deposit(final OfflinePlayer player, final double amount) {
        // Takes an OfflinePlayer, so the deposit does not need the player online.
        return available() && success(economy.depositPlayer(player, amount));
    }

    public double balance(final Player player) {
        // Without an economy the balance reads 0, the same as an empty account.
        return available() ? economy.getBalance(player) : 0;
    }

    private static boolean success(final EconomyResponse response) {
        // A null response counts as a failure.
        return response != null && response.transactionSuccess();
    }

    /** The short form of an amount: 950, 1.5k, 2M, 1.2B. */
    public static String format(final double amount) {
        // Locale.ROOT fixes the decimal point as '.', whatever the server locale, and '0.#' keeps
        // at most one decimal. Example: 1999 is at least 1000, so 1.999 is formatted, rounds to
        // "2" and gives "2k".
        final DecimalFormat decimal = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // The thresholds test the absolute value, so -1500000 also becomes "-1.5M".
        final double size = Math.abs(amount);
        if (size >= 1_000_000_000) {
            return decimal.format(amount / 1_000_000_000) + "B";
        }
        if (size >= 1_000_000) {
            return decimal.format(amount / 1_000_000) + "M";
        }
        if (size >= 1_000) {
            return decimal.format(amount / 1_000) + "k";
        }
        return decimal.format(amount);
    }

    /**
     * Reads an amount such as {@code 1000}, {@code 10k}, {@code 1.5m} or {@code 2b}.
     *
     * @return the amount; 0 or less for anything else
     */
    public static double parseAmount(final String input) {
        if (input == null) {
            return 0;
        }
        // The input is trimmed and lower-cased first, so " 1.5M " matches as "1.5m"; the whole
        // string must match, so "10kk", "-5" or "1,000" give 0.
        final Matcher matcher = AMOUNT.matcher(input.trim().toLowerCase(Locale.ROOT));
        if (!matcher.matches()) {
            return 0;
        }
        final double number = Double.parseDouble(matcher.group(1));
        // Group 2 is empty when no suffix was given, which falls to default. Example: "1.5m" gives
        // 1.5 * 1,000,000 = 1,500,000.
        return switch (matcher.group(2)) {
            case "k" -> number * 1_000;
            case "m" -> number * 1_000_000;
            case "b" -> number * 1_000_000_000;
            default -> number;
        };
    }
}
