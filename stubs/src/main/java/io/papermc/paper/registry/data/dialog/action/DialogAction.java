// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.event.ClickCallback;

/** A custom click action; it runs at most as many times as its options allow (-1: no limit). */
public final class DialogAction {

    private final Callback callback;
    private final int uses;
    private int used;

    private DialogAction(Callback callback, int uses) {
        this.callback = callback;
        this.uses = uses;
    }

    public static DialogAction customClick(Callback callback, ClickCallback.Options options) {
        return new DialogAction(callback, options.uses());
    }

    /** False once the uses are spent. */
    public boolean press(DialogResponseView view, Audience audience) {
        if (uses != ClickCallback.UNLIMITED_USES && used >= uses) {
            return false;
        }
        used++;
        callback.accept(view, audience);
        return true;
    }

    @FunctionalInterface
    public interface Callback {
        void accept(DialogResponseView view, Audience audience);
    }
}
