/*
 * Immutable result for one scanned pack. It holds the display name and location, the detected
 * format (-1 when none was read) with its version description, the adaptation status,
 * human-readable change notes and the number of repaired textures.
 */
package dev.zentatec.compat;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PackReport {
    private final String name;
    private final Path path;
    private final int sourceFormat;
    private final String sourceVersions;
    private final AdaptationStatus status;
    private final List<String> changes;
    private final int repairedTextures;

    public PackReport(String name, Path path, int sourceFormat, String sourceVersions,
            AdaptationStatus status, List<String> changes, int repairedTextures) {
        this.name = name;
        this.path = path;
        this.sourceFormat = sourceFormat;
        this.sourceVersions = sourceVersions;
        this.status = status;
        // The list is copied and wrapped, so later changes to the caller's list do not appear here
        // and readers cannot change it.
        this.changes = Collections.unmodifiableList(new ArrayList<String>(changes));
        this.repairedTextures = repairedTextures;
    }

    public String name() {
        return name;
    }

    public Path path() {
        return path;
    }

    public int sourceFormat() {
        return sourceFormat;
    }

    public String sourceVersions() {
        return sourceVersions;
    }

    public AdaptationStatus status() {
        return status;
    }

    public List<String> changes() {
        return changes;
    }

    public int repairedTextures() {
        return repairedTextures;
    }
}
