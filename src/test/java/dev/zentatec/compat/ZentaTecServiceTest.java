/*
 * Builds a ZentaTecService over a temporary resourcepacks folder, a cache folder, settings loaded
 * from config/zentatec.properties and a supplier of selected pack ids. It then checks the reports
 * a rescan produces and the overlay pack it writes. Reports cover only packs whose format differs
 * from 84, sorted by name, with source format, version text, status, change lines and repaired
 * texture counts. The overlay test changes the selection between two fresh services to show the
 * overlay being written and then removed.
 */
package dev.zentatec.compat;

import static dev.zentatec.TestPacks.FACE;
import static dev.zentatec.TestPacks.faces;
import static dev.zentatec.TestPacks.mcmeta;
import static dev.zentatec.TestPacks.pack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZentaTecServiceTest {
    /**
     * A second namespace lets the overlay test show which pack's repairs it copies.
     */
    private static final String OTHER_FACE = "assets/other/textures/gui/title/background/panorama_";

    @TempDir
    Path gameDirectory;

    /**
     * The supplier hands out this list live, and JUnit makes a new test instance per test, so each
     * test starts with nothing selected.
     */
    private final List<String> selected = new ArrayList<String>();

    private Path packs() {
        return gameDirectory.resolve("resourcepacks");
    }

    /**
     * Each call makes a new service and rescans at once, so every call sees the folders and
     * selection as they are at that moment.
     */
    private ZentaTecService service() {
        ZentaTecService service = new ZentaTecService(packs(), gameDirectory.resolve("cache/zentatec"),
                ZentaTecSettings.load(gameDirectory.resolve("config/zentatec.properties")), () -> selected);
        service.rescan();
        return service;
    }

    @Test
    void reportsPacksOfOtherFormatsSortedByName() throws IOException {
        pack(packs(), "b_old", mcmeta("\"pack_format\": 15"), Map.of());
        // min_format is given as an array here; the report below takes 3 from its first element.
        pack(packs(), "A_zip.zip", mcmeta("\"min_format\": [3, 0]"), Map.of());
        // Format 84 matches the current format, so this pack gets no report.
        pack(packs(), "current", mcmeta("\"pack_format\": 84"), faces(FACE, 256, 256));

        List<PackReport> reports = service().reports();

        assertEquals(2, reports.size());
        PackReport zip = reports.get(0);
        assertEquals("A_zip", zip.name());
        assertEquals(3, zip.sourceFormat());
        // An old format such as 3 is only PARTIAL, with an extra change line about path migration,
        // while format 15 below is ADAPTED.
        assertEquals(AdaptationStatus.PARTIAL, zip.status());
        assertTrue(zip.changes().contains("Нужна дополнительная миграция путей до формата 1.13"));
        PackReport old = reports.get(1);
        assertEquals("b_old", old.name());
        assertEquals(AdaptationStatus.ADAPTED, old.status());
        assertEquals("1.20–1.20.1", old.sourceVersions());
        assertTrue(old.changes().contains("Ресурсы переданы стандартному загрузчику Minecraft"));
    }

    @Test
    void formatRulesAndWhatIsNotAPack() throws IOException {
        // With pack_format 88 and min_format 15 together, the report gives 88 as its source
        // format.
        pack(packs(), "both", "{\"pack\": {\"pack_format\": 88, \"min_format\": 15}}", Map.of());
        // Unparseable JSON gets no report.
        pack(packs(), "broken-json", "{\"pack\": ", Map.of());
        // A pack object with no format is still reported, with format -1, and its 300x200 face
        // still gives six repairs.
        pack(packs(), "broken-fixed", "{\"pack\": {}}", faces(FACE, 300, 200));
        // Without pack.mcmeta the folder is not reported, even though its faces need repair.
        pack(packs(), "no-mcmeta", null, faces(FACE, 300, 200));
        // With no mcmeta and no files, TestPacks writes nothing, so this path does not exist on
        // disk.
        pack(packs(), "not-a-pack.txt", null, Map.of());
        // A folder with the overlay's name is skipped even though its format is old.
        pack(packs(), ZentaTecService.OVERLAY_DIRECTORY_NAME, mcmeta("\"pack_format\": 15"), Map.of());

        List<PackReport> reports = service().reports();

        // Only both and broken-fixed are reported, and both sorts first.
        assertEquals(2, reports.size());
        PackReport fixed = reports.get(1);
        assertEquals("broken-fixed", fixed.name());
        assertEquals(-1, fixed.sourceFormat());
        assertEquals("неизвестная версия", fixed.sourceVersions());
        assertEquals(6, fixed.repairedTextures());
        PackReport newer = reports.get(0);
        assertEquals(88, newer.sourceFormat());
        // A format newer than 84 is PARTIAL and gets its own change line.
        assertEquals(AdaptationStatus.PARTIAL, newer.status());
        assertTrue(newer.changes().contains("Новые возможности будут проигнорированы старым клиентом"));
    }

    @Test
    void describesFormatsOutsideTheTable() {
        // 84 maps to a named range, while 0 has no known version, 50 falls between table entries
        // and 100 lies past the newest; each of these gets its own text.
        assertEquals("26.1–26.1.2", PackFormatVersions.describe(84));
        assertEquals("неизвестная версия", PackFormatVersions.describe(0));
        assertEquals("промежуточная старая версия", PackFormatVersions.describe(50));
        assertEquals("версия новее 26.1", PackFormatVersions.describe(100));
    }

    @Test
    void overlayHoldsTheSelectedPacksRepairsUntilALaterPackShipsTheSameFaces() throws IOException {
        // The first pack is selected and has a broken minecraft face set. other.zip is unselected
        // and broken only in the other namespace; fixed is unselected, format 84, with square
        // minecraft faces.
        pack(packs(), "broken", mcmeta("\"pack_format\": 15"), faces(FACE, 300, 200));
        pack(packs(), "other.zip", mcmeta("\"pack_format\": 15"), faces(OTHER_FACE, 300, 200));
        pack(packs(), "fixed", mcmeta("\"pack_format\": 84"), faces(FACE, 256, 256));
        Path overlay = packs().resolve(ZentaTecService.OVERLAY_DIRECTORY_NAME);
        selected.add("file/broken");

        // The overlay holds the selected pack's repaired minecraft face but nothing from
        // other.zip, which is not selected.
        assertTrue(service().overlayReady());
        assertTrue(Files.isRegularFile(overlay.resolve(FACE + "0.png")));
        assertFalse(Files.exists(overlay.resolve(OTHER_FACE + "0.png")));
        String metadata = Files.readString(overlay.resolve("pack.mcmeta"), StandardCharsets.UTF_8);
        // The overlay's pack.mcmeta pins both min_format and max_format to 84.
        assertTrue(metadata.contains("\"min_format\": 84") && metadata.contains("\"max_format\": 84"), metadata);

        // fixed now comes after broken in the selection and supplies square faces under the same
        // prefix, so a fresh service reports no overlay and its folder is gone.
        selected.add("file/fixed");
        assertFalse(service().overlayReady());
        assertFalse(Files.exists(overlay));
    }
}
