/*
 * Loads the panorama mode and maximum texture size from a properties file. It falls back to
 * defaults for missing or invalid values, clamps the size, and writes the resulting values back. A
 * read or write failure is only logged, so load always returns usable settings.
 */
package dev.zentatec.compat;

import dev.zentatec.ZentaTecClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

public final class ZentaTecSettings {
    /**
     * Used both as the default and as the upper bound when clamping.
     */
    private static final int DEFAULT_MAX_TEXTURE_SIZE = 16384;

    private final PanoramaFixMode panoramaFixMode;
    private final int maxTextureSize;

    private ZentaTecSettings(PanoramaFixMode panoramaFixMode, int maxTextureSize) {
        this.panoramaFixMode = panoramaFixMode;
        this.maxTextureSize = maxTextureSize;
    }

    public static ZentaTecSettings load(Path path) {
        Properties properties = new Properties();
        // With no file, defaults are used, and the write below creates the file.
        if (Files.isRegularFile(path)) {
            try (InputStream input = Files.newInputStream(path)) {
                properties.load(input);
            } catch (IOException exception) {
                ZentaTecClient.LOGGER.log(Level.WARNING, "Could not read " + path, exception);
            }
        }

        PanoramaFixMode mode = PanoramaFixMode.CENTER_CROP;
        String configuredMode = properties.getProperty("panorama_mode", mode.name());
        try {
            // The value is trimmed and upper-cased, so " pad " selects PAD. Any other unknown text
            // keeps CENTER_CROP.
            mode = PanoramaFixMode.valueOf(configuredMode.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            ZentaTecClient.LOGGER.warning("Unknown panorama_mode '" + configuredMode + "', using CENTER_CROP");
        }

        int maxTextureSize = DEFAULT_MAX_TEXTURE_SIZE;
        try {
            maxTextureSize = Integer.parseInt(properties.getProperty("max_texture_size",
                    Integer.toString(DEFAULT_MAX_TEXTURE_SIZE)));
        } catch (NumberFormatException exception) {
            ZentaTecClient.LOGGER.warning("Invalid max_texture_size, using " + DEFAULT_MAX_TEXTURE_SIZE);
        }
        // Clamped to 16..16384; for example, 100000 becomes 16384, and 8 or -5 becomes 16.
        maxTextureSize = Math.max(16, Math.min(maxTextureSize, DEFAULT_MAX_TEXTURE_SIZE));

        // The normalized values overwrite the raw ones. Other keys read from the file are kept and
        // written back with them.
        properties.setProperty("panorama_mode", mode.name());
        properties.setProperty("max_texture_size", Integer.toString(maxTextureSize));
        try {
            Files.createDirectories(path.getParent());
            try (OutputStream output = Files.newOutputStream(path)) {
                properties.store(output, "ZentaTec settings: CENTER_CROP, STRETCH, PAD or DISABLE");
            }
        } catch (IOException exception) {
            ZentaTecClient.LOGGER.log(Level.WARNING, "Could not write " + path, exception);
        }
        return new ZentaTecSettings(mode, maxTextureSize);
    }

    public PanoramaFixMode panoramaFixMode() {
        return panoramaFixMode;
    }

    public int maxTextureSize() {
        return maxTextureSize;
    }
}
