// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.command;

/** A command as plugin.yml declares it; the server also finds it by its aliases. */
public class Command {

    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
