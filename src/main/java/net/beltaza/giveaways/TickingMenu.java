package net.beltaza.giveaways;

import net.beltaza.giveaways.lib.gui.Menu;
import net.beltaza.giveaways.lib.platform.Scheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;

/**
 * A menu whose contents change with time, so it repaints itself on its own.
 *
 * <p>It only refreshes while its viewer is online and still looking at it,
 * and stops as soon as the menu is closed.</p>
 */
abstract class TickingMenu extends Menu {

    protected final GiveawaysPlugin module;
    private Scheduler.Task ticker;

    protected TickingMenu(final Player player, final GiveawaysPlugin module) {
        super(player);
        this.module = module;
    }

    @Override
    public void open() {
        super.open();
        final long refresh = module.menuRefreshTicks();
        // A refresh of 0 or less turns ticking off. An existing ticker means the menu is already
        // ticking, so opening it again starts no second timer.
        if (refresh <= 0 || ticker != null) {
            return;
        }

        // One timer per open menu; each run repaints on the viewer's thread
        // or stops the timer once the viewer has left the menu.
        ticker = Scheduler.timer(module, () -> Scheduler.atEntity(module, viewer, () -> {
            // Identity check: the viewer counts as gone once their top inventory belongs to any
            // other holder.
            if (!viewer.isOnline() || viewer.getOpenInventory().getTopInventory().getHolder() != this) {
                stopTicker();
                return;
            }
            refresh();
        }), refresh, refresh);
    }

    @Override
    protected void onClose(final InventoryCloseEvent event) {
        stopTicker();
    }

    private void stopTicker() {
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
    }
}
