package party.cybsec.oyeshops.registry;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.WallSign;

import party.cybsec.oyeshops.model.Shop;

/**
 * In-memory index of active shops for fast lookups.
 * Provides O(1) shop lookup by location.
 */
public class ShopRegistry {

    // Map: "worldUid:x:y:z" -> Shop
    private final Map<String, Shop> shopsByLocation = new ConcurrentHashMap<>();
    // Map: shopId -> Shop
    private final Map<Integer, Shop> shopsById = new ConcurrentHashMap<>();

    /**
     * Register a shop in the registry
     */
    public void register(Shop shop) {
        // Both maps must stay in step; every removal path below deletes from both.
        String key = locationKey(shop.getSignLocation());
        shopsByLocation.put(key, shop);
        shopsById.put(shop.getId(), shop);
    }

    /**
     * Unregister a shop by location
     */
    public void unregister(Location location) {
        String key = locationKey(location);
        Shop shop = shopsByLocation.remove(key);
        if (shop != null) {
            shopsById.remove(shop.getId());
        }
    }

    /**
     * Unregister a shop by ID
     */
    public void unregister(int shopId) {
        Shop shop = shopsById.remove(shopId);
        if (shop != null) {
            // Rebuilding the key needs the shop's sign location to be unchanged since register.
            String key = locationKey(shop.getSignLocation());
            shopsByLocation.remove(key);
        }
    }

    /**
     * Unregister a shop
     */
    public void unregister(Shop shop) {
        unregister(shop.getId());
    }

    /**
     * Get shop at a sign location
     */
    public Shop getShop(Location location) {
        String key = locationKey(location);
        return shopsByLocation.get(key);
    }

    /**
     * Get shop by ID
     */
    public Shop getShop(int shopId) {
        return shopsById.get(shopId);
    }

    /**
     * Get shop by ID (alias)
     */
    public Shop getShopById(int shopId) {
        return shopsById.get(shopId);
    }

    /**
     * Get shop by name (searches all shops)
     */
    public Shop getShopByName(String name) {
        if (name == null) return null;
        for (Shop shop : shopsById.values()) {
            // With several shops of the same name, which one is returned depends on map iteration
            // order, which is unspecified.
            if (name.equalsIgnoreCase(shop.getName())) {
                return shop;
            }
        }
        return null;
    }

    /**
     * Get shop by name for a specific owner
     */
    public Shop getShopByOwnerAndName(UUID owner, String name) {
        if (name == null || owner == null) return null;
        for (Shop shop : shopsById.values()) {
            if (owner.equals(shop.getOwner()) && name.equalsIgnoreCase(shop.getName())) {
                return shop;
            }
        }
        return null;
    }

    /**
     * Get all registered shops
     */
    public Collection<Shop> getAllShops() {
        // This is a live view of the map, not a snapshot; iteration reflects concurrent changes
        // weakly.
        return shopsById.values();
    }

    /**
     * Check if a sign location has a shop
     */
    public boolean hasShop(Location location) {
        return shopsByLocation.containsKey(locationKey(location));
    }

    /**
     * Remove all shops from the registry
     */
    public void clear() {
        shopsByLocation.clear();
        shopsById.clear();
    }

    /**
     * Get the shop whose wall sign is attached to a container block
     */
    public Shop getShopByContainer(Block container) {
        // Only the four horizontal sides are checked, since wall signs attach only to a block's
        // sides.
        for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            Block adjacent = container.getRelative(face);
            if (adjacent.getBlockData() instanceof WallSign wallSign) {
                // True only when the sign faces away from the container, meaning it hangs on this
                // container and not on some other block.
                if (wallSign.getFacing().getOppositeFace() == face.getOppositeFace()) {
                    Shop shop = getShop(adjacent.getLocation());
                    if (shop != null) {
                        return shop;
                    }
                }
            }
        }
        return null;
    }

    private String locationKey(Location loc) {
        // Block coordinates only, so any point inside one block gives the same key, e.g.
        // "<worldUid>:10:64:-3".
        return loc.getWorld().getUID() + ":" +
               loc.getBlockX() + ":" +
               loc.getBlockY() + ":" +
               loc.getBlockZ();
    }
}
