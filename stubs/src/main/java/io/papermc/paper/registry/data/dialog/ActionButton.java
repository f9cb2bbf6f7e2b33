// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;
import net.kyori.adventure.text.Component;

/**
 * The builder has no width setting, unlike Paper's ActionButton builder; an unset tooltip or
 * action stays null.
 */
public record ActionButton(Component label, Component tooltip, DialogAction action) {

    public static Builder builder(Component label) {
        return new Builder(label);
    }

    public static final class Builder {

        private final Component label;
        private Component tooltip;
        private DialogAction action;

        private Builder(Component label) {
            this.label = label;
        }

        public Builder tooltip(Component text) {
            tooltip = text;
            return this;
        }

        public Builder action(DialogAction buttonAction) {
            action = buttonAction;
            return this;
        }

        public ActionButton build() {
            return new ActionButton(label, tooltip, action);
        }
    }
}
