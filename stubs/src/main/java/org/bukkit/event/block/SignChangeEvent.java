// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.event.block;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class SignChangeEvent extends CancellableEvent {

    private final Block block;
    private final Player player;
    private final Component[] lines;

    public SignChangeEvent(Block block, Player player, Component[] lines) {
        this.block = block;
        this.player = player;
        this.lines = lines.clone();
    }

    public Block getBlock() {
        return block;
    }

    public Player getPlayer() {
        return player;
    }

    public Component line(int index) {
        return lines[index];
    }

    public void line(int index, Component line) {
        lines[index] = line;
    }

    /**
     * An array copy that edits don't reach; Paper's lines() returns the event's own list.
     */
    public Component[] lines() {
        return lines.clone();
    }
}
