// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.event;

/** Handlers run in this order. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
