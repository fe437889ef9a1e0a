/*
 * The two adaptation outcomes that a pack report can carry.
 */
package dev.zentatec.compat;

public enum AdaptationStatus {
    ADAPTED,
    PARTIAL
}
