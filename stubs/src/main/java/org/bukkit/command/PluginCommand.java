// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.command;

public class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor commandExecutor) {
        executor = commandExecutor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        completer = tabCompleter;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }
}
