// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    /** Null for a player this server never saw. */
    String getName();

    UUID getUniqueId();
}
