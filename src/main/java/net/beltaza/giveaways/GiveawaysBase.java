package net.beltaza.giveaways;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.giveaways.lib.SKModule;
import net.beltaza.giveaways.lib.config.ConfigFile;
import net.beltaza.giveaways.lib.economy.EconomyHook;
import net.beltaza.giveaways.lib.platform.Startup;
import net.beltaza.giveaways.lib.sound.Sounds;
import net.beltaza.giveaways.lib.text.Text;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Shared base of the Giveaways module: loads the settings file, hooks the economy and renders
 * configurable messages.
 */
public abstract class GiveawaysBase extends SKModule {

    private ConfigFile config;
    private EconomyHook economy;
    private String prefix = "";

    /**
     * Brings the module up. A failure here is caught in {@link #onEnable()} and disables the plugin
     * instead of booting on missing state.
     *
     * @throws Exception when the module cannot start.
     */
    protected abstract void start() throws Exception;

    /**
     * Tears the module down; does nothing unless overridden.
     */
    protected void stop() {}

    /**
     * Loads the shared config and the economy hook, then starts; disables the plugin instead of staying up broken.
     */
    @Override
    public final void onEnable() {
        // Config is loaded first so the prefix, the economy hook and start() can all rely on
        // config() being set.
        config = new ConfigFile(this, "settings.yml").load(true);
        // A missing prefix key falls back to "", so messages are then sent without any prefix.
        prefix = config.yaml().getString("prefix", "");
        // The economy is hooked before start(), so start() can already use economy().
        economy = new EconomyHook(this);
        economy.hook();
        try {
            start();
            // Reached only when start() returned without throwing.
            Startup.melde(this);
        } catch (Exception failure) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/settings.yml");
            failure.printStackTrace();
            // After a failed start the plugin is disabled, so it never keeps running in a
            // half-started state.
            disableSelf();
        }
    }

    /**
     * Stops the module.
     */
    @Override
    public final void onDisable() {
        // Nothing here checks whether start() succeeded, so stop() may run after a start() that
        // failed partway.
        stop();
    }

    /**
     * @return the shared settings file.
     */
    protected ConfigFile config() {
        return config;
    }

    /**
     * @return the economy hook.
     */
    protected EconomyHook economy() {
        return economy;
    }

    /**
     * Re-reads the prefix after a reload so a changed prefix takes effect at once.
     */
    protected void reloadPrefix() {
        prefix = config.yaml().getString("prefix", "");
    }

    /**
     * @return the configured message prefix.
     */
    protected String prefix() {
        return prefix;
    }

    /**
     * Overridden by editions that play sounds; null means their messages stay silent.
     *
     * @return the sound helper, or null for a silent module.
     */
    protected Sounds sounds() {
        return null;
    }

    /**
     * Renders a message with placeholder substitution and colours, prefix included; a missing or empty
     * message is not sent. Plays a cue for a player when the message key contains a word from settings.yml.
     *
     * @param to        the recipient.
     * @param key       the message key under {@code messages:}.
     * @param variables the placeholder values to substitute.
     */
    public void message(final CommandSender to, final String key, final Map<String, String> variables) {
        // A missing key falls back to "", so leaving a message empty in settings.yml silences it.
        String raw = config.yaml().getString("messages." + key, "");
        if (raw == null || raw.isEmpty()) return;
        // Substitution runs on prefix plus message, so the prefix may hold placeholders too;
        // colouring runs last, on the substituted text.
        to.sendMessage(Text.chat(Text.apply(prefix + raw, variables)));
        // Cues follow only messages that were actually sent.
        cue(to, key);
    }

    /**
     * Sends a message with no placeholders.
     *
     * @param to  the recipient.
     * @param key the message key.
     */
    public void message(final CommandSender to, final String key) {
        message(to, key, Map.of());
    }

    /**
     * Picks a message cue by word match; plays nothing when the key matches no word of either list.
     *
     * @param to  the recipient.
     * @param key the message key.
     */
    private void cue(final CommandSender to, final String key) {
        // Only players hear cues, and only in editions whose sounds() is not null.
        if (!(to instanceof Player player) || sounds() == null) return;
        ConfigurationSection words = config.yaml().getConfigurationSection("sounds.match");
        if (words == null) return;
        // Only the key is lower-cased, so fragments in the config must be lower case to match; the
        // fragment "no-" matches "no-permission".
        String lower = key.toLowerCase(Locale.ROOT);
        // The deny list is checked first, so a key that matches both lists only plays deny. Empty
        // fragments are skipped because every key contains "".
        for (String fragment : words.getStringList("deny"))
            if (!fragment.isEmpty() && lower.contains(fragment)) { sounds().play(player, "deny"); return; }
        for (String fragment : words.getStringList("success"))
            if (!fragment.isEmpty() && lower.contains(fragment)) { sounds().play(player, "success"); return; }
    }
}
