/*
 * Calls PanoramaPreflight directly; each instance takes a cache folder, a fix mode and a largest
 * texture size. inspect(pack) returns a Result saying whether the faces needed repair, how many
 * were rewritten, where the copies are, which face paths were found and what warnings arose. The
 * tests cover the face side each mode produces, how crop treats faces larger than the target, and
 * placeholders for faces that cannot or may not be decoded. They also check that only a namespace
 * whose own six faces are inconsistent gets rewritten.
 */
package dev.zentatec.compat;

import static dev.zentatec.TestPacks.FACE;
import static dev.zentatec.TestPacks.faces;
import static dev.zentatec.TestPacks.pack;
import static dev.zentatec.TestPacks.png;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PanoramaPreflightTest {
    @TempDir
    Path directory;

    /**
     * Fails unless the rewritten face is square, so each size check also proves the face was made
     * square.
     */
    private static int size(PanoramaPreflight.Result result, int face) throws IOException {
        BufferedImage image = ImageIO.read(result.cacheDirectory().resolve(FACE + face + ".png").toFile());
        assertEquals(image.getWidth(), image.getHeight());
        return image.getWidth();
    }

    @Test
    void aNonSquareFaceIsRewrittenAtTheSizeOfEachMode() throws IOException {
        Path pack = pack(directory, "pack", null, faces(FACE, 300, 200));
        // Expected sides for a set whose face 0 is 300x200 and the rest 256x256: CENTER_CROP gives
        // 200 (the shorter side), PAD gives 300 (the longer side), STRETCH gives 256 and DISABLE
        // gives 16.
        Map<PanoramaFixMode, Integer> sizes = Map.of(PanoramaFixMode.CENTER_CROP, 200,
                PanoramaFixMode.STRETCH, 256, PanoramaFixMode.PAD, 300, PanoramaFixMode.DISABLE, 16);
        // Each mode writes into its own cache folder, so Map.of's unspecified iteration order
        // cannot let one run affect another.
        for (Map.Entry<PanoramaFixMode, Integer> mode : sizes.entrySet()) {
            Path cache = directory.resolve("cache-" + mode.getKey());
            PanoramaPreflight.Result result = new PanoramaPreflight(cache, mode.getKey(), 16384).inspect(pack);

            assertTrue(result.hasRepairs());
            // All six faces count as repaired, not only face 0, since face 5 is also rewritten at
            // the new side.
            assertEquals(6, result.repairedTextures());
            assertTrue(result.cacheDirectory().startsWith(cache));
            assertEquals(mode.getValue(), size(result, 0), mode.getKey().name());
            assertEquals(mode.getValue(), size(result, 5), mode.getKey().name());
        }
    }

    @Test
    void cropScalesLargerFacesDownInsteadOfCuttingTheirEdgesOff() throws IOException {
        BufferedImage framed = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = framed.createGraphics();
        graphics.setColor(Color.RED);
        graphics.fillRect(0, 0, 256, 256);
        graphics.setColor(Color.WHITE);
        // The result is a 256x256 image with a 16-pixel red border around a white square.
        graphics.fillRect(16, 16, 224, 224);
        graphics.dispose();
        // Faces 0 to 4 are 200x200, so the target side is 200 and face 5 is the only larger face.
        Map<String, byte[]> files = faces(FACE, 200, 200);
        files.put(FACE + "5.png", png(framed));

        PanoramaPreflight.Result result = new PanoramaPreflight(directory.resolve("cache"),
                PanoramaFixMode.CENTER_CROP, 16384).inspect(pack(directory, "pack", null, files));
        assertEquals(200, size(result, 5));
        // Pixel (0,0) is still opaque red 0xFFFF0000. A centre crop from 256 to 200 would cut 28
        // pixels from each edge and lose the 16-pixel border, while scaling keeps it.
        assertEquals(0xFFFF0000, ImageIO.read(result.cacheDirectory().resolve(FACE + "5.png").toFile()).getRGB(0, 0));
    }

    @Test
    void unreadableAndOversizedFacesBecomePlaceholders() throws IOException {
        // Face 2 is replaced with text that is not an image, while the other five stay 256x256.
        Map<String, byte[]> files = faces(FACE, 256, 256);
        files.put(FACE + "2.png", "not a png".getBytes(StandardCharsets.UTF_8));
        // The limit of 128 is below the 256-pixel faces; this instance is reused for the oversized
        // and empty cases below.
        PanoramaPreflight preflight = new PanoramaPreflight(directory.resolve("cache"), PanoramaFixMode.STRETCH, 128);

        PanoramaPreflight.Result unreadable = new PanoramaPreflight(directory.resolve("cache"),
                PanoramaFixMode.STRETCH, 16384).inspect(pack(directory, "unreadable", null, files));
        // The unreadable face still counts, giving six repaired textures, and it is replaced by a
        // 256 square matching the readable faces.
        assertEquals(6, unreadable.repairedTextures());
        assertEquals(256, size(unreadable, 2));
        // The warning is matched on a fixed Russian phrase in its text.
        assertTrue(unreadable.warnings().stream().anyMatch(warning -> warning.contains("не читается")));

        // Faces over the configured limit are not decoded; all six become squares at the limit.
        PanoramaPreflight.Result oversized = preflight.inspect(pack(directory, "big.zip", null, faces(FACE, 256, 256)));
        assertEquals(128, size(oversized, 0));
        // The source pixels are transparent 0x00000000 (see TestPacks.png), so opaque black
        // 0xFF000000 shows face 3 was replaced by a placeholder, not scaled.
        assertEquals(0xFF000000, ImageIO.read(oversized.cacheDirectory().resolve(FACE + "3.png").toFile()).getRGB(5, 5));

        // Only face 0 is present and it is empty, so no face of the set can be read.
        Map<String, byte[]> allBroken = Map.of(FACE + "0.png", new byte[0]);
        // With nothing readable, the side falls to 16.
        assertEquals(16, size(preflight.inspect(pack(directory, "empty", null, allBroken)), 0));
    }

    @Test
    void consistentSetsAreLeftAloneAndOnlyTheBrokenNamespaceIsRepaired() throws IOException {
        // Six square 256x256 faces make a consistent set.
        Map<String, byte[]> files = faces(FACE, 256, 256);
        PanoramaPreflight preflight = new PanoramaPreflight(directory.resolve("cache"), PanoramaFixMode.CENTER_CROP, 16384);

        PanoramaPreflight.Result consistent = preflight.inspect(pack(directory, "consistent", null, files));
        assertFalse(consistent.hasRepairs());
        // No cache folder is made when nothing is repaired, yet all six face paths are still
        // listed.
        assertNull(consistent.cacheDirectory());
        assertEquals(6, consistent.resourcePaths().size());

        files.putAll(faces("assets/other/textures/gui/title/background/panorama_", 64, 32));
        // This is an index beyond 5 in the minecraft namespace, at 10x20; the checks below show it
        // is not listed and does not cause that namespace to be repaired.
        files.put("assets/minecraft/textures/gui/title/background/panorama_6.png", png(10, 20));
        Path mixedPack = pack(directory, "mixed", null, files);
        // An earlier inspection in another mode, into the same cache, leaves nothing behind.
        new PanoramaPreflight(directory.resolve("cache"), PanoramaFixMode.DISABLE, 16384).inspect(mixedPack);
        PanoramaPreflight.Result mixed = preflight.inspect(mixedPack);
        assertEquals(6, mixed.repairedTextures());
        // 12 is six minecraft faces plus six other faces, so panorama_6 is not counted.
        assertEquals(12, mixed.resourcePaths().size());
        assertTrue(mixed.cacheDirectory().resolve("assets/other/textures/gui/title/background/panorama_0.png").toFile().isFile());
        // The minecraft namespace is consistent, so none of its faces is copied into the cache.
        assertFalse(mixed.cacheDirectory().resolve(FACE + "0.png").toFile().exists());
    }
}
