/*
 * Fabric client entry point that builds one ZentaTecService from the game directory's
 * resourcepacks, cache and config paths, runs a first scan, and logs how many packs were reported.
 * prepareForReload rescans and then passes the overlay state to OverlayPackController. An atomic
 * flag makes any overlapping call return at once instead of running a second scan. service()
 * returns the instance, or throws if initialization has not happened yet.
 */
package dev.zentatec;

import dev.zentatec.compat.ZentaTecService;
import dev.zentatec.compat.ZentaTecSettings;
import dev.zentatec.compat.OverlayPackController;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.logging.Logger;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class ZentaTecClient implements ClientModInitializer {
    public static final String MOD_ID = "zentatec";
    public static final Logger LOGGER = Logger.getLogger(MOD_ID);

    private static ZentaTecService service;
    private static final AtomicBoolean PREFLIGHT_RUNNING = new AtomicBoolean(false);

    @Override
    public void onInitializeClient() {
        Path gameDirectory = FabricLoader.getInstance().getGameDir();
        service = new ZentaTecService(
                gameDirectory.resolve("resourcepacks"),
                gameDirectory.resolve("cache").resolve(MOD_ID),
                ZentaTecSettings.load(gameDirectory.resolve("config").resolve(MOD_ID + ".properties")),
                new Supplier<List<String>>() {
                    @Override
                    public List<String> get() {
                        // The supplier is called on every rescan, so each scan sees the pack
                        // selection current at that moment.
                        return OverlayPackController.selectedPackIds();
                    }
                });
        prepareForReload();
        LOGGER.info("ZentaTec found " + service.reports().size() + " incompatible resource pack(s)");
    }

    public static void prepareForReload() {
        // The call does nothing before initialization. compareAndSet claims the flag, so a call
        // made while a scan is running is dropped, not queued.
        if (service == null || !PREFLIGHT_RUNNING.compareAndSet(false, true)) {
            return;
        }
        try {
            service.rescan();
            OverlayPackController.refresh(service.overlayReady());
        } finally {
            // Resetting in finally means a scan that throws still lets later reloads run.
            PREFLIGHT_RUNNING.set(false);
        }
    }

    public static ZentaTecService service() {
        if (service == null) {
            throw new IllegalStateException("ZentaTec has not been initialized");
        }
        return service;
    }
}
