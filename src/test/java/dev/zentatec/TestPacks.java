/*
 * Builds resource packs on disk for the tests: pack.mcmeta text, PNG bytes, the six panorama faces
 * of a namespace, and a writer that lays those files out as a folder or a zip. Callers combine
 * them as pack(dir, name, mcmeta(...), faces(...)) and may edit the map returned by faces before
 * writing.
 */
package dev.zentatec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Writes packs with panorama faces into a test's folders. */
public final class TestPacks {
    /**
     * Callers append the face index and ".png", as in FACE + 0 + ".png"; other namespaces use the
     * same shape with another folder after assets/.
     */
    public static final String FACE = "assets/minecraft/textures/gui/title/background/panorama_";

    private TestPacks() {
    }

    /**
     * The fragment goes in unchecked, so mcmeta("\"pack_format\": 15") gives {"pack":
     * {"description": "test", "pack_format": 15}}; tests that need malformed JSON pass their own
     * text to pack instead.
     */
    public static String mcmeta(String format) {
        return "{\"pack\": {\"description\": \"test\", " + format + "}}";
    }

    public static byte[] png(int width, int height) {
        // A fresh TYPE_INT_ARGB image is all zero pixels, that is, fully transparent.
        return png(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }

    public static byte[] png(BufferedImage image) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "PNG", output);
        } catch (IOException exception) {
            // Wrapping in UncheckedIOException lets png be called without a throws clause, as
            // faces does.
            throw new UncheckedIOException(exception);
        }
        return output.toByteArray();
    }

    /** Faces 0..5 under the given prefix: the first of the given size, the others 256x256. */
    public static Map<String, byte[]> faces(String prefix, int firstWidth, int firstHeight) {
        // LinkedHashMap keeps faces in order 0 to 5 and stays mutable, so tests can replace or add
        // entries afterwards.
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        for (int i = 0; i < 6; i++) {
            files.put(prefix + i + ".png", i == 0 ? png(firstWidth, firstHeight) : png(256, 256));
        }
        return files;
    }

    /** A folder pack, or a .zip pack when the name ends in .zip; no pack.mcmeta when it is null. */
    public static Path pack(Path directory, String name, String mcmeta, Map<String, byte[]> files)
            throws IOException {
        // Copies the map so the caller's files are not changed; pack.mcmeta is put last and
        // replaces any entry of that name.
        Map<String, byte[]> all = new LinkedHashMap<String, byte[]>(files);
        if (mcmeta != null) {
            all.put("pack.mcmeta", mcmeta.getBytes(StandardCharsets.UTF_8));
        }
        Path pack = directory.resolve(name);
        // For a folder pack, the pack's own folder is only created through its files' parent
        // folders, so a null mcmeta with no files writes nothing at all.
        Files.createDirectories(directory);
        if (name.endsWith(".zip")) {
            // Each putNextEntry closes the previous entry, and closing the stream in
            // try-with-resources finishes the zip.
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(pack))) {
                for (Map.Entry<String, byte[]> file : all.entrySet()) {
                    zip.putNextEntry(new ZipEntry(file.getKey()));
                    zip.write(file.getValue());
                }
            }
        } else {
            for (Map.Entry<String, byte[]> file : all.entrySet()) {
                Path target = pack.resolve(file.getKey());
                Files.createDirectories(target.getParent());
                Files.write(target, file.getValue());
            }
        }
        return pack;
    }
}
