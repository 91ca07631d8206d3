/* Stand-in for the PlaceholderAPI API: only what SKGiveaways uses. Not the real plug-in. */
package me.clip.placeholderapi.expansion;

import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import standin.BuiltIn;

/** A set of placeholders under one identifier: {@code %identifier_key%}. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays across PlaceholderAPI reloads. */
    public boolean persist() { return false; }

    /** The value for the key, or null when the key is unknown. */
    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** False when PlaceholderAPI is absent or the identifier is taken. */
    public boolean register() {
        if (!(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof BuiltIn papi) || !papi.isEnabled()) return false;
        return papi.expansions.putIfAbsent(getIdentifier().toLowerCase(Locale.ROOT), this) == null;
    }
}
