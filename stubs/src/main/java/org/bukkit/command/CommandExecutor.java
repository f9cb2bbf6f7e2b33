// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
