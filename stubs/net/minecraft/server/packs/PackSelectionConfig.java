// Stand-in for Minecraft's PackSelectionConfig: whether a pack must stay selected.
package net.minecraft.server.packs;

public record PackSelectionConfig(boolean required) {
}
