/*
 * Stand-in for Minecraft's client launcher, run as `Main --gameDir DIR`: loads the mods as Fabric
 * does, starts the client, runs the client entrypoints, does the first resource load, then opens
 * the modmenu entrypoint's screen over the title screen and writes one frame to DIR/screenshots/.
 */
package net.minecraft.client.main;

import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        Path gameDirectory = Paths.get(".");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDirectory = Paths.get(args[i + 1]);
            }
        }
        FabricLoader loader = FabricLoader.load(gameDirectory);
        Minecraft minecraft = new Minecraft(gameDirectory);
        for (ClientModInitializer entrypoint : loader.getEntrypoints("client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
        }
        minecraft.reloadResourcePacks(loader.getModIds());
        minecraft.setScreen(new Screen(Component.translatable("Minecraft")) { });
        for (ModMenuApi entrypoint : loader.getEntrypoints("modmenu", ModMenuApi.class)) {
            minecraft.setScreen(entrypoint.getModConfigScreenFactory().create(minecraft.screen));
        }
        System.out.println("Saved screenshot as " + minecraft.screenshot().toAbsolutePath());
    }
}
