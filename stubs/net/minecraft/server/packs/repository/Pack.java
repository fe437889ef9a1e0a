/*
 * Stand-in for Minecraft's Pack: a pack id and the metadata read from its pack.mcmeta. Where
 * readMetaAndCreate stores that metadata, the Mixin stand-in's STORE handlers run.
 */
package net.minecraft.server.packs.repository;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;

import org.spongepowered.asm.mixin.Mixins;

public class Pack {
    private final PackLocationInfo location;
    private final Metadata metadata;

    private Pack(PackLocationInfo location, Metadata metadata) {
        this.location = location;
        this.metadata = metadata;
    }

    /** Returns null when the pack has no readable pack.mcmeta, as the game skips such packs. */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources,
            PackType packType, PackSelectionConfig selectionConfig) {
        Metadata metadata = readPackMetadata(location, resources);
        metadata = Mixins.modifyVariable(Pack.class, "readMetaAndCreate", metadata,
                location, resources, packType, selectionConfig);
        return metadata == null ? null : new Pack(location, metadata);
    }

    private static Metadata readPackMetadata(PackLocationInfo location, ResourcesSupplier resources) {
        try (InputStream stream = resources.open("pack.mcmeta")) {
            if (stream == null) {
                return null;
            }
            Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            JsonObject pack = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("pack");
            // An array format such as [84, 1] keeps only its first number, 84, so the minor part
            // the game compares is dropped.
            int minFormat = format(pack.has("pack_format") ? pack.get("pack_format") : pack.get("min_format"));
            int maxFormat = pack.has("max_format") ? format(pack.get("max_format")) : minFormat;
            JsonElement description = pack.get("description");
            // A description that is not a JSON string is kept as raw JSON text rather than parsed
            // as a text component, and features and overlays are always empty here, where the game
            // reads them from pack.mcmeta.
            return new Metadata(description == null ? "" : description.isJsonPrimitive()
                    ? description.getAsString() : description.toString(),
                    PackCompatibility.forFormats(minFormat, maxFormat),
                    Collections.<String>emptyList(), Collections.<String>emptyList());
        } catch (IOException | RuntimeException exception) {
            System.out.println("Couldn't read pack metadata of " + location.id() + ": " + exception);
            return null;
        }
    }

    private static int format(JsonElement value) {
        return value.isJsonArray() ? value.getAsJsonArray().get(0).getAsInt() : value.getAsInt();
    }

    public String getId() {
        return location.id();
    }

    public PackCompatibility getCompatibility() {
        return metadata.compatibility();
    }

    public record Metadata(String description, PackCompatibility compatibility,
            List<String> requestedFeatures, List<String> overlays) {
    }

    /** Opens a file of the pack, or gives null when the pack has no such file. */
    @FunctionalInterface
    public interface ResourcesSupplier {
        InputStream open(String path) throws IOException;
    }
}
