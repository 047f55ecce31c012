/*
 * Shows a pack release update as a modal Minecraft screen: current and target base and DLC
 * versions, a scrollable markdown changelog, a status or warning line, and buttons to download,
 * open the modpack page, skip, or skip this update. A null server entry selects the client side;
 * otherwise the server side is used. init forces a changelog build. render calls relayoutChangelog
 * every frame, which rebuilds the lines only when the language or box geometry changes. A download
 * runs on a worker thread that writes the volatile progress fields read by render, and its result
 * comes back on the client thread through finishDownload.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateClient;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class DlcPackReleaseUpdateScreen extends Screen {
    private static final int TEXT_COLOR = 0xC8C8C8;
    private static final int LABEL_COLOR = 0xDCDCDC;
    private static final int VERSION_COLOR = 0x7FD0FF;
    private static final int SECTION_COLOR = 0x93D9FF;
    private static final int WARNING_COLOR = 0xD7B56D;
    /**
     * Moves the header, the changelog box and its bottom edge up together by 30 pixels, so all
     * vertical positions stay consistent with one another.
     */
    private static final int CONTENT_Y_OFFSET = -30;
    private static final int PANEL_BG = 0xAA121519;
    private static final int PANEL_BORDER = 0xFF2A2F36;

    private final Screen parent;
    /**
     * Never null after construction, because the constructor puts an empty CheckResult in place of
     * a null one.
     */
    private final DlcPackReleaseUpdateService.CheckResult checkResult;
    private final DlcServerEntry serverEntry;
    private final DlcPackReleaseUpdateService.Side side;
    private final boolean allowSkipThisUpdate;

    private Button openButton;
    private Button downloadButton;
    private Button skipThisUpdateButton;
    private Button skipButton;

    /**
     * Volatile because the worker thread writes progress and statusText through onProgress while
     * the client thread reads them in render.
     */
    private volatile boolean downloading;
    private volatile float progress;
    private volatile String statusText = "";
    private volatile String errorText = "";
    /**
     * The worker polls this through cancelRequested::get. startDownload resets it and a second
     * press of the download button sets it.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);

    /**
     * Rebuilt by rebuildChangelogLines. Every entry keeps its pixel height, so drawing, hit
     * testing and maxScroll all walk the same list and agree on positions.
     */
    private final List<ChangelogLine> changelogLines = new ArrayList<>();
    private int changelogLeft;
    private int changelogRight;
    private int changelogTop;
    private int changelogBottom;
    private int changelogWidth;
    /**
     * Pixels scrolled from the top of the changelog, held within 0..maxScroll by every handler
     * that changes it.
     */
    private int scrollOffset;
    private int maxScroll;
    private int visibleHeight;
    private int totalContentHeight;

    private int scrollbarX;
    private int scrollbarTop;
    private int scrollbarBottom;
    /**
     * Set only in drawScrollBar, so the drag math in updateScrollFromDrag and mouseDragged uses
     * the knob size from the last drawn frame.
     */
    private int scrollbarHeight;
    private boolean draggingScrollbar;
    private int dragStartY;
    private int dragStartScroll;
    private String changelogLang = "";

    public DlcPackReleaseUpdateScreen(Screen parent, DlcPackReleaseUpdateService.CheckResult checkResult) {
        this(parent, checkResult, null, false);
    }

    public DlcPackReleaseUpdateScreen(Screen parent, DlcPackReleaseUpdateService.CheckResult checkResult, boolean allowSkipThisUpdate) {
        this(parent, checkResult, null, allowSkipThisUpdate);
    }

    public DlcPackReleaseUpdateScreen(Screen parent, DlcPackReleaseUpdateService.CheckResult checkResult, DlcServerEntry serverEntry) {
        this(parent, checkResult, serverEntry, false);
    }

    /**
     * The primary constructor, which the other three call. Passing a server entry makes downloads
     * target the server instead of the local client.
     */
    public DlcPackReleaseUpdateScreen(Screen parent, DlcPackReleaseUpdateService.CheckResult checkResult, DlcServerEntry serverEntry, boolean allowSkipThisUpdate) {
        super(Component.translatable("dlc_manager.pack_update.title"));
        this.parent = parent;
        this.checkResult = checkResult == null ? new DlcPackReleaseUpdateService.CheckResult() : checkResult;
        this.serverEntry = serverEntry;
        this.side = serverEntry == null
                ? DlcPackReleaseUpdateService.Side.CLIENT
                : DlcPackReleaseUpdateService.Side.SERVER;
        this.allowSkipThisUpdate = allowSkipThisUpdate;
    }

    @Override
    protected void init() {
        // Forced because init runs again after a resize, and the wrap width and box position
        // depend on the new width and height.
        relayoutChangelog(true);
        // The skip-this-update button appears only when the caller allows it and the screen is for
        // the client side.
        boolean showSkipThis = allowSkipThisUpdate && side == DlcPackReleaseUpdateService.Side.CLIENT;
        int buttonWidth = showSkipThis ? 100 : 120;
        int buttonHeight = 20;
        int spacing = 6;
        int buttonCount = showSkipThis ? 4 : 3;
        // With four buttons this is 4*100 + 3*6 = 418 pixels; with three it is 3*120 + 2*6 = 372.
        // startX then centres the row.
        int totalWidth = buttonWidth * buttonCount + spacing * (buttonCount - 1);
        int startX = this.width / 2 - totalWidth / 2;
        int y = this.height - 40;

        // Download takes the first slot and open-modpack the second, even though open is built
        // first.
        openButton = Button.builder(Component.translatable("dlc_manager.pack_update.open_modpack"), button -> openModpackUrl())
                .bounds(startX + buttonWidth + spacing, y, buttonWidth, buttonHeight)
                .build();

        downloadButton = Button.builder(Component.translatable("dlc_manager.pack_update.download"), button -> onDownloadButton())
                .bounds(startX, y, buttonWidth, buttonHeight)
                .build();

        // The third slot holds either skip-this-update or plain skip, depending on showSkipThis.
        int thirdX = startX + (buttonWidth + spacing) * 2;
        if (showSkipThis) {
            skipThisUpdateButton = Button.builder(Component.translatable("dlc_manager.self_update.skip_this_update"), button -> skipThisUpdate())
                    .bounds(thirdX, y, buttonWidth, buttonHeight)
                    .build();
            skipButton = Button.builder(Component.translatable("dlc_manager.pack_update.skip"), button -> Minecraft.getInstance().setScreen(parent))
                    .bounds(startX + (buttonWidth + spacing) * 3, y, buttonWidth, buttonHeight)
                    .build();
        } else {
            skipThisUpdateButton = null;
            skipButton = Button.builder(Component.translatable("dlc_manager.pack_update.skip"), button -> Minecraft.getInstance().setScreen(parent))
                    .bounds(thirdX, y, buttonWidth, buttonHeight)
                    .build();
        }

        addRenderableWidget(openButton);
        addRenderableWidget(downloadButton);
        if (skipThisUpdateButton != null) {
            addRenderableWidget(skipThisUpdateButton);
        }
        addRenderableWidget(skipButton);

        // Sets the initial active state and download label from checkResult before the first
        // frame.
        updateButtons();
    }

    /**
     * Records the skip through the service for this result and side, then goes back to the parent
     * screen.
     */
    private void skipThisUpdate() {
        DlcPackReleaseUpdateService.skipPromptForUpdate(checkResult, side);
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        // Runs every frame, so the labels and active flags follow the downloading flag without any
        // other hook.
        updateButtons();
        relayoutChangelog(false);

        int centerX = this.width / 2;
        // For example, a height of 240 gives 120 - 78 - 30 = 12 for the title line.
        int y = this.height / 2 - 78 + CONTENT_Y_OFFSET;

        guiGraphics.drawCenteredString(this.font, this.title, centerX, y, 0xFFFFFF);
        y += 20;

        // drawCenteredVersionLine returns y unchanged, so the caller adds the line spacing itself.
        y = drawCenteredVersionLine(guiGraphics, centerX, y, Component.translatable("dlc_manager.pack_update.base").getString(), checkResult.currentBase, checkResult.targetBase);
        y += 14;
        y = drawCenteredVersionLine(guiGraphics, centerX, y, Component.translatable("dlc_manager.pack_update.dlc").getString(), checkResult.currentDlc, checkResult.targetDlc);
        y += 16;

        y = renderChangelog(guiGraphics, y);

        // Only one status block shows, in this order: download progress, then error text, then the
        // unreachable-latest warning, then the missing-asset notice.
        if (downloading) {
            guiGraphics.drawCenteredString(this.font, statusText == null ? "" : statusText, centerX, y, 0xE6E6E6);
            y += 14;
            drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, progress);
            // The value is clamped before scaling, so a progress of 0.456 shows as 46 and anything
            // outside 0..1 shows as 0 or 100.
            int percent = Math.round(Math.max(0.0F, Math.min(1.0F, progress)) * 100.0F);
            guiGraphics.drawCenteredString(this.font, percent + "%", centerX, y + 12, TEXT_COLOR);
            y += 26;
        } else if (errorText != null && !errorText.isBlank()) {
            guiGraphics.drawCenteredString(this.font, errorText, centerX, y, 0xFF7777);
        } else if (checkResult.hasLatestGap()) {
            // When a partial download is possible, the warning names the reachable base and DLC
            // versions, normalized so blanks read as 1.0.0.
            Component warning = checkResult.canDownload()
                    ? Component.translatable("dlc_manager.pack_update.latest_unreachable", normalizeVersion(checkResult.downloadBase), normalizeVersion(checkResult.downloadDlc))
                    : Component.translatable("dlc_manager.pack_update.latest_unreachable_no_download");
            guiGraphics.drawCenteredString(this.font, warning, centerX, y, WARNING_COLOR);
            y += 12;
            if (checkResult.canDownload()) {
                guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.pack_update.partial_download_hint"), centerX, y, WARNING_COLOR);
            } else {
                guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.pack_update.asset_missing"), centerX, y, WARNING_COLOR);
            }
        } else if (!checkResult.canDownload()) {
            guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.pack_update.asset_missing"), centerX, y, WARNING_COLOR);
        }

        // Widgets are drawn last so the buttons sit above the text and panel.
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws the heading at y, but the panel itself sits at the box set by relayoutChangelog. The
     * next y is taken from changelogBottom rather than from the heading position.
     */
    private int renderChangelog(GuiGraphics guiGraphics, int y) {
        if (changelogLines.isEmpty()) {
            return y;
        }

        guiGraphics.drawString(this.font, Component.translatable("dlc_manager.update.changelog_tooltip_title"), changelogLeft, y, 0xE6E6E6, false);
        y += 12;

        drawChangelogPanel(guiGraphics);
        return changelogBottom + 8;
    }

    private void drawChangelogPanel(GuiGraphics guiGraphics) {
        // The background reaches 6 pixels beyond the content box. The four following fills draw a
        // 1-pixel border along its outer edge.
        guiGraphics.fill(changelogLeft - 6, changelogTop - 6, changelogRight + 6, changelogBottom + 6, PANEL_BG);
        guiGraphics.fill(changelogLeft - 6, changelogTop - 6, changelogRight + 6, changelogTop - 5, PANEL_BORDER);
        guiGraphics.fill(changelogLeft - 6, changelogBottom + 5, changelogRight + 6, changelogBottom + 6, PANEL_BORDER);
        guiGraphics.fill(changelogLeft - 6, changelogTop - 6, changelogLeft - 5, changelogBottom + 6, PANEL_BORDER);
        guiGraphics.fill(changelogRight + 5, changelogTop - 6, changelogRight + 6, changelogBottom + 6, PANEL_BORDER);

        // Starting above the box by scrollOffset gives scrolled-off lines negative positions;
        // those lines are skipped or clipped.
        int textY = changelogTop - scrollOffset;
        // Clips everything drawn to the content box until disableScissor in the finally block.
        guiGraphics.enableScissor(changelogLeft, changelogTop, changelogRight, changelogBottom);
        try {
            for (ChangelogLine line : changelogLines) {
                // A rule is drawn only when its midpoint falls inside the box, but it still uses
                // up its height so later lines stay aligned.
                if (line.hr) {
                    int hrY = textY + line.height / 2;
                    if (hrY >= changelogTop && hrY <= changelogBottom - 1) {
                        guiGraphics.fill(changelogLeft, hrY, changelogRight, hrY + 1, 0xFF5A5A5A);
                    }
                    textY += line.height;
                    continue;
                }
                if (line.empty) {
                    textY += line.height;
                    continue;
                }
                // A line that would extend past the bottom edge is skipped entirely, while one
                // that only partly leaves the top is drawn and clipped by the scissor. For
                // example, with bottom 150, a 11-pixel line at y 140 is skipped.
                if (textY > changelogBottom - line.height || textY + line.height < changelogTop) {
                    textY += line.height;
                    continue;
                }

                // Under a scaled pose, the coordinates are divided by the scale. At scale 1.5, x
                // 40 becomes 26, which renders at about 39.
                if (line.scale > 1.0F) {
                    guiGraphics.pose().pushPose();
                    guiGraphics.pose().scale(line.scale, line.scale, 1.0F);
                    guiGraphics.drawString(this.font, line.sequence,
                            (int) (changelogLeft / line.scale),
                            (int) (textY / line.scale),
                            line.color, false);
                    guiGraphics.pose().popPose();
                } else {
                    guiGraphics.drawString(this.font, line.sequence, changelogLeft, textY, line.color, false);
                }
                textY += line.height;
            }
        } finally {
            // In finally so the scissor is released even if drawing a line throws.
            guiGraphics.disableScissor();
        }

        // The scroll bar is drawn after the scissor is released because it sits on the right edge
        // of the box.
        drawScrollBar(guiGraphics);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape is ignored during a download, and onClose likewise refuses to close, so the
        // finishing callback always finds this screen in charge.
        return !downloading;
    }

    @Override
    public void onClose() {
        if (!downloading) {
            super.onClose();
        }
    }

    private void openModpackUrl() {
        // Surrounding whitespace is trimmed, and a missing or blank URL makes the button do
        // nothing.
        String url = checkResult.modpackUrl == null ? "" : checkResult.modpackUrl.trim();
        if (url.isBlank()) {
            return;
        }
        Util.getPlatform().openUri(url);
    }

    /**
     * Shows null or blank versions as 1.0.0. sameTransition uses the same mapping, so a blank
     * version and an explicit 1.0.0 compare equal.
     */
    private String normalizeVersion(String value) {
        if (value == null || value.isBlank()) {
            return "1.0.0";
        }
        return value;
    }

    private int drawCenteredVersionLine(GuiGraphics guiGraphics, int centerX, int y, String prefix, String current, String target) {
        String prefixText = prefix + " ";
        String versionText = formatVersionLineValue(current, target);
        // Measures both parts so the whole line is centred, with the label drawn in LABEL_COLOR
        // and the versions right after it in VERSION_COLOR.
        int totalWidth = this.font.width(prefixText) + this.font.width(versionText);
        int x = centerX - totalWidth / 2;
        guiGraphics.drawString(this.font, prefixText, x, y, LABEL_COLOR, false);
        guiGraphics.drawString(this.font, versionText, x + this.font.width(prefixText), y, VERSION_COLOR, false);
        return y;
    }

    /**
     * For example, 1.2.0 and 1.3.0 give "1.2.0 -> 1.3.0", while equal or both blank values give a
     * single version.
     */
    private String formatVersionLineValue(String current, String target) {
        String from = normalizeVersion(current);
        String to = normalizeVersion(target);
        if (!from.equals(to)) {
            return from + " -> " + to;
        }
        return from;
    }

    /**
     * Recomputes the box every call and rebuilds the lines only on change. For example, 427x240
     * gives left 40, right 387, top 86, bottom max(146, 150) = 150, and a wrap width of 327. The
     * wrap width is 20 less than the box, which leaves room for the scroll bar.
     */
    private void relayoutChangelog(boolean force) {
        String language = CrossPlatformRuntime.languageCode();
        int nextLeft = 40;
        int nextRight = Math.max(nextLeft + 120, this.width - 40);
        int nextTop = this.height / 2 - 4 + CONTENT_Y_OFFSET;
        int nextBottom = Math.max(nextTop + 60, this.height - 60 + CONTENT_Y_OFFSET);
        int nextWidth = Math.max(120, nextRight - nextLeft - 20);

        // The language is part of the check because each step's changelog text is resolved per
        // language.
        boolean changed = force
                || !language.equals(changelogLang)
                || nextLeft != changelogLeft
                || nextRight != changelogRight
                || nextTop != changelogTop
                || nextBottom != changelogBottom
                || nextWidth != changelogWidth;

        changelogLeft = nextLeft;
        changelogRight = nextRight;
        changelogTop = nextTop;
        changelogBottom = nextBottom;
        changelogWidth = nextWidth;
        // The 4-pixel bar sits inside the last 4 pixels of the box, over the right part of the
        // 20-pixel margin left by the wrap width.
        scrollbarX = changelogRight - 4;
        scrollbarTop = changelogTop;
        scrollbarBottom = changelogBottom;
        // visibleHeight has a floor of 10 so maxScroll stays meaningful on a very small window.
        visibleHeight = Math.max(10, changelogBottom - changelogTop);

        if (changed) {
            changelogLang = language;
            rebuildChangelogLines(language);
        }
    }

    /**
     * Builds the reachable steps first. Any unreachable steps follow under a warning heading. Then
     * the line heights are summed and the scroll position is clamped against the new content size.
     */
    private void rebuildChangelogLines(String language) {
        changelogLines.clear();
        int lineStep = this.font.lineHeight + 2;

        List<DlcPackReleaseUpdateService.ReleaseStep> downloadableSteps = checkResult.steps == null ? List.of() : checkResult.steps;
        appendChangelogSteps(downloadableSteps, language, lineStep);

        List<DlcPackReleaseUpdateService.ReleaseStep> unreachableSteps = resolveUnreachableSteps(downloadableSteps);
        if (!unreachableSteps.isEmpty()) {
            // The spacer goes in only when reachable steps came before, so the warning heading
            // never starts with a blank line.
            if (!changelogLines.isEmpty()) {
                changelogLines.add(ChangelogLine.empty(lineStep));
            }
            for (FormattedCharSequence line : this.font.split(Component.translatable("dlc_manager.pack_update.unreachable_changelog"), changelogWidth)) {
                changelogLines.add(ChangelogLine.text(line, WARNING_COLOR, 1.0F, lineStep));
            }
            changelogLines.add(ChangelogLine.empty(lineStep));
            appendChangelogSteps(unreachableSteps, language, lineStep);
        }

        totalContentHeight = 0;
        for (ChangelogLine line : changelogLines) {
            totalContentHeight += line.height;
        }
        // For example, 300 pixels of content in a 64-pixel box gives a maxScroll of 236. Content
        // that fits gives 0.
        maxScroll = Math.max(0, totalContentHeight - visibleHeight);
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
        // When the content fits, the view snaps back to the top.
        if (maxScroll <= 0) {
            scrollOffset = 0;
        }
    }

    /**
     * Each step adds its transition header in SECTION_COLOR, then its markdown body wrapped to
     * changelogWidth, then one spacer. The spacer is left out after the last index.
     */
    private void appendChangelogSteps(List<DlcPackReleaseUpdateService.ReleaseStep> steps, String language, int lineStep) {
        if (steps == null || steps.isEmpty()) {
            return;
        }
        for (int stepIndex = 0; stepIndex < steps.size(); stepIndex++) {
            DlcPackReleaseUpdateService.ReleaseStep step = steps.get(stepIndex);
            if (step == null) {
                continue;
            }
            String transition = formatTransition(step);
            for (FormattedCharSequence line : this.font.split(Component.literal(transition), changelogWidth)) {
                changelogLines.add(ChangelogLine.text(line, SECTION_COLOR, 1.0F, lineStep));
            }

            // The step gives its changelog text for the active language. A null or blank body
            // leaves only the header.
            String body = step.resolveChangelog(language);
            if (body != null && !body.isBlank()) {
                for (FormattedCharSequence line : DlcMarkdownRenderer.wrapMarkdown(this.font, body.trim(), changelogWidth)) {
                    // A rule line becomes a height-only entry and is drawn as a horizontal line,
                    // not as text.
                    if (DlcMarkdownRenderer.isHrLine(line)) {
                        changelogLines.add(ChangelogLine.hr(lineStep));
                        continue;
                    }
                    // Heading lines get a larger scale and taller height from the renderer, and
                    // both are stored so drawing and click mapping use the same values.
                    float scale = DlcMarkdownRenderer.getHeadingScale(this.font, line, changelogWidth);
                    int height = DlcMarkdownRenderer.getLineHeight(this.font, line, lineStep, changelogWidth);
                    changelogLines.add(ChangelogLine.text(line, TEXT_COLOR, scale, height));
                }
            }

            if (stepIndex < steps.size() - 1) {
                changelogLines.add(ChangelogLine.empty(lineStep));
            }
        }
    }

    private List<DlcPackReleaseUpdateService.ReleaseStep> resolveUnreachableSteps(List<DlcPackReleaseUpdateService.ReleaseStep> downloadableSteps) {
        List<DlcPackReleaseUpdateService.ReleaseStep> fullSteps = checkResult.fullSteps == null ? List.of() : checkResult.fullSteps;
        // With no full step list, or no gap to the latest release, nothing counts as unreachable.
        if (fullSteps.isEmpty() || !checkResult.hasLatestGap()) {
            return List.of();
        }
        // Skip the leading steps shared with the downloadable path; the rest cannot be reached.
        int index = 0;
        // Compares index by index and stops at the first mismatch or at the end of either list.
        // For example, full A,B,C,D against downloadable A,B returns C,D.
        while (index < fullSteps.size()
                && downloadableSteps != null
                && index < downloadableSteps.size()
                && sameTransition(fullSteps.get(index), downloadableSteps.get(index))) {
            index++;
        }
        if (index >= fullSteps.size()) {
            return List.of();
        }
        // subList returns a view backed by fullSteps, read once while the lines are built.
        return fullSteps.subList(index, fullSteps.size());
    }

    /**
     * A null on either side counts as different, which ends the shared prefix in
     * resolveUnreachableSteps.
     */
    private boolean sameTransition(DlcPackReleaseUpdateService.ReleaseStep left, DlcPackReleaseUpdateService.ReleaseStep right) {
        if (left == null || right == null) {
            return false;
        }
        return normalizeVersion(left.oldBase).equals(normalizeVersion(right.oldBase))
                && normalizeVersion(left.oldDlc).equals(normalizeVersion(right.oldDlc))
                && normalizeVersion(left.newBase).equals(normalizeVersion(right.newBase))
                && normalizeVersion(left.newDlc).equals(normalizeVersion(right.newDlc));
    }

    /**
     * For example, old base 1.0.0 with a null old DLC, going to 1.1.0 and 2.0, gives "1.0.0+1.0.0
     * -> 1.1.0+2.0".
     */
    private String formatTransition(DlcPackReleaseUpdateService.ReleaseStep step) {
        return normalizeVersion(step.oldBase) + "+" + normalizeVersion(step.oldDlc)
                + " -> "
                + normalizeVersion(step.newBase) + "+" + normalizeVersion(step.newDlc);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return handleMouseScrolled(delta);
    }

    /**
     * Only the vertical delta scrolls the changelog.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        return handleMouseScrolled(deltaY);
    }

    /**
     * Returns false when there is nothing to scroll, so the event passes on. A positive delta
     * moves toward the top. With a font height of 9, one notch moves 11 pixels.
     */
    private boolean handleMouseScrolled(double delta) {
        if (maxScroll <= 0) {
            return false;
        }
        int step = this.font.lineHeight + 2;
        scrollOffset -= (int) Math.round(delta * step);
        if (scrollOffset < 0) {
            scrollOffset = 0;
        } else if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Walks the lines with the same running y as drawing to find the one under the cursor.
        // Rules and spacers use up height but cannot be clicked.
        if (button == 0 && isOverChangelogContent(mouseX, mouseY)) {
            int textY = changelogTop - scrollOffset;
            for (ChangelogLine line : changelogLines) {
                if (line.hr || line.empty) {
                    textY += line.height;
                    continue;
                }
                if (mouseY >= textY && mouseY < textY + line.height) {
                    int relX = (int) mouseX - changelogLeft;
                    // The hit width is the text width times the scale, and relX is divided by the
                    // scale again so the style lookup works in unscaled font pixels.
                    int maxWidth = Math.round(this.font.width(line.sequence) * line.scale);
                    if (relX >= 0 && relX <= maxWidth) {
                        int styleX = line.scale > 1.0F ? (int) (relX / line.scale) : relX;
                        Style style = findStyleAt(line.sequence, styleX);
                        if (style != null && this.handleComponentClicked(style)) {
                            return true;
                        }
                    }
                    // Stops after the line under the cursor even if nothing was clicked, so the
                    // scroll bar check below still runs.
                    break;
                }
                textY += line.height;
            }
        }

        // A click on the bar first jumps the knob centre to the cursor, then records the start
        // point that mouseDragged measures from.
        if (button == 0 && isOverScrollbar(mouseX, mouseY)) {
            updateScrollFromDrag(mouseY);
            draggingScrollbar = true;
            dragStartY = (int) mouseY;
            dragStartScroll = scrollOffset;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (draggingScrollbar && button == 0) {
            // Maps pixel movement onto the scroll range. With a maxScroll of 236 and a track of 64
            // - 18 = 46, a 10-pixel drag scrolls about 51 pixels.
            int trackHeight = Math.max(1, scrollbarBottom - scrollbarTop - scrollbarHeight);
            int delta = (int) mouseY - dragStartY;
            int next = dragStartScroll + (int) Math.round(delta * ((double) maxScroll / trackHeight));
            scrollOffset = Math.max(0, Math.min(maxScroll, next));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Only the left button ends a bar drag. Other releases go to the superclass.
        if (draggingScrollbar && button == 0) {
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private boolean isOverChangelogContent(double mouseX, double mouseY) {
        // Bounds are inclusive on all four sides of the content box.
        return mouseX >= changelogLeft && mouseX <= changelogRight
                && mouseY >= changelogTop && mouseY <= changelogBottom;
    }

    /**
     * A negative x returns null. Otherwise the font splitter gives the style under that pixel
     * width, which carries any click event.
     */
    private Style findStyleAt(FormattedCharSequence sequence, int x) {
        if (sequence == null || x < 0) {
            return null;
        }
        return this.font.getSplitter().componentStyleAtWidth(sequence, x);
    }

    private boolean isOverScrollbar(double mouseX, double mouseY) {
        // The hit area runs 2 pixels left and right of the 4-pixel bar, and there is none when
        // nothing scrolls.
        return maxScroll > 0
                && mouseX >= scrollbarX - 2
                && mouseX <= scrollbarX + 6
                && mouseY >= scrollbarTop
                && mouseY <= scrollbarBottom;
    }

    /**
     * Centres the knob on the cursor and clamps its top to the track. The track position then
     * scales linearly to 0..maxScroll.
     */
    private void updateScrollFromDrag(double mouseY) {
        if (maxScroll <= 0) {
            scrollOffset = 0;
            return;
        }
        int trackHeight = Math.max(1, scrollbarBottom - scrollbarTop - scrollbarHeight);
        int knobTop = (int) mouseY - scrollbarHeight / 2;
        int rel = Math.max(0, Math.min(trackHeight, knobTop - scrollbarTop));
        scrollOffset = (int) Math.round(rel * ((double) maxScroll / trackHeight));
    }

    /**
     * The knob is proportional to visible over total height, with an 18-pixel floor and a cap at
     * the track. For example, 64 of 300 gives 13, raised to 18. A scroll of 118 out of 236 then
     * puts the knob 23 pixels down.
     */
    private void drawScrollBar(GuiGraphics guiGraphics) {
        if (maxScroll <= 0) {
            return;
        }
        int trackHeight = Math.max(1, scrollbarBottom - scrollbarTop);
        scrollbarHeight = Math.max(18, (int) (trackHeight * ((double) visibleHeight / Math.max(visibleHeight, totalContentHeight))));
        if (scrollbarHeight > trackHeight) {
            scrollbarHeight = trackHeight;
        }
        int travel = Math.max(1, trackHeight - scrollbarHeight);
        int knobTop = scrollbarTop + (int) Math.round((double) scrollOffset / maxScroll * travel);
        guiGraphics.fill(scrollbarX, scrollbarTop, scrollbarX + 4, scrollbarBottom, 0x663A3F48);
        guiGraphics.fill(scrollbarX, knobTop, scrollbarX + 4, knobTop + scrollbarHeight, 0xFF8A95A8);
    }

    /**
     * The same button cancels during a download. The worker sees the flag, and its result comes
     * back through finishDownload.
     */
    private void onDownloadButton() {
        if (downloading) {
            cancelRequested.set(true);
            return;
        }
        startDownload();
    }

    /**
     * State is set before the thread starts, so updateButtons turns the button into a cancel
     * button on this frame.
     */
    private void startDownload() {
        if (!checkResult.canDownload()) {
            return;
        }
        downloading = true;
        progress = 0.0F;
        errorText = "";
        cancelRequested.set(false);
        statusText = Component.translatable("dlc_manager.pack_update.downloading").getString();
        updateButtons();

        // The blocking download runs off the client thread. Server downloads also take the server
        // entry and a numeric limit.
        Thread worker = new Thread(() -> {
            DlcPackReleaseUpdateService.DownloadResult result = side == DlcPackReleaseUpdateService.Side.SERVER
                    ? DlcPackReleaseUpdateService.downloadServerPackages(checkResult, serverEntry, 600000, this::onProgress, cancelRequested::get)
                    : DlcPackReleaseUpdateService.downloadClientPackages(checkResult, this::onProgress, cancelRequested::get);

            // Hands the result back to the client thread, because screens and widgets are changed
            // only there.
            Minecraft.getInstance().execute(() -> finishDownload(result));
        }, "dlc-pack-release-download");
        worker.start();
    }

    /**
     * Runs on the worker thread and writes only the volatile fields. The index is zero-based, so
     * step 0 of 3 shows as 1/3, and a blank name shows as package.zip.
     */
    private void onProgress(int stepIndex, int stepCount, String fileName, long downloaded, long total, float overallProgress) {
        progress = overallProgress;
        String safeFile = fileName == null || fileName.isBlank() ? "package.zip" : fileName;
        statusText = Component.translatable("dlc_manager.pack_update.downloading_file", stepIndex + 1, stepCount, safeFile).getString();
    }

    private void finishDownload(DlcPackReleaseUpdateService.DownloadResult result) {
        // Clears downloading first so updateButtons brings back the normal labels and re-enables
        // escape and the other buttons.
        downloading = false;
        updateButtons();

        // A null result or a blank message still yields an error line, using a generic reason.
        if (result == null) {
            errorText = DlcPackReleaseUpdateService.toDownloadFailureComponent("unknown").getString();
            return;
        }

        if (result.canceled) {
            statusText = "";
            errorText = Component.translatable("dlc_manager.pack_update.canceled").getString();
            return;
        }

        if (!result.success) {
            String reason = result.message == null || result.message.isBlank()
                    ? "failed"
                    : result.message;
            errorText = DlcPackReleaseUpdateService.toDownloadFailureComponent(reason).getString();
            return;
        }

        // On success for the server side, a manager parent refreshes its data before the screen
        // goes back to it.
        if (side == DlcPackReleaseUpdateService.Side.SERVER) {
            if (parent instanceof DlcServerUpdateManagerScreen manager) {
                manager.refreshData();
            }
            Minecraft.getInstance().setScreen(parent);
            return;
        }

        // On success for the client side, checking again with a forced flag can lead straight to a
        // new update prompt. Otherwise a toast confirms the download and the parent screen
        // returns.
        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates(true);
        if (check != null && check.hasUpdates()) {
            DlcUpdateClient.showPrompt(parent, check);
            return;
        }

        DlcScreenCompat.addOrUpdatePeriodicNotification(
                Minecraft.getInstance().getToasts(),
                Component.translatable("dlc_manager.update.manager_title"),
                Component.translatable("dlc_manager.pack_update.download_success")
        );
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * Each button is null-checked because this runs from render as well as init, and
     * skip-this-update exists only in the four-button layout.
     */
    private void updateButtons() {
        if (openButton != null) {
            boolean hasUrl = checkResult.modpackUrl != null && !checkResult.modpackUrl.isBlank();
            openButton.active = hasUrl && !downloading;
        }
        if (downloadButton != null) {
            if (downloading) {
                downloadButton.active = true;
                downloadButton.setMessage(Component.translatable("dlc_manager.pack_update.cancel_download"));
            } else {
                // When the latest release cannot be reached, the label says only the reachable
                // part will download. The button is active only when checkResult can download.
                if (checkResult.hasLatestGap()) {
                    downloadButton.setMessage(Component.translatable("dlc_manager.pack_update.download_reachable"));
                } else {
                    downloadButton.setMessage(Component.translatable("dlc_manager.pack_update.download"));
                }
                downloadButton.active = checkResult.canDownload();
            }
        }
        if (skipButton != null) {
            skipButton.active = !downloading;
        }
        if (skipThisUpdateButton != null) {
            skipThisUpdateButton.active = !downloading;
        }
    }

    /**
     * For example, a width of 240 and a value of 0.5 fill 120 pixels. The two 1-pixel lines draw
     * just above and just below the bar.
     */
    private void drawProgressBar(GuiGraphics guiGraphics, int x, int y, int width, int height, float value) {
        float clamped = Math.max(0.0F, Math.min(1.0F, value));
        int filled = Math.max(0, Math.min(width, Math.round(width * clamped)));

        guiGraphics.fill(x, y, x + width, y + height, 0xFF2B2B2B);
        if (filled > 0) {
            guiGraphics.fill(x, y, x + filled, y + height, 0xFF4CAF50);
        }
        guiGraphics.fill(x, y - 1, x + width, y, 0xFF4A4A4A);
        guiGraphics.fill(x, y + height, x + width, y + height + 1, 0xFF1A1A1A);
    }

    /**
     * One immutable changelog row with its own pixel height. Rule and spacer rows carry an empty
     * sequence and are never drawn as text or hit-tested, but they still add their height.
     */
    private static final class ChangelogLine {
        private final FormattedCharSequence sequence;
        private final int color;
        private final float scale;
        private final int height;
        private final boolean hr;
        private final boolean empty;

        private ChangelogLine(FormattedCharSequence sequence, int color, float scale, int height, boolean hr, boolean empty) {
            this.sequence = sequence;
            this.color = color;
            this.scale = scale;
            this.height = height;
            this.hr = hr;
            this.empty = empty;
        }

        private static ChangelogLine text(FormattedCharSequence sequence, int color, float scale, int height) {
            return new ChangelogLine(sequence, color, scale, height, false, false);
        }

        private static ChangelogLine hr(int height) {
            return new ChangelogLine(FormattedCharSequence.EMPTY, TEXT_COLOR, 1.0F, height, true, false);
        }

        private static ChangelogLine empty(int height) {
            return new ChangelogLine(FormattedCharSequence.EMPTY, TEXT_COLOR, 1.0F, height, false, true);
        }
    }
}
