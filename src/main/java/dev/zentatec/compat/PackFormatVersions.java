/*
 * Turns a pack format number into readable Minecraft version text. The target format and version
 * are read once, at class load, from a bundled build.properties. A missing resource, an unreadable
 * stream or a non-numeric target format makes class initialization fail, and then every use of the
 * class fails. describe first looks in a fixed table, then falls back to general labels based on
 * how the number compares with the target.
 */
package dev.zentatec.compat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class PackFormatVersions {
    public static final int TARGET_FORMAT;
    public static final String TARGET_MINECRAFT;

    private static final Map<Integer, String> VERSIONS;

    static {
        Properties build = new Properties();
        InputStream stream = PackFormatVersions.class.getResourceAsStream(
                "/assets/zentatec/build.properties");
        if (stream == null) {
            throw new IllegalStateException("Missing ZentaTec build.properties");
        }
        try {
            build.load(stream);
            stream.close();
        } catch (IOException exception) {
            throw new ExceptionInInitializerError(exception);
        }
        // parseInt throws if the property is missing or not a number.
        TARGET_FORMAT = Integer.parseInt(build.getProperty("target_pack_format"));
        TARGET_MINECRAFT = build.getProperty("minecraft_version");

        // Numbers missing from the table, such as 10 or 11, have no entry and fall through to the
        // labels in describe.
        Map<Integer, String> versions = new HashMap<Integer, String>();
        versions.put(1, "1.6.1–1.8.9");
        versions.put(2, "1.9–1.10.2");
        versions.put(3, "1.11–1.12.2");
        versions.put(4, "1.13–1.14.4");
        versions.put(5, "1.15–1.16.1");
        versions.put(6, "1.16.2–1.16.5");
        versions.put(7, "1.17–1.17.1");
        versions.put(8, "1.18–1.18.2");
        versions.put(9, "1.19–1.19.2");
        versions.put(12, "1.19.3");
        versions.put(13, "1.19.4");
        versions.put(15, "1.20–1.20.1");
        versions.put(18, "1.20.2");
        versions.put(22, "1.20.3–1.20.4");
        versions.put(32, "1.20.5–1.20.6");
        versions.put(34, "1.21–1.21.1");
        versions.put(42, "1.21.2–1.21.3");
        versions.put(46, "1.21.4");
        versions.put(55, "1.21.5");
        versions.put(63, "1.21.6");
        versions.put(64, "1.21.7–1.21.8");
        versions.put(69, "1.21.9–1.21.10");
        versions.put(75, "1.21.11");
        versions.put(84, "26.1–26.1.2");
        versions.put(88, "26.2");
        VERSIONS = Collections.unmodifiableMap(versions);
    }

    private PackFormatVersions() {
    }

    /**
     * Example with TARGET_FORMAT 34: 15 is found in the table; 10 has no entry and is below 34, so
     * it gets the older-version label; -1, which the service passes when no format was found, gets
     * the unknown label; 100 gets "newer than" the target version.
     */
    public static String describe(int format) {
        String exact = VERSIONS.get(format);
        if (exact != null) {
            return exact;
        }
        if (format < 1) {
            return "неизвестная версия";
        }
        if (format < TARGET_FORMAT) {
            return "промежуточная старая версия";
        }
        return "версия новее " + TARGET_MINECRAFT;
    }
}
