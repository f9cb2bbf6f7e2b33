// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    boolean hasPermission(String permission);
}
