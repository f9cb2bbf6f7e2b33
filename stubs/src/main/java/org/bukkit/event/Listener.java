// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.event;

public interface Listener {
}
