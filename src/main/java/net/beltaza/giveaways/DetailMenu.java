/*
 * Shows one giveaway, looked up by id in the module's store every time the title and the contents
 * are built, inside a menu whose title, rows and slot layout come from the detail menu file. draw
 * fills the configured items with this viewer's placeholder values and puts the prize icon in
 * every slot bound to the prize action. It then applies fill for the cancel and enter actions this
 * viewer may not use. Clicks on the top inventory are mapped to an action name through the same
 * config and passed on to the module's enter, cancel or list calls.
 */
package net.beltaza.giveaways;

import java.util.Map;

import net.beltaza.giveaways.lib.gui.ItemSpec;
import net.beltaza.giveaways.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** The single-giveaway view, with enter, cancel, back, refresh and close actions. */
final class DetailMenu extends TickingMenu {

    /**
     * Final and read once in the constructor, so this menu keeps the same layout for its whole
     * life.
     */
    private final MenuFile file;
    private final long id;
    /**
     * Set the first time the giveaway is found missing, so the gone message and the close go to
     * spaeter only once, however often draw runs after that.
     */
    private boolean closing;

    DetailMenu(Player viewer, GiveawaysPlugin module, long id) {
        super(viewer, module);
        this.file = module.detailMenuFile();
        this.id = id;
    }

    @Override
    protected String title() {
        // A missing giveaway still gets a title, with only the id placeholder filled in.
        Giveaway giveaway = module.store().byId(id);
        return giveaway == null
                ? Text.apply(file.title(), Map.of("id", String.valueOf(id)))
                : Text.apply(file.title(), module.placeholders(giveaway));
    }

    @Override
    protected int rows() {
        return file.rows();
    }

    @Override
    protected void draw() {
        Giveaway giveaway = module.store().byId(id);
        if (giveaway == null) {
            // Ran down / cancelled while we were looking at it: message and leave.
            if (!closing) {
                closing = true;
                spaeter(() -> {
                    module.message(viewer, "giveaway.gone");
                    viewer.closeInventory();
                });
            }
            return;
        }
        // One snapshot of the giveaway for this frame.
        Map<String, String> vars = module.placeholders(giveaway, viewer);
        boolean entered = giveaway.hasEntered(viewer.getUniqueId());
        boolean host = giveaway.host().equals(viewer.getUniqueId());

        Inventory inv = getInventory();
        // 1) the configured items, 2) the prize, restyled with the giveaway's icon
        file.config().render(inv, vars);
        ItemSpec prize = file.config().item("prize");
        if (prize != null) {
            // The amount is kept between 1 and the max stack size: an item stake of 100 with a max
            // stack of 64 shows 64, and a money stake shows 1.
            ItemStack icon = MenuFile.restyle(prize.build(vars), module.icon(giveaway));
            // Show the staked item's amount on the prize icon.
            icon.setAmount(Math.max(1, Math.min(icon.getMaxStackSize(),
                    giveaway.isItem() ? giveaway.item().getAmount() : 1)));
            // Each prize slot gets its own clone, so the slots do not share one ItemStack object.
            for (int slot : file.config().slotsOfAction("prize")) inv.setItem(slot, icon.clone());
        }

        // 3) cancel only for the host/admin, hide enter once taking part (or for the host).
        if (!host && !viewer.hasPermission("skgiveaways.admin")) file.config().fill(inv, "cancel");
        if (entered || host) file.config().fill(inv, "enter");
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // getSlot is counted within the clicked inventory, so clicks in the player's own inventory
        // are dropped here.
        if (!clickedTopInventory(event)) return;
        String action = file.config().actionAt(event.getSlot());
        if (action == null) return;
        switch (action) {
            case "enter" -> {
                module.enter(viewer, id);
                refresh();
            }
            case "cancel" -> {
                // When cancel returns true the viewer is sent back to the list; otherwise this
                // view is refreshed.
                if (module.cancel(viewer, id)) spaeter(() -> module.openList(viewer));
                else refresh();
            }
            case "back" -> {
                module.sounds().play(viewer, "click");
                spaeter(() -> module.openList(viewer));
            }
            case "refresh" -> {
                module.sounds().play(viewer, "click");
                refresh();
            }
            case "close" -> spaeter(viewer::closeInventory);
            default -> { }
        }
    }
}
