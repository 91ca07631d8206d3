/* Stand-in for the Bukkit API: only what SKGiveaways uses. Not the real server. */
package org.bukkit;

/** Colour code helpers. */
public enum ChatColor {
    /**
     * No colour constants exist here, unlike Bukkit's ChatColor, so only the two static helpers
     * can be used.
     */
    ;

    /** Turns {@code altChar} + a colour code character into the section sign form. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        char[] c = text.toCharArray();
        for (int i = 0; i < c.length - 1; i++) {
            if (c[i] == altChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRr".indexOf(c[i + 1]) >= 0) {
                c[i] = '\u00A7';
                c[i + 1] = Character.toLowerCase(c[i + 1]);
            }
        }
        return new String(c);
    }

    /** Removes every section sign colour code; null stays null. */
    public static String stripColor(String input) {
        return input == null ? null : input.replaceAll("(?i)\u00A7[0-9A-FK-ORX]", "");
    }
}
