/*
 * Shows one card per pack report from the client service inside a clipped, scrollable band between
 * the header and the bottom button row. Scrolling moves an offset that is clamped against the
 * total card height. Each frame redraws every report at a y shifted by that offset and skips cards
 * outside the band. Rescan resets the offset, and Back returns to the parent screen through
 * reflective navigation.
 */
package dev.zentatec.gui;

import dev.zentatec.ZentaTecClient;
import dev.zentatec.compat.AdaptationStatus;
import dev.zentatec.compat.PackFormatVersions;
import dev.zentatec.compat.PackReport;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Native pack-compatibility dashboard.
 */
public final class ZentaTecScreen extends Screen {
    /**
     * Vertical pitch of each card in pixels; the card background only fills y+2 to y+68, which
     * leaves a gap between cards.
     */
    private static final int CARD_HEIGHT = 72;
    /**
     * Top of the list band, just below the title at y 14 and the summary at y 29.
     */
    private static final int LIST_TOP = 48;
    /**
     * Room kept under the list for the button row, which starts at height minus 28.
     */
    private static final int LIST_BOTTOM_MARGIN = 38;

    private final Screen parent;
    /**
     * Pixels the list is scrolled down, held within 0 to maximumScroll() by mouseScrolled.
     */
    private int scrollOffset;

    public ZentaTecScreen(Screen parent) {
        super(Component.translatable("zentatec.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The two 150-wide buttons are centred 8 pixels apart: rescan spans width/2-154 to
        // width/2-4, back spans width/2+4 to width/2+154.
        this.addRenderableWidget(Button.builder(Component.translatable("zentatec.rescan"), button -> {
                    ZentaTecClient.prepareForReload();
                    // The view restarts at the first card after a rescan.
                    this.scrollOffset = 0;
                })
                .bounds(this.width / 2 - 154, this.height - 28, 150, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("zentatec.back"), button -> this.onClose())
                .bounds(this.width / 2 + 4, this.height - 28, 150, 20)
                .build());
    }

    @Override
    public void onClose() {
        ScreenNavigation.show(this.minecraft, this.parent);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel unit moves 24 pixels, and a positive amount scrolls up by lowering the
        // offset; e.g. offset 30 with amount 1 gives 6, then clamped to 0..maximumScroll.
        // Returning true marks the event handled.
        this.scrollOffset = Math.max(0, Math.min(this.maximumScroll(), this.scrollOffset - (int) Math.round(verticalAmount * 24)));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 14, 0xFFFFFFFF);
        // Reports are fetched every frame, so results from a rescan appear without rebuilding the
        // screen.
        var reports = ZentaTecClient.service().reports();
        graphics.centeredText(this.font, Component.translatable("zentatec.summary", reports.size()), this.width / 2, 29, 0xFFA0A0A0);
        if (reports.isEmpty()) {
            graphics.centeredText(this.font, Component.translatable("zentatec.empty"), this.width / 2, this.height / 2 - 5, 0xFFA0A0A0);
            return;
        }
        // Clips drawing to the band from LIST_TOP to height-38, 12 pixels in from each side, so
        // part-scrolled cards are cut off instead of overlapping the header or buttons.
        graphics.enableScissor(12, LIST_TOP, this.width - 12, this.height - LIST_BOTTOM_MARGIN);
        int y = LIST_TOP - this.scrollOffset;
        for (PackReport report : reports) {
            this.renderReport(graphics, report, y);
            y += CARD_HEIGHT;
        }
        graphics.disableScissor();
    }

    private void renderReport(GuiGraphicsExtractor graphics, PackReport report, int y) {
        // Skips cards wholly outside the band; e.g. on a 240-high screen the band ends at 202, so
        // a card starting at 210 is not drawn.
        if (y + CARD_HEIGHT < LIST_TOP || y > this.height - LIST_BOTTOM_MARGIN) return;
        int left = 18;
        int right = this.width - 18;
        // Only ADAPTED gets green colours; every other status uses amber and the partial label.
        int accent = report.status() == AdaptationStatus.ADAPTED ? 0xFF305C3A : 0xFF604E24;
        int badge = report.status() == AdaptationStatus.ADAPTED ? 0xFF76E68A : 0xFFFFD166;
        graphics.fill(left, y + 2, right, y + CARD_HEIGHT - 4, 0xA0181818);
        graphics.fill(left, y + 2, left + 3, y + CARD_HEIGHT - 4, accent);
        graphics.text(this.font, report.name(), left + 10, y + 9, 0xFFFFFFFF, false);
        Component status = Component.translatable(report.status() == AdaptationStatus.ADAPTED
                ? "zentatec.status.adapted" : "zentatec.status.partial");
        // Right-aligns the badge by subtracting its rendered text width.
        graphics.text(this.font, status, right - 10 - this.font.width(status), y + 9, badge, false);
        graphics.text(this.font, Component.translatable("zentatec.source",
                        report.sourceFormat(), report.sourceVersions()),
                left + 10, y + 26, 0xFFC6C6C6, false);
        graphics.text(this.font, Component.translatable("zentatec.target",
                        PackFormatVersions.TARGET_FORMAT, PackFormatVersions.TARGET_MINECRAFT),
                left + 10, y + 39, 0xFFC6C6C6, false);
        // A positive repaired-texture count shows the panorama line with that count; zero or less
        // shows the untouched line.
        Component panoramaStatus = report.repairedTextures() > 0
                ? Component.translatable("zentatec.panorama.fixed", report.repairedTextures())
                : Component.translatable("zentatec.untouched");
        graphics.text(this.font, panoramaStatus, left + 10, y + 52, 0xFF8FA8C4, false);
    }

    private int maximumScroll() {
        // Total card height minus the visible band, floored at 0; e.g. 5 reports on a 240-high
        // screen give 360 - 154 = 206.
        return Math.max(0, ZentaTecClient.service().reports().size() * CARD_HEIGHT
                - (this.height - LIST_TOP - LIST_BOTTOM_MARGIN));
    }
}
