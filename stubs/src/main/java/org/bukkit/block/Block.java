// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.block;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.inventory.Inventory;

/** One position of the world, holding its type, a wall sign's facing and lines, a container's items. */
public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private BlockFace facing = BlockFace.NORTH;
    private Inventory inventory;
    private Component[] lines = new Component[4];

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type, BlockFace facing) {
        this.type = type;
        this.facing = facing;
        this.inventory = null;
        this.lines = new Component[4];
    }

    /**
     * Types other than wall signs get a bare BlockData here, where Bukkit returns data typed for
     * the material.
     */
    public BlockData getBlockData() {
        return type.name().endsWith("_WALL_SIGN") ? new WallSign(facing) : new BlockData();
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y, z + face.getModZ());
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public BlockState getState() {
        return switch (type) {
            case CHEST, TRAPPED_CHEST -> new Chest(this);
            case BARREL -> new Barrel(this);
            // Only oak wall signs give a Sign state here; in Bukkit every sign type does.
            case OAK_WALL_SIGN -> new Sign(this);
            default -> new BlockState(this);
        };
    }

    public Component[] getLines() {
        return lines.clone();
    }

    public void setLines(Component[] lines) {
        this.lines = lines.clone();
    }

    /** This block's own 27 slots, made when first used. */
    Inventory ownInventory(org.bukkit.inventory.InventoryHolder holder) {
        if (inventory == null) {
            inventory = new Inventory(holder, 27, Component.text(type.name().toLowerCase()));
        }
        return inventory;
    }
}
