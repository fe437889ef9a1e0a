// Stand-in for Minecraft's Component: a translation key and its arguments, resolved through Language.
package net.minecraft.network.chat;

import java.util.IllegalFormatException;
import java.util.Locale;

import net.minecraft.locale.Language;

public final class Component {
    private final String key;
    private final Object[] arguments;

    private Component(String key, Object[] arguments) {
        this.key = key;
        this.arguments = arguments;
    }

    public static Component translatable(String key, Object... arguments) {
        return new Component(key, arguments);
    }

    public String getString() {
        String pattern = Language.getInstance().getOrDefault(key);
        try {
            // Java's String.format is used here, so conversions such as %d work, while the game's
            // translations accept only %s forms and %%.
            return String.format(Locale.ROOT, pattern, arguments);
        } catch (IllegalFormatException exception) {
            return pattern;
        }
    }

    @Override
    public String toString() {
        return getString();
    }
}
