/*
 * Panorama repair choices, read from the panorama_mode setting.
 */
package dev.zentatec.compat;

public enum PanoramaFixMode {
    CENTER_CROP,
    STRETCH,
    PAD,
    DISABLE
}
