// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.block;

public class Sign extends BlockState {

    Sign(Block block) {
        super(block);
    }
}
