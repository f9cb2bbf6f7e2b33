// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/** A text input: its key, label and starting text. */
public record DialogInput(String key, Component label, String initial) {

    public static Builder text(String key, Component label) {
        return new Builder(key, label);
    }

    public static final class Builder {

        private final String key;
        private final Component label;
        private String initial = "";

        private Builder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public Builder initial(String text) {
            initial = text;
            return this;
        }

        public DialogInput build() {
            return new DialogInput(key, label, initial);
        }
    }
}
