package dev.zentatec.compat;

import dev.zentatec.ZentaTecClient;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Inspects the title-screen panorama faces of a pack.
 *
 * <p>Repaired textures are written to a content-addressed directory under the cache root;
 * the source pack itself is never changed. Only the panorama face paths are matched.</p>
 */
public final class PanoramaPreflight {
    /**
     * Messages go to the logger named by the mod id; only decode failures are logged, at fine
     * level.
     */
    private static final Logger LOGGER = Logger.getLogger(ZentaTecClient.MOD_ID);
    /**
     * Matches only the six faces numbered 0 to 5 under any namespace, ignoring case, so a path
     * with different letter case is still accepted and keeps its own spelling.
     */
    private static final Pattern PANORAMA_PATH = Pattern.compile(
            "^assets/([^/]+)/textures/gui/title/background/panorama_([0-5])\\.png$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Images whose width times height exceeds this count are measured from their header but never
     * decoded into pixels.
     */
    private static final long MAX_DECODE_PIXELS = 64_000_000L;
    /**
     * Files larger than this are stored as empty byte arrays when read, which readImage then
     * reports as unreadable.
     */
    private static final long MAX_FILE_BYTES = 256L * 1024L * 1024L;

    private final Path cacheRoot;
    private final PanoramaFixMode fixMode;
    private final int maxTextureSize;

    public PanoramaPreflight(Path cacheRoot, PanoramaFixMode fixMode, int maxTextureSize) {
        this.cacheRoot = cacheRoot;
        this.fixMode = fixMode;
        this.maxTextureSize = maxTextureSize;
    }

    /**
     * Collects the faces from a directory or zip, fingerprints them, groups them by directory and
     * repairs each group as a whole. A pack with no matching faces returns the shared empty result
     * without touching the cache.
     */
    public Result inspect(Path pack) throws IOException {
        List<ImageAsset> assets = Files.isDirectory(pack) ? readDirectoryAssets(pack) : readZipAssets(pack);
        if (assets.isEmpty()) return Result.empty();
        // Sorting makes the hash and the reported path list independent of file-walk or zip-entry
        // order.
        Collections.sort(assets, Comparator.comparing(ImageAsset::resourcePath));
        // The cache directory is named by the hash of paths plus bytes, the fix mode and the size
        // cap. Changing any face or setting gives a new directory, and identical packs share one.
        Path packCache = cacheRoot.resolve(hash(assets) + "-" + fixMode + "-" + maxTextureSize);
        // Every face found is reported in resourcePaths, whether or not it needed repair.
        List<String> resourcePaths = new ArrayList<String>();
        Map<String, List<ImageAsset>> groups = new HashMap<String, List<ImageAsset>>();
        for (ImageAsset asset : assets) {
            resourcePaths.add(asset.resourcePath());
            // The group key is the directory part of the path, so faces under different
            // namespaces, or under different letter cases of the same directory, are checked and
            // sized separately.
            String group = asset.resourcePath().substring(0, asset.resourcePath().lastIndexOf('/'));
            List<ImageAsset> groupAssets = groups.get(group);
            if (groupAssets == null) {
                groupAssets = new ArrayList<ImageAsset>();
                groups.put(group, groupAssets);
            }
            groupAssets.add(asset);
        }
        List<String> warnings = new ArrayList<String>();
        int repaired = 0;
        for (Map.Entry<String, List<ImageAsset>> entry : groups.entrySet()) {
            repaired += repairGroup(entry.getKey(), entry.getValue(), packCache, warnings);
        }
        // The cache directory is only returned when something was written; callers can rely on
        // hasRepairs for the same test.
        if (repaired == 0) return new Result(null, 0, warnings, resourcePaths);
        return new Result(packCache, repaired, warnings, resourcePaths);
    }

    /**
     * Returns how many faces it wrote, either zero or every face in the group. One bad face causes
     * all its siblings to be rewritten at a shared size. The first loop must run before the second
     * because it stores each decoded image on its asset.
     */
    private int repairGroup(String group, List<ImageAsset> assets, Path packCache, List<String> warnings) throws IOException {
        int commonWidth = -1;
        int commonHeight = -1;
        // Starting the minimums at the cap means the crop and stretch targets can never exceed
        // maxTextureSize, even before the clamp below.
        int smallestCrop = maxTextureSize;
        int smallestLongEdge = maxTextureSize;
        int largestEdge = 1;
        // In DISABLE mode every group is rewritten regardless of content, and each face becomes a
        // 16x16 black placeholder.
        boolean needsRepair = fixMode == PanoramaFixMode.DISABLE;
        boolean hasReadableImage = false;
        for (ImageAsset asset : assets) {
            ImageData data = readImage(asset);
            asset.imageData = data;
            // An unreadable face contributes nothing to the size statistics and is later replaced
            // by a placeholder.
            if (!data.readable()) {
                needsRepair = true;
                warnings.add(asset.resourcePath() + ": PNG не читается; создана безопасная заглушка");
                continue;
            }
            hasReadableImage = true;
            smallestCrop = Math.min(smallestCrop, Math.min(data.width(), data.height()));
            smallestLongEdge = Math.min(smallestLongEdge, Math.max(data.width(), data.height()));
            largestEdge = Math.max(largestEdge, Math.max(data.width(), data.height()));
            if (data.width() != data.height()) {
                needsRepair = true;
                warnings.add(asset.resourcePath() + ": грань должна быть квадратной, найдено " + data.width() + "x" + data.height());
            }
            if (data.width() > maxTextureSize || data.height() > maxTextureSize) {
                needsRepair = true;
                warnings.add(asset.resourcePath() + ": размер превышает безопасный предел " + maxTextureSize);
            }
            // The first readable face sets the reference size, and any later face of another size
            // forces a repair without adding its own warning.
            if (commonWidth < 0) {
                commonWidth = data.width();
                commonHeight = data.height();
            } else if (commonWidth != data.width() || commonHeight != data.height()) {
                needsRepair = true;
            }
        }
        if (!needsRepair) return 0;
        // For faces 512x512 and 512x256, smallestCrop is 256, smallestLongEdge is 512 and
        // largestEdge is 512. PAD and STRETCH therefore target 512, and any other mode targets
        // 256.
        int targetSize;
        if (!hasReadableImage || fixMode == PanoramaFixMode.DISABLE) {
            targetSize = 16;
        } else if (fixMode == PanoramaFixMode.PAD) {
            targetSize = largestEdge;
        } else if (fixMode == PanoramaFixMode.STRETCH) {
            targetSize = smallestLongEdge;
        } else {
            targetSize = smallestCrop;
        }
        // Clamps the target to at least 1, so a zero or negative cap still yields a valid image
        // size.
        targetSize = Math.max(1, Math.min(targetSize, maxTextureSize));
        Files.createDirectories(packCache);
        int repaired = 0;
        for (ImageAsset asset : assets) {
            BufferedImage fixed;
            // Oversized faces were measured but left undecoded, so their image is null and they
            // also fall back to a placeholder here.
            if (fixMode == PanoramaFixMode.DISABLE || !asset.imageData.readable() || asset.imageData.image() == null) {
                fixed = placeholder(targetSize);
            } else if (fixMode == PanoramaFixMode.STRETCH) {
                fixed = stretch(asset.imageData.image(), targetSize);
            } else if (fixMode == PanoramaFixMode.PAD) {
                fixed = pad(asset.imageData.image(), targetSize);
            } else {
                fixed = centerCrop(asset.imageData.image(), targetSize);
            }
            // Each output keeps the face's resource path inside the cache directory, so the cache
            // mirrors the pack layout.
            Path output = packCache.resolve(asset.resourcePath());
            Files.createDirectories(output.getParent());
            // ImageIO.write returns false instead of throwing when no PNG writer is registered, so
            // the failure is turned into an exception here.
            if (!ImageIO.write(fixed, "PNG", output.toFile())) {
                throw new IOException("No PNG writer available for " + output);
            }
            fixed.flush();
            repaired++;
        }
        // A summary warning is added per repaired group, giving the face count, mode and final
        // square size.
        warnings.add(group + ": " + repaired + " граней подготовлено в режиме " + fixMode + " (" + targetSize + "x" + targetSize + ")");
        return repaired;
    }

    /**
     * Reads only the header first to get the size, and decodes pixels only when the size is within
     * both the pixel limit and the texture cap. Any exception during reading is logged and treated
     * as unreadable rather than failing the whole inspection.
     */
    private ImageData readImage(ImageAsset asset) {
        if (asset.bytes().length == 0 || asset.bytes().length > MAX_FILE_BYTES) {
            return ImageData.unreadable();
        }
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(asset.bytes()))) {
            // createImageInputStream can return null when no stream provider fits, and
            // getImageReaders can be empty for bytes that are not a known image format.
            if (input == null) return ImageData.unreadable();
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) return ImageData.unreadable();
            ImageReader reader = readers.next();
            try {
                // Seeking forward only and ignoring metadata is enough here because only image 0
                // is read.
                reader.setInput(input, true, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                // The multiplication is done in long, so two large header values cannot overflow
                // before being compared with the pixel limit.
                long pixels = (long) width * height;
                // Oversized images are reported by size only and never decoded.
                if (width <= 0 || height <= 0 || pixels > MAX_DECODE_PIXELS || width > maxTextureSize || height > maxTextureSize) {
                    return new ImageData(width, height, null, true);
                }
                BufferedImage image = reader.read(0);
                if (image == null) return ImageData.unreadable();
                return new ImageData(width, height, image, true);
            } finally {
                // The reader is disposed even after the early oversized return.
                reader.dispose();
            }
        } catch (Exception exception) {
            LOGGER.fine("Could not decode panorama " + asset.resourcePath() + ": " + exception.getMessage());
            return ImageData.unreadable();
        }
    }

    private static BufferedImage centerCrop(BufferedImage source, int targetSize) {
        // The crop is the source's central square on its short side, scaled to the target. A
        // 300x200 source takes the 200x200 square starting at x=50, y=0.
        int cropSize = Math.min(source.getWidth(), source.getHeight());
        // When width equals height both offsets are zero and the whole image is used.
        int sourceX = Math.max(0, (source.getWidth() - cropSize) / 2);
        int sourceY = Math.max(0, (source.getHeight() - cropSize) / 2);
        BufferedImage target = new BufferedImage(targetSize, targetSize, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = target.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(source, 0, 0, targetSize, targetSize, sourceX, sourceY, sourceX + cropSize, sourceY + cropSize, null);
        } finally {
            graphics.dispose();
        }
        return target;
    }

    /**
     * Scales the whole source to the square, so a non-square face is distorted rather than cut.
     */
    private static BufferedImage stretch(BufferedImage source, int targetSize) {
        BufferedImage target = new BufferedImage(targetSize, targetSize, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = target.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(source, 0, 0, targetSize, targetSize, null);
        } finally {
            graphics.dispose();
        }
        return target;
    }

    /**
     * Fits the source inside a black square, keeping its aspect ratio and centring it. The scale
     * is capped at 1, so small images are never enlarged. For example, a 300x200 source in a 300
     * target keeps scale 1, draws 300x200 at x=0, y=50, and leaves black bands above and below.
     */
    private static BufferedImage pad(BufferedImage source, int targetSize) {
        BufferedImage target = new BufferedImage(targetSize, targetSize, BufferedImage.TYPE_INT_ARGB);
        double scale = Math.min(1.0, Math.min((double) targetSize / source.getWidth(), (double) targetSize / source.getHeight()));
        // Rounding can reach zero for very thin images, so each drawn side is kept at least one
        // pixel.
        int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
        int x = (targetSize - width) / 2;
        int y = (targetSize - height) / 2;
        Graphics2D graphics = target.createGraphics();
        try {
            graphics.setColor(Color.BLACK);
            graphics.fillRect(0, 0, targetSize, targetSize);
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(source, x, y, width, height, null);
        } finally {
            graphics.dispose();
        }
        return target;
    }

    /**
     * Returns an opaque black square, used for unreadable, oversized or DISABLE-mode faces.
     */
    private static BufferedImage placeholder(int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setColor(Color.BLACK);
            graphics.fillRect(0, 0, size, size);
        } finally {
            graphics.dispose();
        }
        return image;
    }

    /**
     * Walks the whole tree but keeps only regular files whose relative path matches a panorama
     * face.
     */
    private static List<ImageAsset> readDirectoryAssets(Path directory) throws IOException {
        List<ImageAsset> assets = new ArrayList<ImageAsset>();
        try (Stream<Path> paths = Files.walk(directory)) {
            for (Path path : (Iterable<Path>) paths.filter(candidate -> Files.isRegularFile(candidate))::iterator) {
                // Relative paths use the platform separator, so backslashes are turned into
                // slashes before matching.
                String resourcePath = normalize(directory.relativize(path).toString());
                if (PANORAMA_PATH.matcher(resourcePath).matches()) {
                    long size = Files.size(path);
                    // The size is checked before reading, so files over the cap are never loaded
                    // into memory.
                    assets.add(new ImageAsset(resourcePath, size > MAX_FILE_BYTES ? new byte[0] : Files.readAllBytes(path)));
                }
            }
        }
        return assets;
    }

    private static List<ImageAsset> readZipAssets(Path archive) throws IOException {
        List<ImageAsset> assets = new ArrayList<ImageAsset>();
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String resourcePath = normalize(entry.getName());
                if (!entry.isDirectory() && PANORAMA_PATH.matcher(resourcePath).matches()) {
                    // getSize returns -1 when the entry size is unknown, which passes this check;
                    // readBytes then enforces the cap while streaming.
                    byte[] bytes = entry.getSize() > MAX_FILE_BYTES ? new byte[0] : readBytes(zip.getInputStream(entry));
                    assets.add(new ImageAsset(resourcePath, bytes));
                }
            }
        }
        return assets;
    }

    /**
     * Closes the given stream when done. It returns an empty array, rather than a truncated one,
     * as soon as the running total passes the cap.
     */
    private static byte[] readBytes(InputStream stream) throws IOException {
        try (InputStream input = stream;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            int total = 0;
            while ((read = input.read(buffer)) >= 0) {
                total += read;
                if (total > MAX_FILE_BYTES) return new byte[0];
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Hashes each face's path, a zero byte, and then its bytes, in sorted order. The separator
     * keeps a path and its content from running together into an ambiguous sequence. The result is
     * lowercase hex, 64 characters for SHA-256.
     */
    private static String hash(List<ImageAsset> assets) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (ImageAsset asset : assets) {
                digest.update(asset.resourcePath().getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
                digest.update(asset.bytes());
            }
            byte[] bytes = digest.digest();
            StringBuilder result = new StringBuilder(bytes.length * 2);
            for (byte value : bytes) {
                // Masking with 0xff keeps negative bytes from being sign-extended before
                // formatting.
                result.append(String.format("%02x", value & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("SHA-256 is unavailable", exception);
        }
    }

    private static String normalize(String path) {
        return path.replace('\\', '/');
    }

    /**
     * Holds one face's path and raw bytes. The mutable imageData is filled by repairGroup's first
     * loop and read by its second.
     */
    private static final class ImageAsset {
        private final String resourcePath;
        private final byte[] bytes;
        private ImageData imageData;

        private ImageAsset(String resourcePath, byte[] bytes) {
            this.resourcePath = resourcePath;
            this.bytes = bytes;
        }

        private String resourcePath() {
            return resourcePath;
        }

        private byte[] bytes() {
            return bytes;
        }
    }

    /**
     * Holds a decoded face. A readable entry with a null image means the size was known but
     * decoding was skipped; unreadable entries use -1 sizes.
     */
    private static final class ImageData {
        private final int width;
        private final int height;
        private final BufferedImage image;
        private final boolean readable;

        private ImageData(int width, int height, BufferedImage image, boolean readable) {
            this.width = width;
            this.height = height;
            this.image = image;
            this.readable = readable;
        }

        private static ImageData unreadable() {
            return new ImageData(-1, -1, null, false);
        }

        private int width() {
            return width;
        }

        private int height() {
            return height;
        }

        private BufferedImage image() {
            return image;
        }

        private boolean readable() {
            return readable;
        }
    }

    /**
     * The immutable outcome of one inspection. Its lists are copies, so later changes to the
     * builder lists do not affect it.
     */
    public static final class Result {
        /**
         * The shared result for packs with no panorama faces.
         */
        private static final Result EMPTY = new Result(null, 0, Collections.<String>emptyList(), Collections.<String>emptyList());
        private final Path cacheDirectory;
        private final int repairedTextures;
        private final List<String> warnings;
        private final List<String> resourcePaths;

        private Result(Path cacheDirectory, int repairedTextures, List<String> warnings,
                       List<String> resourcePaths) {
            this.cacheDirectory = cacheDirectory;
            this.repairedTextures = repairedTextures;
            this.warnings = Collections.unmodifiableList(new ArrayList<String>(warnings));
            this.resourcePaths = Collections.unmodifiableList(new ArrayList<String>(resourcePaths));
        }

        public static Result empty() {
            return EMPTY;
        }

        public Path cacheDirectory() {
            return cacheDirectory;
        }

        public int repairedTextures() {
            return repairedTextures;
        }

        public List<String> warnings() {
            return warnings;
        }

        public List<String> resourcePaths() {
            return resourcePaths;
        }

        /**
         * Checks both the directory and the count, so a result built with either one missing
         * reports no repairs.
         */
        public boolean hasRepairs() {
            return cacheDirectory != null && repairedTextures > 0;
        }
    }
}
