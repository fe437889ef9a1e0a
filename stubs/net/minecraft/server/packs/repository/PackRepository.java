/*
 * Stand-in for Minecraft's PackRepository over the game's resourcepacks/ folder: each folder pack
 * and .zip file is read through Pack.readMetaAndCreate as the pack file/<file name>. reload() runs
 * the Mixin stand-in's HEAD handlers first.
 */
package net.minecraft.server.packs.repository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;

import org.spongepowered.asm.mixin.Mixins;

public class PackRepository {
    private final Path directory;
    private final Map<String, Pack> available = new LinkedHashMap<String, Pack>();
    private final List<String> selected = new ArrayList<String>();

    public PackRepository(Path directory) {
        this.directory = directory;
    }

    public void reload() {
        Mixins.injectHead(PackRepository.class, "reload");
        // Only the resourcepacks folder is scanned, so built-in packs such as vanilla never become
        // available and setSelected drops their ids.
        available.clear();
        if (Files.isDirectory(directory)) {
            try (Stream<Path> files = Files.list(directory)) {
                for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                    boolean zip = file.getFileName().toString().endsWith(".zip");
                    if (!Files.isDirectory(file) && !zip) {
                        continue;
                    }
                    Pack pack = Pack.readMetaAndCreate(new PackLocationInfo("file/" + file.getFileName()),
                            zip ? zipResources(file) : path -> Files.isRegularFile(file.resolve(path))
                                    ? Files.newInputStream(file.resolve(path)) : null,
                            PackType.CLIENT_RESOURCES, new PackSelectionConfig(false));
                    if (pack != null) {
                        available.put(pack.getId(), pack);
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        setSelected(new ArrayList<String>(selected));
    }

    private static Pack.ResourcesSupplier zipResources(Path file) {
        return path -> {
            try (ZipFile zip = new ZipFile(file.toFile())) {
                ZipEntry entry = zip.getEntry(path);
                return entry == null ? null : new ByteArrayInputStream(zip.getInputStream(entry).readAllBytes());
            }
        };
    }

    public Collection<String> getSelectedIds() {
        return new ArrayList<String>(selected);
    }

    /** Keeps the ids of packs that exist, in the given order. */
    public void setSelected(Collection<String> ids) {
        // Required packs are not forced into the selection as the game does, and every pack in
        // this stub is created with required false.
        selected.clear();
        for (String id : ids) {
            if (available.containsKey(id) && !selected.contains(id)) {
                selected.add(id);
            }
        }
    }

    public List<Pack> getSelectedPacks() {
        List<Pack> packs = new ArrayList<Pack>();
        for (String id : selected) {
            packs.add(available.get(id));
        }
        return packs;
    }
}
