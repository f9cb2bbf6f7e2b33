// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.block.data.type;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

/** A wall sign faces away from the block it hangs on. */
public class WallSign extends BlockData {

    private final BlockFace facing;

    public WallSign(BlockFace facing) {
        this.facing = facing;
    }

    public BlockFace getFacing() {
        return facing;
    }
}
