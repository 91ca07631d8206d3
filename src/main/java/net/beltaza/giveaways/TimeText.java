/*
 * Turns a count of remaining seconds into text, and duration strings back into milliseconds.
 * format splits the seconds into days, hours, minutes and seconds, picks the template of the
 * largest non-zero unit, and hands it to Text.apply with plain and zero-padded values. The static
 * parse adds up number-unit chunks such as "2d 6h", or reads a bare number as seconds.
 */
package net.beltaza.giveaways;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.beltaza.giveaways.lib.text.Text;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Turns a remaining time into text - and text into a duration.
 *
 * <p>The template is picked by the largest unit that is not zero; each
 * template can be set in the config.</p>
 */
public final class TimeText {

    private final String days;
    private final String hours;
    private final String minutes;
    private final String seconds;
    private final String none;

    public TimeText(final ConfigurationSection section) {
        days = read(section, "days", "%d%d %h%h");
        hours = read(section, "hours", "%h%h %m%m");
        minutes = read(section, "minutes", "%m%m %s%s");
        seconds = read(section, "seconds", "%s%s");
        none = read(section, "none", "-");
    }

    private static String read(final ConfigurationSection section, final String key, final String fallback) {
        // With no section at all, each template falls back to its default.
        return section == null ? fallback : section.getString(key, fallback);
    }

    public String format(final long remainingSeconds) {
        // Any negative input gives the none text instead of a time.
        if (remainingSeconds < 0) {
            return none;
        }

        // Worked example: 93_784 seconds gives d=1, h=7_384/3_600=2, m=184/60=3 and s=4, so the
        // days template is used.
        final long d = remainingSeconds / 86_400;
        final long h = (remainingSeconds % 86_400) / 3_600;
        final long m = (remainingSeconds % 3_600) / 60;
        final long s = remainingSeconds % 60;

        final String template;
        if (d > 0) {
            template = days;
        } else if (h > 0) {
            template = hours;
        } else if (m > 0) {
            template = minutes;
        } else {
            // Zero seconds and any value under a minute land here, so this template also covers 0.
            template = seconds;
        }

        final Map<String, String> values = new HashMap<>(12);
        values.put("d", String.valueOf(d));
        values.put("h", String.valueOf(h));
        values.put("m", String.valueOf(m));
        values.put("s", String.valueOf(s));
        // The double keys carry two-digit forms: 5 becomes "05" and 12 stays "12"; values of 100
        // or more are not cut.
        values.put("dd", pad(d));
        values.put("hh", pad(h));
        values.put("mm", pad(m));
        values.put("ss", pad(s));

        return Text.apply(template, values);
    }

    public String none() {
        return none;
    }

    private static String pad(final long value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }
    private static final Pattern CHUNK =
            Pattern.compile("(\\d+)\\s*([smhdw])");

    /**
     * "2d 6h", "1w", "5m", "90" or "" - read as a duration in milliseconds.
     *
     * <p>Unreadable or empty input gives 0.</p>
     */
    public static long parse(final String input) {
        if (input == null) {
            return 0L;
        }
        final String clean = input.trim().toLowerCase(Locale.ROOT);
        if (clean.isEmpty()) {
            return 0L;
        }

        final Matcher chunks = CHUNK.matcher(clean);
        long total = 0L;
        boolean units = false;
        // Chunks are summed in any order, and text between them is skipped: "2d 6h" gives 2*86_400
        // + 6*3_600 = 194_400 seconds.
        while (chunks.find()) {
            units = true;
            final long amount = Long.parseLong(chunks.group(1));
            total += switch (chunks.group(2).charAt(0)) {
                case 's' -> amount;
                case 'm' -> amount * 60;
                case 'h' -> amount * 3_600;
                case 'd' -> amount * 86_400;
                case 'w' -> amount * 604_800;
                default -> 0;
            };
        }
        // Only reached when no chunk matched: "90" gives 90 seconds, while "abc" fails to parse
        // and gives 0.
        if (!units) {
            // A bare number is seconds.
            try {
                total = Long.parseLong(clean);
            } catch (final NumberFormatException ex) {
                return 0L;
            }
        }
        // A negative bare number such as "-5" is clamped to 0 before the seconds become
        // milliseconds.
        return Math.max(0L, total) * 1_000L;
    }

}
