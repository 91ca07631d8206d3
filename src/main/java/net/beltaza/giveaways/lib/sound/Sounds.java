/*
 * Reads the sounds section into a map from cue to sound key and plays a cue's sound to one player.
 */
package net.beltaza.giveaways.lib.sound;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * One sound per cue key of the {@code sounds} section, such as {@code enter: entity.player.levelup}.
 * A blank or missing key is silent; {@code match} holds the message words and is no cue.
 */
public final class Sounds {

    private final Map<String, String> byCue = new HashMap<>();

    public Sounds(final ConfigurationSection section) {
        if (section == null) {
            return;
        }
        for (final String cue : section.getKeys(false)) {
            final String sound = section.getString(cue);
            // Nested sections are skipped, as is the match key; a sound such as " test.start " is
            // stored trimmed.
            if (!cue.equals("match") && !section.isConfigurationSection(cue) && sound != null && !sound.isBlank()) {
                byCue.put(cue, sound.trim());
            }
        }
    }

    /** Plays the cue's sound at the player; an unknown cue plays nothing. */
    public void play(final Player player, final String cue) {
        final String sound = byCue.get(cue);
        if (player != null && sound != null) {
            // The sound is given by its key string, at volume 1 and pitch 1, and only this player
            // hears it.
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        }
    }
}
