// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package io.papermc.paper.registry.data.dialog;

import java.util.List;

import io.papermc.paper.registry.data.dialog.input.DialogInput;
import net.kyori.adventure.text.Component;

/**
 * Holds only a title and inputs; Paper's version also carries body and closing settings.
 */
public record DialogBase(Component title, List<DialogInput> inputs) {

    public static Builder builder(Component title) {
        return new Builder(title);
    }

    public static final class Builder {

        private final Component title;
        private List<DialogInput> inputs = List.of();

        private Builder(Component title) {
            this.title = title;
        }

        public Builder inputs(List<DialogInput> dialogInputs) {
            inputs = dialogInputs;
            return this;
        }

        public DialogBase build() {
            return new DialogBase(title, inputs);
        }
    }
}
