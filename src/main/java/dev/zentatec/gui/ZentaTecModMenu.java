package dev.zentatec.gui;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** Mod Menu entry: the dashboard opens over the screen Mod Menu hands in. */
public final class ZentaTecModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Each call makes a new dashboard whose Back returns to the given parent screen.
        return ZentaTecScreen::new;
    }
}
