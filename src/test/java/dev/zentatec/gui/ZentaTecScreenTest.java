/*
 * Starts the game with format-15 packs that hold only pack.mcmeta and expects the dashboard to
 * open on start. It reads the screen's text from one rendered frame, and press finds a child
 * widget by its label and presses it. The tests check translated title, summary and card text,
 * wheel scrolling clamped at both ends, Rescan resetting the scroll and picking up new packs, Back
 * returning to the screen Mod Menu passed in, and the text shown with no reports.
 */
package dev.zentatec.gui;

import static dev.zentatec.TestPacks.mcmeta;
import static dev.zentatec.TestPacks.pack;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZentaTecScreenTest {
    @TempDir
    Path gameDirectory;

    /** Starts the stand-in game with packs of format 15 named as given; it opens the dashboard. */
    private Screen start(String... names) throws IOException {
        // The folder is created even when no names are given, so start() with no packs still has a
        // resourcepacks folder.
        Files.createDirectories(gameDirectory.resolve("resourcepacks"));
        for (String name : names) {
            pack(gameDirectory.resolve("resourcepacks"), name, mcmeta("\"pack_format\": 15"), Map.of());
        }
        Main.main(new String[] {"--gameDir", gameDirectory.toString()});
        assertTrue(Minecraft.getInstance().screen instanceof ZentaTecScreen);
        return Minecraft.getInstance().screen;
    }

    private static List<String> frame(Screen screen) {
        // 854x480 at scale 2 is the 427x240 GUI size that Minecraft uses for its screenshots, so
        // the screen lays out as it does there.
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(new BufferedImage(854, 480, BufferedImage.TYPE_INT_RGB), 2);
        screen.extractRenderState(graphics, 0, 0, 0f);
        return graphics.drawnText();
    }

    private static void press(Screen screen, String label) {
        // orElseThrow fails the test with NoSuchElementException when no child has that label.
        screen.children().stream().filter(button -> button.getMessage().getString().equals(label))
                .findFirst().orElseThrow().onPress();
    }

    @Test
    void theDashboardShowsTranslatedTitleSummaryAndCards() throws IOException {
        // Second.zip appears on its card as Second.
        List<String> text = frame(start("First", "Second.zip"));

        assertTrue(text.contains("ZentaTec: Resource Pack Compatibility"), text.toString());
        assertTrue(text.contains("2 incompatible resource pack(s) found"), text.toString());
        // Each card shows the status word and the format with its versions, here 15 and
        // 1.20–1.20.1.
        assertTrue(text.containsAll(List.of("First", "Second", "Adapted", "Made for format 15 (1.20–1.20.1)")), text.toString());
        // No drawn text still contains a zentatec. translation key, so every key was translated.
        assertFalse(text.stream().anyMatch(line -> line.contains("zentatec.")), text.toString());
    }

    @Test
    void wheelScrollingIsClampedRescanResetsItAndBackReturns() throws IOException {
        Screen screen = start("A", "B", "C", "D");

        // A scroll of -100 goes far past the end and stops at the last card, hiding A and showing
        // D; +100 then stops at the top.
        screen.mouseScrolled(0, 0, 0, -100);
        assertFalse(frame(screen).contains("A"));
        assertTrue(frame(screen).contains("D"));
        screen.mouseScrolled(0, 0, 0, 100);
        assertTrue(frame(screen).contains("A"));
        assertFalse(frame(screen).contains("D"));

        // Scrolls down again so the reset can be seen: after Rescan, A is visible again and the
        // count is now 5.
        screen.mouseScrolled(0, 0, 0, -100);
        pack(gameDirectory.resolve("resourcepacks"), "AA", mcmeta("\"pack_format\": 15"), Map.of());
        press(screen, "Rescan");
        assertTrue(frame(screen).containsAll(List.of("A", "AA", "5 incompatible resource pack(s) found")));

        // Mod Menu's factory builds a new dashboard over screen, and Back must return that exact
        // instance.
        Screen dashboard = new ZentaTecModMenu().getModConfigScreenFactory().create(screen);
        Minecraft.getInstance().setScreen(dashboard);
        press(dashboard, "Back");
        assertSame(screen, Minecraft.getInstance().screen);
    }

    @Test
    void withNoReportsTheEmptyTextShows() throws IOException {
        // With no packs there are no reports, so the empty text shows.
        assertTrue(frame(start()).contains("Every resource pack matches this game version"));
    }
}
