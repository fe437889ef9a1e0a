// Stand-in for Minecraft's PackLocationInfo: where a pack comes from, by its id.
package net.minecraft.server.packs;

public record PackLocationInfo(String id) {
}
