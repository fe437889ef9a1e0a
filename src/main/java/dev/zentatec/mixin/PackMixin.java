/*
 * Lets client resource packs load as compatible whatever format they declare. When
 * Pack.readMetaAndCreate stores its first Pack.Metadata local, a client-resource pack marked
 * anything but COMPATIBLE gets a copy of that metadata with COMPATIBLE in its place, keeping
 * description, requested features and overlays.
 */
package dev.zentatec.mixin;

import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Pack.class)
public abstract class PackMixin {
    @ModifyVariable(method = "readMetaAndCreate", at = @At("STORE"), ordinal = 0)
    private static Pack.Metadata zentatec$adaptClientResourceMetadata(
            Pack.Metadata metadata,
            PackLocationInfo location,
            Pack.ResourcesSupplier resources,
            PackType packType,
            PackSelectionConfig selectionConfig
    ) {
        // Null metadata, other pack types and packs that are already compatible pass through
        // unchanged.
        if (metadata == null || packType != PackType.CLIENT_RESOURCES
                || metadata.compatibility() == PackCompatibility.COMPATIBLE) {
            return metadata;
        }
        return new Pack.Metadata(
                metadata.description(),
                PackCompatibility.COMPATIBLE,
                metadata.requestedFeatures(),
                metadata.overlays()
        );
    }
}
