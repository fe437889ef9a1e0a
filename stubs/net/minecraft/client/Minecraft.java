/*
 * Stand-in for Minecraft's client: its options, its pack repository over resourcepacks/, the
 * screen on display, the first resource load, and a screenshot of the GUI (427x240 at scale 2).
 */
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

public class Minecraft {
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    public static final int GUI_SCALE = 2;

    private static Minecraft instance;

    public final Path gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public Screen screen;
    private final PackRepository resourcePackRepository;

    /** Reads the options, then finds the packs and selects those the options name. */
    public Minecraft(Path gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.options = new Options(gameDirectory);
        this.resourcePackRepository = new PackRepository(gameDirectory.resolve("resourcepacks"));
        resourcePackRepository.reload();
        resourcePackRepository.setSelected(options.resourcePacks);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /** Loads the given mods' languages and each selected pack, printing its compatibility. */
    public void reloadResourcePacks(Collection<String> namespaces) {
        // This stub loads synchronously and only prints; Minecraft's reloadResourcePacks takes no
        // argument and reloads asynchronously, returning a future.
        Language.load(namespaces);
        for (Pack pack : resourcePackRepository.getSelectedPacks()) {
            System.out.println("Loading resource pack " + pack.getId() + ": " + pack.getCompatibility());
        }
    }

    /** Draws one frame of the current screen and writes it to screenshots/. */
    public Path screenshot() throws IOException {
        BufferedImage image = new BufferedImage(GUI_WIDTH * GUI_SCALE, GUI_HEIGHT * GUI_SCALE,
                BufferedImage.TYPE_INT_RGB);
        screen.extractRenderState(new GuiGraphicsExtractor(image, GUI_SCALE), 0, 0, 0f);
        Path file = gameDirectory.resolve("screenshots").resolve(
                new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date()) + ".png");
        Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
        return file;
    }
}
