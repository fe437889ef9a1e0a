/*
 * Stand-in for Minecraft's Options: the resource pack lists of options.txt, read when the game
 * starts and written back by save() as resourcePacks:[...] lines; other lines are kept as they are.
 */
package net.minecraft.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Options {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public List<String> resourcePacks = new ArrayList<String>();
    public List<String> incompatibleResourcePacks = new ArrayList<String>();
    private final List<String> otherLines = new ArrayList<String>();
    private final Path file;

    public Options(Path gameDirectory) {
        this.file = gameDirectory.resolve("options.txt");
        try {
            if (Files.isRegularFile(file)) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    if (line.startsWith("resourcePacks:")) {
                        resourcePacks = packList(line);
                    } else if (line.startsWith("incompatibleResourcePacks:")) {
                        incompatibleResourcePacks = packList(line);
                    } else {
                        otherLines.add(line);
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static List<String> packList(String line) {
        List<String> packs = GSON.fromJson(line.substring(line.indexOf(':') + 1),
                new TypeToken<List<String>>() { }.getType());
        return packs == null ? new ArrayList<String>() : packs;
    }

    /**
     * Writes the other lines back unchanged and moves the two pack lines to the end, whereas the
     * game rewrites every option from its fields.
     */
    public void save() {
        List<String> lines = new ArrayList<String>(otherLines);
        lines.add("resourcePacks:" + GSON.toJson(resourcePacks));
        lines.add("incompatibleResourcePacks:" + GSON.toJson(incompatibleResourcePacks));
        try {
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
