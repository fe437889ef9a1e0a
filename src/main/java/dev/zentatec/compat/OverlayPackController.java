/*
 * Connects the service to the running client. It reads the current resource pack selection and
 * rewrites both the repository selection and the saved options, so that the generated overlay pack
 * appears last in each list only when it is enabled. Each method returns without effect, or with
 * an empty list, when the client, repository or options are not available yet.
 */
package dev.zentatec.compat;

import static dev.zentatec.compat.ZentaTecService.OVERLAY_PACK_ID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.server.packs.repository.PackRepository;

public final class OverlayPackController {
    private OverlayPackController() {
    }

    public static List<String> selectedPackIds() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getResourcePackRepository() == null) {
            // A fresh mutable list is returned here, as on the normal path, so callers get the
            // same kind of result either way.
            return new ArrayList<String>();
        }
        return new ArrayList<String>(minecraft.getResourcePackRepository().getSelectedIds());
    }

    public static void refresh(boolean enableOverlay) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        PackRepository repository = minecraft.getResourcePackRepository();
        Options options = minecraft.options;
        if (repository == null || options == null) {
            return;
        }

        // The selection is captured, with any overlay id removed, before reload(), and is
        // reapplied afterwards.
        List<String> selected = withoutOverlay(repository.getSelectedIds());
        repository.reload();
        if (enableOverlay) {
            // The overlay is appended, so it comes after every pack the user selected.
            selected.add(OVERLAY_PACK_ID);
        }
        repository.setSelected(selected);

        options.resourcePacks = withoutOverlay(options.resourcePacks);
        // The overlay id is also removed from the incompatible list and never added back there.
        options.incompatibleResourcePacks = withoutOverlay(options.incompatibleResourcePacks);
        if (enableOverlay) {
            options.resourcePacks.add(OVERLAY_PACK_ID);
        }
        options.save();
    }

    /**
     * Returns a new list in the original order with every overlay id removed. Null input gives an
     * empty list.
     */
    private static List<String> withoutOverlay(Collection<String> values) {
        List<String> result = new ArrayList<String>();
        if (values != null) {
            for (String value : values) {
                if (!OVERLAY_PACK_ID.equals(value)) {
                    result.add(value);
                }
            }
        }
        return result;
    }
}
