/*
 * Looks the setter up by public reflection on every call, trying setScreen first so it wins when
 * both names exist; any lookup, access or invocation failure is rethrown as one
 * IllegalStateException that wraps the cause.
 */
package dev.zentatec.gui;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Opens a screen through whichever of Minecraft's screen setter names is available at runtime. */
public final class ScreenNavigation {
    private ScreenNavigation() {
    }

    public static void show(Minecraft minecraft, Screen screen) {
        try {
            Method setter;
            try {
                setter = Minecraft.class.getMethod("setScreen", Screen.class);
            } catch (NoSuchMethodException ignored) {
                // Reached only when setScreen is absent; if this name is missing too, its
                // exception goes to the outer catch.
                setter = Minecraft.class.getMethod("setScreenAndShow", Screen.class);
            }
            setter.invoke(minecraft, screen);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            throw new IllegalStateException("Unable to open ZentaTec screen", exception);
        }
    }
}
