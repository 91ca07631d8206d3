/*
 * Fills %key% placeholders from a map and translates & colour codes; the two are separate steps
 * that callers chain.
 */
package net.beltaza.giveaways.lib.text;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

/** Placeholders and colour codes in configured texts. */
public final class Text {

    /** One {@code %key%} placeholder. */
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%\\s]+)%");

    private Text() {
    }

    /**
     * Puts each value in place of its {@code %key%}; placeholders without a value stay as they are.
     * A value is never searched for placeholders again.
     */
    public static String apply(final String text, final Map<String, String> values) {
        // A null or empty map returns the text unchanged, placeholders included.
        if (text == null || values == null || values.isEmpty()) {
            return text;
        }
        final Matcher matcher = PLACEHOLDER.matcher(text);
        final StringBuilder out = new StringBuilder(text.length());
        while (matcher.find()) {
            final String value = values.get(matcher.group(1));
            // quoteReplacement keeps $ and \ in values literal, so a value such as $500 is not
            // read as a group reference. Example: with name=Bob, "50% of %name%" keeps "50% of "
            // because a placeholder cannot contain spaces, and gives "50% of Bob".
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(out).toString();
    }

    /** Turns {@code &} colour codes into the server's colours. */
    public static String chat(final String text) {
        // Example: "&d[GW]" becomes "§d[GW]".
        return text == null ? null : ChatColor.translateAlternateColorCodes('&', text);
    }
}
