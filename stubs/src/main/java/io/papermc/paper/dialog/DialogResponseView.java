// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package io.papermc.paper.dialog;

import java.util.Map;

/** The text of each input when a button was pressed. */
public final class DialogResponseView {

    private final Map<String, String> texts;

    public DialogResponseView(Map<String, String> texts) {
        this.texts = texts;
    }

    public String getText(String key) {
        return texts.get(key);
    }
}
