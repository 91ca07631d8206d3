/* Stand-in for the PlaceholderAPI API: only what SKGiveaways uses. Not the real plug-in. */
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import standin.BuiltIn;

/** Fills {@code %identifier_key%} placeholders through the registered expansions. */
public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]+)%");

    private PlaceholderAPI() {}

    /** Replaces each placeholder whose expansion is registered and answers; leaves the rest. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null || !(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof BuiltIn papi) || !papi.isEnabled()) {
            return text;
        }
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = papi.expansions.get(m.group(1).toLowerCase(Locale.ROOT));
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }
}
