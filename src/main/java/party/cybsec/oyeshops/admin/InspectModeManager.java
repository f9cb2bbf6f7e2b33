package party.cybsec.oyeshops.admin;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * manages inspect mode state for administrators
 */
public class InspectModeManager {

    /**
     * Held in memory only, so nobody is inspecting after a restart; keyed by uuid rather than by
     * Player.
     */
    private final Set<UUID> inspectMode = new HashSet<>();

    /**
     * toggles inspect mode for a player
     * @return true if inspect mode is now enabled, false if disabled
     */
    public boolean toggle(Player player) {
        // Returns the new state: true means the player was just added.
        UUID uuid = player.getUniqueId();

        if (inspectMode.contains(uuid)) {
            inspectMode.remove(uuid);
            return false;
        } else {
            inspectMode.add(uuid);
            return true;
        }
    }

    /**
     * checks if player is in inspect mode
     */
    public boolean isInspecting(Player player) {
        return inspectMode.contains(player.getUniqueId());
    }

    /**
     * enables inspect mode for a player
     */
    public void enable(Player player) {
        inspectMode.add(player.getUniqueId());
    }

    /**
     * disables inspect mode for a player
     */
    public void disable(Player player) {
        inspectMode.remove(player.getUniqueId());
    }
}
