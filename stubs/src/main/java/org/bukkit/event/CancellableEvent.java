// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.event;

/** The cancelled flag shared by the stand-in's cancellable events. */
public abstract class CancellableEvent extends Event implements Cancellable {

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
