package party.cybsec.oyeshops.permission;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Centralized permission checking with OP shortcuts.
 * Handles both Player and CommandSender types.
 */
public class PermissionManager {

    // Permission nodes
    public static final String CREATE = "oyeshops.create";
    public static final String USE = "oyeshops.use";
    public static final String INSPECT = "oyeshops.inspect";
    public static final String ADMIN = "oyeshops.admin";
    public static final String BREAK_OVERRIDE = "oyeshops.break.override";

    /**
     * Check if a player has a permission (OPs bypass)
     */
    public static boolean has(Player player, String permission) {
        // OPs pass every check here, even for a node that is explicitly denied to them.
        return player.isOp() || player.hasPermission(permission);
    }

    /**
     * Check if a sender has a permission (handles both Player and CommandSender)
     */
    public static boolean has(CommandSender sender, String permission) {
        if (sender instanceof Player player) {
            return has(player, permission);
        }
        // Non-player senders such as the console get no OP shortcut and rely only on the
        // permission node.
        return sender.hasPermission(permission);
    }

    /**
     * Check if player can create shops (Player-specific)
     */
    public static boolean canCreate(Player player) {
        return has(player, CREATE);
    }

    /**
     * Check if player can use shops (Player-specific)
     */
    public static boolean canUse(Player player) {
        return has(player, USE);
    }

    /**
     * Check if player can inspect shops (Player-specific)
     */
    public static boolean canInspect(Player player) {
        // Admin implies inspect, so admins need no separate inspect node.
        return has(player, INSPECT) || has(player, ADMIN);
    }

    /**
     * Check if player is admin (Player-specific)
     */
    public static boolean isAdmin(Player player) {
        return has(player, ADMIN);
    }

    /**
     * Check if sender is admin (works for both Player and CommandSender)
     */
    public static boolean isAdmin(CommandSender sender) {
        if (sender instanceof Player player) {
            return isAdmin(player);
        }
        // Same rule as has: non-players are checked by node alone.
        return sender.hasPermission(ADMIN);
    }

    /**
     * Check if player can break other shops (Player-specific)
     */
    public static boolean canBreakOverride(Player player) {
        // Admin implies break override.
        return has(player, BREAK_OVERRIDE) || has(player, ADMIN);
    }
}
