/*
 * Keeps at most one pending activation per player, keyed by UUID, and treats entries older than
 * TIMEOUT_MS as absent. add replaces any earlier entry, getAndRemove consumes the entry, and
 * hasPending only peeks at it. An expired entry leaves the map only when one of these reads finds
 * it.
 */
package party.cybsec.oyeshops.manager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import party.cybsec.oyeshops.model.PendingActivation;

public class ActivationManager {

    private final Map<UUID, PendingActivation> pending = new ConcurrentHashMap<>();
    private static final long TIMEOUT_MS = 60000;

    public void add(UUID playerUuid, PendingActivation activation) {
        pending.put(playerUuid, activation);
    }

    public PendingActivation getAndRemove(UUID playerUuid) {
        // The entry is removed before the expiry check, so an expired entry is discarded here too
        // rather than left in the map.
        PendingActivation activation = pending.remove(playerUuid);
        if (activation == null) return null;

        if (activation.isExpired(TIMEOUT_MS)) {
            return null;
        }

        return activation;
    }

    public void remove(UUID playerUuid) {
        pending.remove(playerUuid);
    }

    public boolean hasPending(UUID playerUuid) {
        PendingActivation activation = pending.get(playerUuid);
        if (activation == null) return false;

        if (activation.isExpired(TIMEOUT_MS)) {
            pending.remove(playerUuid);
            return false;
        }

        return true;
    }
}
