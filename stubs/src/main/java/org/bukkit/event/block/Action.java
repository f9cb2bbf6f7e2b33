// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK
}
