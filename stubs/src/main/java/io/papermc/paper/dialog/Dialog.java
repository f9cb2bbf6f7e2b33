// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package io.papermc.paper.dialog;

import java.util.function.Consumer;

import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import net.kyori.adventure.dialog.DialogLike;

/**
 * Holds whatever base and type the create callback set on one in-memory builder, null if unset,
 * with no validation.
 */
public final class Dialog implements DialogLike {

    private final DialogBase base;
    private final DialogType type;

    private Dialog(DialogBase base, DialogType type) {
        this.base = base;
        this.type = type;
    }

    public static Dialog create(Consumer<Factory> value) {
        Builder builder = new Builder();
        value.accept(() -> builder);
        return new Dialog(builder.base, builder.type);
    }

    public DialogBase base() {
        return base;
    }

    public DialogType type() {
        return type;
    }

    public interface Factory {
        Builder empty();
    }

    public static final class Builder {

        private DialogBase base;
        private DialogType type;

        public Builder base(DialogBase dialogBase) {
            base = dialogBase;
            return this;
        }

        public Builder type(DialogType dialogType) {
            type = dialogType;
            return this;
        }
    }
}
