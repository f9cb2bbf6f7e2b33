// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.plugin;

public interface Plugin {

    String getName();

    void onEnable();

    void onDisable();
}
