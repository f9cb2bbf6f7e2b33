/*
 * Remembers, in memory, which player placed a block at each location until removePlacement drops
 * it. Each Location becomes a world-and-block key, so any two Locations in the same block share
 * one entry.
 */
package party.cybsec.oyeshops.manager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

public class ContainerMemoryManager {

    private final Map<String, UUID> placements = new ConcurrentHashMap<>();

    /**
     * ConcurrentHashMap rejects null values, so a null playerUuid throws NullPointerException.
     */
    public void recordPlacement(Location location, UUID playerUuid) {
        placements.put(locationKey(location), playerUuid);
    }

    public void removePlacement(Location location) {
        placements.remove(locationKey(location));
    }

    public UUID getOwner(Location location) {
        return placements.get(locationKey(location));
    }

    public boolean isSessionPlaced(Location location) {
        return placements.containsKey(locationKey(location));
    }

    private String locationKey(Location loc) {
        return loc.getWorld().getUID() + ":" + loc.getBlockX() + ":" + loc.getBlockY() + ":" + loc.getBlockZ();
    }
}
