// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import io.papermc.paper.dialog.Dialog;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

/** A player: what reaches the player is printed as [NAME] followed by it. */
public class Player implements HumanEntity, OfflinePlayer, CommandSender {

    private final Server server;
    private final String name;
    private final UUID id;
    private final Map<String, Boolean> grants = new HashMap<>();
    private final PlayerInventory inventory = new PlayerInventory(this);
    private boolean op;
    private Location location;
    private Block target;
    private Inventory openInventory;
    private Dialog dialog;

    public Player(Server server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
        // Every player starts at 0, 64, 0 of the one world, rather than at a saved or spawn
        // position.
        this.location = new Location(server.getWorld(), 0, 64, 0);
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean value) {
        op = value;
    }

    public void grant(String node, boolean value) {
        grants.put(node, value);
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean granted = grants.get(node);
        return granted != null ? granted : server.permissionDefault(node, op);
    }

    @Override
    public void sendMessage(Component message) {
        say(Server.plain(message));
    }

    private void say(String text) {
        server.print("[" + name + "] " + text);
    }

    public void lookAt(Block block) {
        target = block;
    }

    /** The block set by look, unless it is air; the range is not checked. */
    public Block getTargetBlockExact(int range) {
        return target == null || target.getType() == org.bukkit.Material.AIR ? null : target;
    }

    /**
     * Always succeeds and fires no teleport event, whereas Paper's teleport can be cancelled and
     * return false.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        say("teleported to " + to);
        return true;
    }

    public Location getLocation() {
        return location.clone();
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * Location, volume and pitch are ignored; only the sound's name is printed.
     */
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        say("sound " + sound);
    }

    public void stopSound(Sound sound) {
        say("stop sound " + sound);
    }

    public void openInventory(Inventory opened) {
        openInventory = opened;
        say("opened: " + Server.plain(opened.title()));
        Server.printSlots(opened, this::say);
    }

    /** The inventory on screen, or null. */
    public Inventory getOpenInventory() {
        return openInventory;
    }

    /**
     * Fires no close event, unlike the server, which calls close handlers.
     */
    public void closeInventory() {
        openInventory = null;
    }

    @Override
    public void showDialog(DialogLike shown) {
        // Any DialogLike other than a Dialog throws here.
        dialog = (Dialog) shown;
        say("dialog: " + Server.plain(dialog.base().title()));
        dialog.base().inputs().forEach(input -> say("  " + input.key() + " (" + Server.plain(input.label()) + "): " + input.initial()));
        StringBuilder buttons = new StringBuilder("  buttons:");
        dialog.type().buttons().forEach(button -> buttons.append(" [").append(Server.plain(button.label())).append(']'));
        say(buttons.toString());
    }

    /** The dialog on screen, or null; pressing a button closes it. */
    public Dialog takeDialog() {
        Dialog shown = dialog;
        dialog = null;
        return shown;
    }

    @Override
    public void openBook(Book book) {
        say("book: " + Server.plain(book.title()));
        for (int i = 0; i < book.pages().size(); i++) {
            say("page " + (i + 1) + ": " + Server.plain(book.pages().get(i)).replaceAll("\n+", " / "));
        }
    }
}
