/*
 * Runs the game's Main.main against a temporary game directory whose options select one format-15
 * pack with a 300x200 first panorama face. It then checks what start-up and later reloads leave
 * behind: the settings file, the generated overlay folder, and the overlay id placed after the
 * user's packs in both the repository and options.txt. It also checks the compatibility each pack
 * type reports and how many "ZentaTec prepared" log messages reloads produce.
 */
package dev.zentatec;

import static dev.zentatec.TestPacks.FACE;
import static dev.zentatec.TestPacks.faces;
import static dev.zentatec.TestPacks.mcmeta;
import static dev.zentatec.TestPacks.pack;
import static dev.zentatec.compat.ZentaTecService.OVERLAY_PACK_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackRepository;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameStartTest {
    /**
     * JUnit gives each test a fresh empty directory, so no options, packs or settings carry over
     * between tests.
     */
    @TempDir
    Path gameDirectory;

    private Path packs() {
        return gameDirectory.resolve("resourcepacks");
    }

    /** Starts the stand-in game with a selected format-15 pack whose panorama needs repair. */
    private PackRepository start() throws IOException {
        // Face 0 is 300x200 while faces 1 to 5 are 256x256, so this set is inconsistent, and
        // format 15 differs from the format the tests treat as current (84).
        pack(packs(), "broken", mcmeta("\"pack_format\": 15"), faces(FACE, 300, 200));
        // Naming file/broken in options.txt is what makes start-up select this pack.
        Files.write(gameDirectory.resolve("options.txt"), List.of("resourcePacks:[\"file/broken\"]"));
        Main.main(new String[] {"--gameDir", gameDirectory.toString()});
        return Minecraft.getInstance().getResourcePackRepository();
    }

    /**
     * Returns an empty string when options.txt has no resourcePacks line, so a missing line fails
     * the equality checks instead of throwing.
     */
    private String optionsLine() throws IOException {
        return Files.readAllLines(gameDirectory.resolve("options.txt")).stream()
                .filter(line -> line.startsWith("resourcePacks:")).findFirst().orElse("");
    }

    @Test
    void startBuildsAndSelectsTheOverlayLast() throws IOException {
        PackRepository repository = start();

        assertTrue(Files.isRegularFile(gameDirectory.resolve("config/zentatec.properties")));
        assertTrue(Files.isDirectory(packs().resolve("ZentaTec Generated Fixes")));
        // Order matters: the overlay comes after file/broken, so it is applied above the pack
        // whose faces it replaces.
        assertEquals(List.of("file/broken", OVERLAY_PACK_ID), new ArrayList<String>(repository.getSelectedIds()));
        assertEquals("resourcePacks:[\"file/broken\",\"" + OVERLAY_PACK_ID + "\"]", optionsLine());
        // Only file/broken is reported, because its format 15 is not the current one.
        assertEquals(1, ZentaTecClient.service().reports().size());
    }

    @Test
    void clientPacksOfAnyFormatAreCompatibleAndDataPacksAreNot() throws IOException {
        PackRepository repository = start();
        // The selected format-15 client pack reports COMPATIBLE rather than TOO_OLD.
        assertEquals(PackCompatibility.COMPATIBLE, repository.getSelectedPacks().get(0).getCompatibility());

        // This pack is written outside resourcepacks, so the repository never scans it; it is read
        // directly below as server data with the same format 15.
        Path dataPack = pack(gameDirectory, "data", mcmeta("\"pack_format\": 15"), Map.of());
        Pack.ResourcesSupplier resources = path -> Files.newInputStream(dataPack.resolve(path));
        Pack data = Pack.readMetaAndCreate(new PackLocationInfo("file/data"), resources,
                PackType.SERVER_DATA, new PackSelectionConfig(false));
        // Same format but a different pack type: data packs keep the usual TOO_OLD result.
        assertEquals(PackCompatibility.TOO_OLD, data.getCompatibility());
        // A supplier that returns null for every path means there is no pack.mcmeta, and no Pack
        // is created.
        assertNull(Pack.readMetaAndCreate(new PackLocationInfo("file/none"), path -> null,
                PackType.CLIENT_RESOURCES, new PackSelectionConfig(false)));
    }

    @Test
    void aPlainReloadRescansOnceAndDropsTheOverlayWhenNoSelectedPackNeedsIt() throws IOException {
        PackRepository repository = start();
        List<String> prepared = new ArrayList<String>();
        // Collects only the "ZentaTec prepared" messages; it is added after start(), so messages
        // logged during start-up are not counted.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getMessage().startsWith("ZentaTec prepared")) {
                    prepared.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        ZentaTecClient.LOGGER.addHandler(handler);
        try {
            // added.zip (format 34, 64x32 face) becomes a new report, while fixed (format 84,
            // square faces) is not reported because 84 is treated as current.
            pack(packs(), "added.zip", mcmeta("\"pack_format\": 34"), faces(FACE, 64, 32));
            pack(packs(), "fixed", mcmeta("\"pack_format\": 84"), faces(FACE, 256, 256));
            repository.reload();
            // One plain reload gives exactly one prepared message, that is, one rescan.
            assertEquals(1, prepared.size());
            // The zip's report name drops the .zip suffix, and reports come sorted by name.
            assertEquals(List.of("added", "broken"),
                    ZentaTecClient.service().reports().stream().map(report -> report.name()).toList());

            // fixed is selected after broken and ships square faces under the same minecraft
            // prefix, so the next reload no longer needs the overlay.
            repository.setSelected(List.of("file/broken", "file/fixed"));
            repository.reload();
            // The count is still one after this second reload, so it logs no further prepared
            // message.
            assertEquals(1, prepared.size());
            assertFalse(repository.getSelectedIds().contains(OVERLAY_PACK_ID));
            // The overlay id is also removed from options.txt, leaving only the user's pack.
            assertEquals("resourcePacks:[\"file/broken\"]", optionsLine());
        } finally {
            ZentaTecClient.LOGGER.removeHandler(handler);
        }
    }
}
