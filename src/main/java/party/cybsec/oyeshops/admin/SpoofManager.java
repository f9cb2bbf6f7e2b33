package party.cybsec.oyeshops.admin;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * manages spoof mode for administrators
 */
public class SpoofManager {

    /**
     * Held in memory only, so spoofing is empty after every restart; keyed by uuid.
     */
    private final Set<UUID> spoofing = new HashSet<>();

    /**
     * checks if player is currently spoofing
     */
    public boolean isSpoofing(Player player) {
        return spoofing.contains(player.getUniqueId());
    }

    /**
     * toggles spoof mode for a player
     * @return true if spoof mode is now enabled, false if disabled
     */
    public boolean toggle(Player player) {
        // Returns the new state: true means the player was just added.
        UUID uuid = player.getUniqueId();

        if (spoofing.contains(uuid)) {
            spoofing.remove(uuid);
            return false;
        } else {
            spoofing.add(uuid);
            return true;
        }
    }

    /**
     * disables spoof mode for a player
     */
    public void disable(Player player) {
        spoofing.remove(player.getUniqueId());
    }
}
