/*
 * Keeps the container memory in step with block changes. Placing a chest, trapped chest or barrel
 * records the placer's UUID at that location, and breaking any block drops whatever entry that
 * location had. Both handlers run at MONITOR and skip cancelled events, so they only react to
 * placements and breaks that go through.
 */
package party.cybsec.oyeshops.listener;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

import party.cybsec.oyeshops.OyeShopsPlugin;

/**
 * Remembers who placed each chest, trapped chest or barrel since the server started, for the
 * require-placement rule; a broken container is forgotten.
 */
public class ContainerPlacementListener implements Listener {

    private final OyeShopsPlugin plugin;

    public ContainerPlacementListener(OyeShopsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        // Uses the same container test as shop activation, so exactly the block types that can
        // hold a shop get remembered.
        if (ShopActivationListener.isContainer(block.getType())) {
            plugin.getContainerMemoryManager().recordPlacement(block.getLocation(), event.getPlayer().getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Runs for every broken block with no type check; after a chest is broken, getOwner for
        // its location returns null.
        plugin.getContainerMemoryManager().removePlacement(event.getBlock().getLocation());
    }
}
