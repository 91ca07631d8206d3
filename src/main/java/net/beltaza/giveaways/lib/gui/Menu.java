/*
 * Base for the plugin's chest menus: a subclass supplies title, rows, draw and onClick, and open
 * creates an inventory held by the menu itself, paints it and shows it. paint always runs draw and
 * then, when PlaceholderAPI is switched on, passes every item's name and lore through it for the
 * viewer; refresh repeats the paint on the same inventory. The menu remembers the plugin that
 * loaded its class, and MenuListener uses that to pick out its own menus.
 */
package net.beltaza.giveaways.lib.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import net.beltaza.giveaways.lib.platform.Scheduler;
import net.beltaza.giveaways.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A chest menu for one viewer. The menu is the holder of its inventory, so the {@link MenuListener}
 * finds it again on every click.
 */
public abstract class Menu implements InventoryHolder {

    protected final Player viewer;
    /** The plugin whose code made this menu. */
    private final Plugin plugin;
    private Inventory inventory;
    /** Titles, names and lore go through PlaceholderAPI for the viewer (config.yml menus.placeholderapi). */
    private boolean placeholderApi;

    protected Menu(final Player viewer) {
        this.viewer = viewer;
        // getProvidingPlugin finds the plugin through the class loader of the concrete subclass,
        // not of this base class.
        this.plugin = JavaPlugin.getProvidingPlugin(getClass());
    }

    protected abstract String title();

    protected abstract int rows();

    /** Fills {@link #getInventory()}. */
    protected abstract void draw();

    /** A click while the menu is open; it is already cancelled. */
    protected abstract void onClick(InventoryClickEvent event);

    /** The viewer closed the menu; does nothing unless overridden. */
    protected void onClose(final InventoryCloseEvent event) {
    }

    /** Builds the inventory, draws it and opens it for the viewer. */
    public void open() {
        // config.yml is read from disk on every open, so a change to menus.placeholderapi applies
        // at the next open without a reload; refresh keeps the value from the last open.
        placeholderApi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null
                && YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "config.yml"))
                        .getBoolean("menus.placeholderapi", false);
        // rows() must give 1 to 6, as chest inventories take multiples of nine up to 54 slots.
        inventory = Bukkit.createInventory(this, rows() * 9, shownTitle());
        paint();
        viewer.openInventory(inventory);
    }

    /** Redraws the open inventory in place, and its title where that has changed. */
    public void refresh() {
        // Before open there is no inventory, and refresh does nothing.
        if (inventory != null) {
            paint();
            final String title = shownTitle();
            final InventoryView view = viewer.getOpenInventory();
            // The title is set only while the viewer still looks at this inventory and only when
            // it differs, so refreshing a menu the viewer has left does not retitle another
            // window.
            if (view.getTopInventory() == inventory && !title.equals(view.getTitle())) {
                view.setTitle(title);
            }
        }
    }

    private void paint() {
        draw();
        if (!placeholderApi) {
            return;
        }
        // After draw, so the plugin's own placeholders are already filled in.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            final ItemStack item = inventory.getItem(slot);
            final ItemMeta meta = item == null ? null : item.getItemMeta();
            if (meta == null) {
                continue;
            }
            if (meta.hasDisplayName()) {
                meta.setDisplayName(forViewer(meta.getDisplayName()));
            }
            if (meta.hasLore()) {
                final List<String> lore = new ArrayList<>();
                for (final String line : meta.getLore()) {
                    lore.add(forViewer(line));
                }
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
            // The changed meta is set back on the stack and the stack back in its slot, as
            // getItemMeta gives a copy.
            inventory.setItem(slot, item);
        }
    }

    /** The title as the viewer sees it: coloured, then filled for the viewer. */
    private String shownTitle() {
        return forViewer(Text.chat(title()));
    }

    private String forViewer(final String text) {
        // Text without any '%' cannot hold a placeholder, so the PlaceholderAPI call is skipped.
        return placeholderApi && text.indexOf('%') >= 0 ? PlaceholderAPI.setPlaceholders(viewer, text) : text;
    }

    /** Runs the work on the next tick - never inside the click that asked for it. */
    protected final void spaeter(final Runnable run) {
        // Scheduled through Scheduler.atEntity with the viewer as the entity.
        Scheduler.atEntity(plugin, viewer, run);
    }

    /** Whether the click hit the menu itself rather than the viewer's own inventory. */
    protected final boolean clickedTopInventory(final InventoryClickEvent event) {
        // getClickedInventory is null for a click outside the window, which counts as not the top
        // inventory.
        return event.getClickedInventory() != null && event.getClickedInventory() == event.getView().getTopInventory();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Whether the plugin's code made this menu. */
    public boolean isOwnedBy(final Plugin plugin) {
        // An identity comparison with the plugin found in the constructor.
        return this.plugin == plugin;
    }
}
