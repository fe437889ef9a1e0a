/*
 * Scans the resource packs folder, runs the panorama preflight on each pack and reads its format
 * from pack.mcmeta. It keeps a report for each pack whose format differs from the target or that
 * had textures repaired. The preflight's cached repaired assets are then gathered into a generated
 * overlay folder inside the resource packs folder, but only for packs the supplier lists as
 * selected. rescan is synchronized and publishes its results through volatile fields, so reports()
 * and overlayReady() return the last finished scan. The overlay folder is left out of scanning and
 * rebuilt from nothing on each rescan.
 */
package dev.zentatec.compat;

import static dev.zentatec.ZentaTecClient.LOGGER;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.zentatec.compat.PanoramaPreflight.Result;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZentaTecService {
    public static final String OVERLAY_DIRECTORY_NAME = "ZentaTec Generated Fixes";
    /**
     * Uses the same "file/<folder>" form as the selected ids, so it is used both to skip the
     * overlay and to add it to the selection.
     */
    public static final String OVERLAY_PACK_ID = "file/" + OVERLAY_DIRECTORY_NAME;

    private final Path resourcePacksDirectory;
    private final Path overlayPackDirectory;
    private final PanoramaPreflight panoramaPreflight;
    private final Supplier<List<String>> selectedPackIds;
    /**
     * Starts empty and is replaced as a whole at the end of each rescan, never changed in place.
     */
    private volatile List<PackReport> reports = Collections.emptyList();
    private volatile boolean overlayReady;

    public ZentaTecService(Path resourcePacksDirectory, Path cacheDirectory,
            ZentaTecSettings settings, Supplier<List<String>> selectedPackIds) {
        this.resourcePacksDirectory = resourcePacksDirectory;
        this.overlayPackDirectory = resourcePacksDirectory.resolve(OVERLAY_DIRECTORY_NAME);
        this.panoramaPreflight = new PanoramaPreflight(cacheDirectory,
                settings.panoramaFixMode(), settings.maxTextureSize());
        this.selectedPackIds = selectedPackIds;
    }

    public synchronized void rescan() {
        List<PackReport> found = new ArrayList<PackReport>();
        // Keyed by the pack's file name, which equals the part of a "file/" id after the prefix.
        Map<String, Result> repairs = new HashMap<String, Result>();
        try {
            Files.createDirectories(resourcePacksDirectory);
            List<Path> paths = new ArrayList<Path>();
            try (Stream<Path> entries = Files.list(resourcePacksDirectory)) {
                // Lowercase name order makes the report order case-insensitive and stable from one
                // scan to the next.
                entries.filter(this::couldBePack)
                        .sorted(Comparator.comparing(candidate ->
                                candidate.getFileName().toString().toLowerCase(Locale.ROOT)))
                        .forEach(paths::add);
            }

            for (Path packPath : paths) {
                Result panorama;
                try {
                    panorama = panoramaPreflight.inspect(packPath);
                } catch (Exception exception) {
                    LOGGER.log(Level.WARNING,
                            "Could not preflight resource pack " + packPath, exception);
                    panorama = Result.empty();
                }
                // Only packs that declare resource paths are offered to the overlay rebuild.
                if (!panorama.resourcePaths().isEmpty()) {
                    repairs.put(packPath.getFileName().toString(), panorama);
                }
                Optional<PackReport> report = analyze(packPath, panorama);
                // Example with target 34: a pack with format 34 and no repaired textures is left
                // out; format 15, or any repaired texture, puts the pack in the list.
                if (report.isPresent()
                        && (report.get().sourceFormat() != PackFormatVersions.TARGET_FORMAT
                        || report.get().repairedTextures() > 0)) {
                    found.add(report.get());
                }
            }
            List<String> selected = selectedPackIds.get();
            // A null selection is treated as empty, which yields no overlay.
            overlayReady = rebuildOverlay(repairs, selected == null
                    ? Collections.<String>emptyList() : selected);
        } catch (IOException exception) {
            LOGGER.log(Level.SEVERE,
                    "Could not scan resource packs in " + resourcePacksDirectory, exception);
            overlayReady = false;
        }
        reports = Collections.unmodifiableList(new ArrayList<PackReport>(found));
    }

    public List<PackReport> reports() {
        return reports;
    }

    public boolean overlayReady() {
        return overlayReady;
    }

    private boolean couldBePack(Path path) {
        // Keeps the generated pack from being scanned as if it were a user pack.
        if (path.equals(overlayPackDirectory)) {
            return false;
        }
        // A folder counts only if it holds a pack.mcmeta file; a file counts only if its name ends
        // in .zip, in any letter case.
        if (Files.isDirectory(path)) {
            return Files.isRegularFile(path.resolve("pack.mcmeta"));
        }
        return Files.isRegularFile(path)
                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip");
    }

    private Optional<PackReport> analyze(Path path, Result panorama) {
        try {
            OptionalInt format = Files.isDirectory(path)
                    ? readDirectoryFormat(path) : readZipFormat(path);
            // With no readable format and no repairs, no report is made. With repairs but no
            // format, the report uses -1.
            if (!format.isPresent() && !panorama.hasRepairs()) {
                return Optional.empty();
            }
            int sourceFormat = format.isPresent() ? format.getAsInt() : -1;
            AdaptationStatus status = determineStatus(sourceFormat);
            return Optional.of(new PackReport(displayName(path), path, sourceFormat,
                    PackFormatVersions.describe(sourceFormat), status,
                    changesFor(sourceFormat, status, panorama), panorama.repairedTextures()));
        } catch (Exception exception) {
            LOGGER.log(Level.WARNING, "Could not analyze resource pack " + path, exception);
            return Optional.empty();
        }
    }

    private OptionalInt readDirectoryFormat(Path directory) throws IOException {
        try (Reader reader = Files.newBufferedReader(
                directory.resolve("pack.mcmeta"), StandardCharsets.UTF_8)) {
            return parseFormat(reader);
        }
    }

    private OptionalInt readZipFormat(Path archive) throws IOException {
        try (ZipFile zipFile = new ZipFile(archive.toFile())) {
            ZipEntry metadata = zipFile.getEntry("pack.mcmeta");
            // A missing metadata entry gives an empty format, which drops the pack unless it has
            // repairs.
            if (metadata == null || metadata.isDirectory()) {
                return OptionalInt.empty();
            }
            try (InputStream stream = zipFile.getInputStream(metadata);
                 Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return parseFormat(reader);
            }
        }
    }

    private OptionalInt parseFormat(Reader reader) {
        JsonElement rootElement = new JsonParser().parse(reader);
        if (!rootElement.isJsonObject()) {
            return OptionalInt.empty();
        }
        JsonObject pack = rootElement.getAsJsonObject().getAsJsonObject("pack");
        if (pack == null) {
            return OptionalInt.empty();
        }
        // pack_format wins; min_format is read only when pack_format is absent.
        JsonElement format = pack.get("pack_format");
        if (format == null) {
            format = pack.get("min_format");
        }
        if (format == null) {
            return OptionalInt.empty();
        }
        if (format.isJsonPrimitive() && format.getAsJsonPrimitive().isNumber()) {
            return OptionalInt.of(format.getAsInt());
        }
        // For an array value, the first element is used; for example, [84, 0] gives 84.
        if (format.isJsonArray() && format.getAsJsonArray().size() > 0
                && format.getAsJsonArray().get(0).isJsonPrimitive()) {
            return OptionalInt.of(format.getAsJsonArray().get(0).getAsInt());
        }
        return OptionalInt.empty();
    }

    /**
     * Example with target 34: formats 4 to 33 are ADAPTED; -1, 1 to 3, 34 and anything higher are
     * PARTIAL.
     */
    private AdaptationStatus determineStatus(int format) {
        if (format >= 4 && format < PackFormatVersions.TARGET_FORMAT) {
            return AdaptationStatus.ADAPTED;
        }
        return AdaptationStatus.PARTIAL;
    }

    /**
     * The first two notes are always present. At most one format note follows, chosen in this
     * order: below 4 (which includes -1), above the target, then ADAPTED. Preflight warnings come
     * last.
     */
    private List<String> changesFor(int format, AdaptationStatus status, Result panorama) {
        List<String> changes = new ArrayList<String>();
        changes.add("Проверка pack_format заменена в памяти");
        changes.add("Исходные файлы оставлены без изменений");
        if (format < 4) {
            changes.add("Нужна дополнительная миграция путей до формата 1.13");
        } else if (format > PackFormatVersions.TARGET_FORMAT) {
            changes.add("Новые возможности будут проигнорированы старым клиентом");
        } else if (status == AdaptationStatus.ADAPTED) {
            changes.add("Ресурсы переданы стандартному загрузчику Minecraft");
        }
        changes.addAll(panorama.warnings());
        return changes;
    }

    private boolean rebuildOverlay(Map<String, Result> repairs, List<String> selectedIds)
            throws IOException {
        // The overlay is rebuilt from nothing, and selected packs are processed in selection
        // order.
        deleteRecursively(overlayPackDirectory);
        int copied = 0;
        for (String selectedId : selectedIds) {
            // Skips null ids, ids that are not "file/" packs, and the overlay itself.
            if (selectedId == null || !selectedId.startsWith("file/")
                    || OVERLAY_PACK_ID.equals(selectedId)) {
                continue;
            }
            String fileName = selectedId.substring("file/".length());
            Result result = repairs.get(fileName);
            if (result == null) {
                continue;
            }
            // Files at this pack's resource paths are first removed from the overlay, and the
            // count goes down for each one, before this pack's own repairs are copied in. That way
            // a later selected pack replaces an earlier pack's repair at the same path. Example:
            // pack A copies 2 files, then pack B lists one of those paths and has no repairs,
            // giving 2 - 1 = 1.
            copied -= removeOverriddenAssets(result.resourcePaths(), overlayPackDirectory);
            if (result.hasRepairs()) {
                copied += copyCachedAssets(result.cacheDirectory(), overlayPackDirectory);
            }
        }
        // When the net count is zero, no overlay folder is left and the overlay is reported as
        // off.
        if (copied == 0) {
            deleteRecursively(overlayPackDirectory);
            return false;
        }

        Files.createDirectories(overlayPackDirectory);
        String metadata;
        // From 65 upward, the metadata uses min_format and max_format; below that it uses
        // pack_format. Each field is set to the target format.
        if (PackFormatVersions.TARGET_FORMAT >= 65) {
            metadata = "{\n  \"pack\": {\n"
                    + "    \"description\": \"ZentaTec generated panorama fixes\",\n"
                    + "    \"min_format\": " + PackFormatVersions.TARGET_FORMAT + ",\n"
                    + "    \"max_format\": " + PackFormatVersions.TARGET_FORMAT + "\n"
                    + "  }\n}\n";
        } else {
            metadata = "{\n  \"pack\": {\n"
                    + "    \"pack_format\": " + PackFormatVersions.TARGET_FORMAT + ",\n"
                    + "    \"description\": \"ZentaTec generated panorama fixes\"\n"
                    + "  }\n}\n";
        }
        Files.write(overlayPackDirectory.resolve("pack.mcmeta"),
                metadata.getBytes(StandardCharsets.UTF_8));
        LOGGER.info("ZentaTec prepared " + copied + " corrected panorama resource(s)");
        return true;
    }

    private static int copyCachedAssets(Path cacheDirectory, Path overlayDirectory) throws IOException {
        int copied = 0;
        // Only files under assets/ are copied. Relativizing against the cache folder keeps the
        // assets/ prefix, so the layout matches a pack root.
        final Path assets = cacheDirectory.resolve("assets");
        if (!Files.isDirectory(assets)) {
            return 0;
        }
        try (Stream<Path> paths = Files.walk(assets)) {
            for (Iterator<Path> iterator = paths.filter(Files::isRegularFile).iterator();
                    iterator.hasNext();) {
                Path source = iterator.next();
                Path relative = cacheDirectory.relativize(source);
                Path target = overlayDirectory.resolve(relative);
                Files.createDirectories(target.getParent());
                // Any existing target is deleted first because createLink fails when the target
                // exists. A hard link is tried first, and a plain copy is used when linking
                // throws.
                Files.deleteIfExists(target);
                try {
                    Files.createLink(target, source);
                } catch (IOException linkFailure) {
                    Files.copy(source, target);
                }
                copied++;
            }
        }
        return copied;
    }

    private static int removeOverriddenAssets(List<String> resourcePaths, Path overlayDirectory)
            throws IOException {
        int removed = 0;
        for (String resourcePath : resourcePaths) {
            // Only files that actually existed are counted, which keeps the net count in
            // rebuildOverlay correct.
            if (Files.deleteIfExists(overlayDirectory.resolve(resourcePath))) {
                removed++;
            }
        }
        return removed;
    }

    private static void deleteRecursively(Path directory) throws IOException {
        if (!Files.exists(directory)) {
            return;
        }
        // Files are deleted as they are visited and each folder after its contents. A folder
        // listing error is rethrown.
        Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
                    throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exception)
                    throws IOException {
                if (exception != null) {
                    throw exception;
                }
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private String displayName(Path path) {
        String name = path.getFileName().toString();
        if (name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            // Removes the four-character extension in any case, for example "Old Pack.ZIP" becomes
            // "Old Pack".
            return name.substring(0, name.length() - 4);
        }
        return name;
    }
}
