/*
 * Writes the given lines to config/zentatec.properties and loads them through
 * ZentaTecSettings.load to check how bad values fall back. An unknown panorama_mode becomes
 * CENTER_CROP, and max_texture_size is clamped to 16..16384 or becomes 16384 when not a number.
 * The file is rewritten in normalised form, and a missing file yields the defaults and is written
 * out.
 */
package dev.zentatec.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZentaTecSettingsTest {
    @TempDir
    Path gameDirectory;

    private ZentaTecSettings load(String... lines) throws IOException {
        Path file = gameDirectory.resolve("config/zentatec.properties");
        // The temporary directory starts empty, so config/ must be created before writing.
        Files.createDirectories(file.getParent());
        Files.write(file, List.of(lines));
        return ZentaTecSettings.load(file);
    }

    @Test
    void badValuesFallBackAndTheFileIsRewrittenNormalised() throws IOException {
        // Both values are invalid: sideways is not a mode, and 50000 is above 16384.
        ZentaTecSettings settings = load("panorama_mode=sideways", "max_texture_size=50000");

        assertEquals(PanoramaFixMode.CENTER_CROP, settings.panoramaFixMode());
        assertEquals(16384, settings.maxTextureSize());
        String written = Files.readString(gameDirectory.resolve("config/zentatec.properties"));
        assertTrue(written.contains("panorama_mode=CENTER_CROP"), written);
        assertTrue(written.contains("max_texture_size=16384"), written);
    }

    @Test
    void modeIgnoresCaseAndSpacesAndSizeIsClampedOrDefaulted() throws IOException {
        assertEquals(PanoramaFixMode.PAD, load("panorama_mode=  pad ").panoramaFixMode());
        // 4 is below 16, so it is raised to 16.
        assertEquals(16, load("max_texture_size=4").maxTextureSize());
        // A value that is not a number falls back to the default, not to a bound.
        assertEquals(16384, load("max_texture_size=large").maxTextureSize());

        // Neither other/ nor the file exists; load still returns defaults and writes the file,
        // which the read below needs.
        Path missing = gameDirectory.resolve("other/zentatec.properties");
        ZentaTecSettings defaults = ZentaTecSettings.load(missing);
        assertEquals(PanoramaFixMode.CENTER_CROP, defaults.panoramaFixMode());
        assertTrue(Files.readString(missing).contains("max_texture_size=16384"));
    }
}
