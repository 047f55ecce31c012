/*
 * Shows a release update prompt with two version lines, a scrollable changelog panel built from
 * release steps, a status, progress or warning area, and buttons to download, open the modpack
 * link or skip. relayoutChangelog recomputes the panel geometry on every frame but only rebuilds
 * changelogLines when it is forced or when the language or geometry changes. Drawing, clicking,
 * wheel scrolling and scrollbar dragging all walk that same list from changelogTop minus
 * scrollOffset. A download runs on its own thread: server side when a serverEntry was given,
 * client side otherwise. Progress arrives through onProgress into volatile fields, and the result
 * comes back to finishDownload through execute. updateButtons runs at setup and on every frame, so
 * button labels and active flags always follow downloading and checkResult.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateClient
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import net.minecraft.class_156
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_437
import net.minecraft.class_5481
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal class DlcModpackUpdateScreen @JvmOverloads constructor(
    private val parent: class_437?,
    checkResult: DlcPackReleaseUpdateService.CheckResult?,
    private val serverEntry: DlcServerEntry? = null,
    private val allowSkipThisUpdate: Boolean = false,
) : DlcScreenCompat.MouseScroll(class_2561.method_43471("dlc_manager.pack_update.title")) {
    constructor(
        parent: class_437?,
        checkResult: DlcPackReleaseUpdateService.CheckResult?,
        allowSkipThisUpdate: Boolean,
    ) : this(parent, checkResult, null, allowSkipThisUpdate)

    /**
     * A null result is replaced by a default CheckResult, so every later read of checkResult can
     * skip null checks.
     */
    private val checkResult = checkResult ?: DlcPackReleaseUpdateService.CheckResult()
    /**
     * Side is fixed at construction. SERVER selects downloadServerPackages, hides the
     * skip-this-update button, and on success returns to the parent without running another update
     * check.
     */
    private val side: DlcPackReleaseUpdateService.Side =
        if (serverEntry == null) DlcPackReleaseUpdateService.Side.CLIENT else DlcPackReleaseUpdateService.Side.SERVER

    /**
     * The button fields stay null until method_25426 runs. skipThisUpdateButton stays null when
     * that button is not shown, so updateButtons reaches all four buttons through safe calls.
     */
    private var openButton: class_4185? = null
    private var downloadButton: class_4185? = null
    private var skipThisUpdateButton: class_4185? = null
    private var skipButton: class_4185? = null

    /**
     * Volatile because startDownload's worker thread and the frame code both touch the download
     * fields. progress and statusText are written in onProgress, which can be reached while the
     * worker runs.
     */
    @Volatile
    private var downloading = false
    @Volatile
    private var progress = 0.0f

    @Volatile
    private var statusText = ""

    @Volatile
    private var errorText = ""

    /**
     * Set by a second press of the download button and cleared at each startDownload. The same
     * instance is handed to the download call so that call can observe the request.
     */
    private val cancelRequested = AtomicBoolean(false)
    /**
     * A flat, already wrapped list of rows. The heights of all entries add up to
     * totalContentHeight, and each row's vertical position is the running sum of the heights
     * before it.
     */
    private val changelogLines: MutableList<ChangelogLine> = ArrayList()

    /**
     * Panel bounds are in screen pixels. Text is drawn from changelogLeft, and changelogWidth is
     * the wrap width given to the font.
     */
    private var changelogLeft = 0
    private var changelogRight = 0
    private var changelogTop = 0
    private var changelogBottom = 0
    private var changelogWidth = 0
    /**
     * Holds the language used for the last rebuild. A change of language alone is enough to
     * trigger a rebuild in relayoutChangelog.
     */
    private var changelogLang = ""

    /**
     * scrollOffset counts pixels from the top of the content and is kept between 0 and maxScroll.
     * scrollbarHeight is only computed in drawScrollBar, and the drag math reads it from there.
     */
    private var scrollOffset = 0
    private var maxScroll = 0
    private var visibleHeight = 0
    private var totalContentHeight = 0
    private var scrollbarX = 0
    private var scrollbarTop = 0
    private var scrollbarBottom = 0
    private var scrollbarHeight = 0
    private var draggingScrollbar = false
    /**
     * dragStartY and dragStartScroll are the pointer position and offset when a drag begins.
     * method_25403 adds scaled pointer movement to the stored offset instead of accumulating
     * per-event deltas.
     */
    private var dragStartY = 0
    private var dragStartScroll = 0

    /**
     * Forces a changelog rebuild, so a setup at a new size always rewraps the text. Buttons are
     * placed as one centred row. Example with skip-this shown: 4×100 + 3×6 = 418 wide, so on an
     * 854-wide screen startX = 427 − 209 = 218.
     */
    override fun method_25426() {
        relayoutChangelog(true)

        // Skip-this-update is offered only on the client side, even when allowSkipThisUpdate is
        // true.
        val showSkipThis = allowSkipThisUpdate && side == DlcPackReleaseUpdateService.Side.CLIENT
        val buttonWidth = if (showSkipThis) 100 else 120
        val buttonHeight = 20
        val gap = 6
        val buttonCount = if (showSkipThis) 4 else 3
        val totalWidth = buttonWidth * buttonCount + gap * (buttonCount - 1)
        val startX = this.field_22789 / 2 - totalWidth / 2
        val y = this.field_22790 - 40

        // Open takes the second slot and download takes the first slot at startX, even though open
        // is built first.
        val open =
            class_4185.method_46430(class_2561.method_43471("dlc_manager.pack_update.open_modpack")) { this.openModpackUrl() }
                .method_46434(startX + buttonWidth + gap, y, buttonWidth, buttonHeight).method_46431()
        val download = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack_update.download")) { this.onDownloadButton() }
            .method_46434(startX, y, buttonWidth, buttonHeight).method_46431()

        // The third slot holds skip-this when it is shown, and plain skip otherwise. Plain skip
        // moves to the fourth slot in the four-button layout.
        val thirdX = startX + (buttonWidth + gap) * 2
        if (showSkipThis) {
            val skipThis = class_4185.method_46430(class_2561.method_43471("dlc_manager.self_update.skip_this_update")) { this.skipThisUpdate() }
                .method_46434(thirdX, y, buttonWidth, buttonHeight).method_46431()
            // Plain skip only switches back to parent. Unlike skipThisUpdate, it records nothing,
            // so the same update can prompt again.
            val skip = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack_update.skip")) { class_310.method_1551().method_1507(this.parent) }
                .method_46434(startX + (buttonWidth + gap) * 3, y, buttonWidth, buttonHeight).method_46431()
            this.skipThisUpdateButton = skipThis
            this.skipButton = skip
        } else {
            this.skipThisUpdateButton = null
            this.skipButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack_update.skip")) { class_310.method_1551().method_1507(this.parent) }
                .method_46434(thirdX, y, buttonWidth, buttonHeight).method_46431()
        }

        this.openButton = open
        this.downloadButton = download

        this.method_37063(open)
        this.method_37063(download)
        this.skipThisUpdateButton?.let { this.method_37063(it) }
        this.skipButton?.let { this.method_37063(it) }
        // Sets labels and active flags before the first frame, instead of leaving the builder
        // defaults until method_25394 runs.
        this.updateButtons()
    }

    /**
     * Records the skip for this checkResult and side through the update service, then returns to
     * the parent screen.
     */
    private fun skipThisUpdate() {
        DlcPackReleaseUpdateService.skipPromptForUpdate(checkResult, side)
        class_310.method_1551().method_1507(parent)
    }

    /**
     * Per frame: background first, then button states, then a non-forced relayout, which is cheap
     * unless the size or language changed. After that come the title, the two version lines, the
     * changelog and one status block. Widgets are drawn last so they sit above the panel.
     */
    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        this.updateButtons()
        this.relayoutChangelog(false)

        val centerX = this.field_22789 / 2
        // The header starts 108 pixels above the vertical middle. For example, a height of 480
        // gives y = 132.
        var y = this.field_22790 / 2 - 78 - 30

        guiGraphics.method_27534(this.field_22793, this.field_22785, centerX, y, 16777215)
        y += 20

        val baseLabel = class_2561.method_43471("dlc_manager.pack_update.base").string
        y = this.drawCenteredVersionLine(
            guiGraphics,
            centerX,
            y,
            baseLabel,
            this.checkResult.currentBase,
            this.checkResult.targetBase,
        )
        // drawCenteredVersionLine returns y unchanged, so the caller advances by a fixed row
        // height.
        y += 14
        val dlcLabel = class_2561.method_43471("dlc_manager.pack_update.dlc").string
        y = this.drawCenteredVersionLine(
            guiGraphics,
            centerX,
            y,
            dlcLabel,
            this.checkResult.currentDlc,
            this.checkResult.targetDlc,
        )
        y += 16

        // The returned y comes from changelogBottom + 8, not from the incoming y, so the status
        // area sits below the panel. With no changelog lines, y passes through unchanged.
        y = this.renderChangelog(guiGraphics, y)

        // Only one status block is drawn, in this priority: active download, then the last error,
        // then the latest-gap warning, then the missing-asset notice.
        if (this.downloading) {
            guiGraphics.method_25300(this.field_22793, this.statusText, centerX, y, 15132390)
            y += 14
            this.drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, this.progress)
            // The clamped fraction becomes a whole percent. For example, progress 0.456 shows 46%.
            val percent = (max(0.0f, min(1.0f, this.progress)) * 100.0f).roundToInt()
            guiGraphics.method_25300(this.field_22793, "$percent%", centerX, y + 12, TEXT_COLOR)
        } else if (!this.errorText.isBlank()) {
            guiGraphics.method_25300(this.field_22793, this.errorText, centerX, y, 16742263)
        } else if (this.checkResult.hasLatestGap()) {
            val warning = if (this.checkResult.canDownload())
                class_2561.method_43469(
                    "dlc_manager.pack_update.latest_unreachable",
                    normalizeVersion(this.checkResult.downloadBase),
                    normalizeVersion(this.checkResult.downloadDlc),
                )
            else
                class_2561.method_43471("dlc_manager.pack_update.latest_unreachable_no_download")
            guiGraphics.method_27534(this.field_22793, warning, centerX, y, WARNING_COLOR)
            y += 12
            if (this.checkResult.canDownload()) {
                guiGraphics.method_27534(
                    this.field_22793,
                    class_2561.method_43471("dlc_manager.pack_update.partial_download_hint"),
                    centerX,
                    y,
                    WARNING_COLOR,
                )
            } else {
                guiGraphics.method_27534(
                    this.field_22793,
                    class_2561.method_43471("dlc_manager.pack_update.asset_missing"),
                    centerX,
                    y,
                    WARNING_COLOR,
                )
            }
        } else if (!this.checkResult.canDownload()) {
            guiGraphics.method_27534(
                this.field_22793,
                class_2561.method_43471("dlc_manager.pack_update.asset_missing"),
                centerX,
                y,
                WARNING_COLOR,
            )
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * The title is drawn at the incoming y and changelogLeft, while the panel itself uses the
     * changelogTop fixed in relayoutChangelog.
     */
    private fun renderChangelog(guiGraphics: class_332, y: Int): Int {
        if (this.changelogLines.isEmpty()) {
            return y
        }

        guiGraphics.method_51439(
            this.field_22793,
            class_2561.method_43471("dlc_manager.update.changelog_tooltip_title"),
            this.changelogLeft,
            y,
            15132390,
            false
        )
        this.drawChangelogPanel(guiGraphics)
        return this.changelogBottom + 8
    }

    /**
     * The background extends 6 pixels beyond the text bounds on each side, and four 1-pixel strips
     * frame its outer edge.
     */
    private fun drawChangelogPanel(guiGraphics: class_332) {
        guiGraphics.method_25294(
            this.changelogLeft - 6,
            this.changelogTop - 6,
            this.changelogRight + 6,
            this.changelogBottom + 6,
            PANEL_BG
        )
        guiGraphics.method_25294(
            this.changelogLeft - 6,
            this.changelogTop - 6,
            this.changelogRight + 6,
            this.changelogTop - 5,
            PANEL_BORDER
        )
        guiGraphics.method_25294(
            this.changelogLeft - 6,
            this.changelogBottom + 5,
            this.changelogRight + 6,
            this.changelogBottom + 6,
            PANEL_BORDER
        )
        guiGraphics.method_25294(
            this.changelogLeft - 6,
            this.changelogTop - 6,
            this.changelogLeft - 5,
            this.changelogBottom + 6,
            PANEL_BORDER
        )
        guiGraphics.method_25294(
            this.changelogRight + 5,
            this.changelogTop - 6,
            this.changelogRight + 6,
            this.changelogBottom + 6,
            PANEL_BORDER
        )

        // Every entry advances textY by its height whether or not it is drawn, so the positions
        // here match those computed in method_25402.
        var textY = this.changelogTop - this.scrollOffset
        // method_44379 is paired with method_44380 in finally, so the second call runs even if
        // drawing a line throws.
        guiGraphics.method_44379(
            this.changelogLeft,
            this.changelogTop,
            this.changelogRight,
            this.changelogBottom
        )
        try {
            for (line in this.changelogLines) {
                // A rule row becomes a 1-pixel line through its middle, drawn only if that middle
                // falls inside the panel.
                if (line.hr) {
                    val hrY = textY + line.height / 2
                    if (hrY >= this.changelogTop && hrY <= this.changelogBottom - 1) {
                        guiGraphics.method_25294(
                            this.changelogLeft,
                            hrY,
                            this.changelogRight,
                            hrY + 1,
                            -10855846
                        )
                    }
                    textY += line.height
                    continue
                }

                // Empty rows only add vertical space.
                if (line.empty) {
                    textY += line.height
                    continue
                }

                // A row is skipped if its bottom would pass changelogBottom or if it lies entirely
                // above changelogTop. For example, with bottom 200 and height 10, a row at 195 is
                // not drawn.
                if (textY > this.changelogBottom - line.height || textY + line.height < this.changelogTop) {
                    textY += line.height
                    continue
                }

                // Scaled headings are drawn inside a pushed and scaled transform, so the
                // coordinates are divided by the scale first. For example, scale 1.5 with textY
                // 120 passes 80, which lands back at 120. Truncation can shift the text by a
                // pixel.
                if (line.scale > 1.0f) {
                    guiGraphics.method_51448().method_22903()
                    guiGraphics.method_51448().method_22905(line.scale, line.scale, 1.0f)
                    guiGraphics.method_51430(
                        this.field_22793,
                        line.sequence,
                        (this.changelogLeft / line.scale).toInt(),
                        (textY / line.scale).toInt(),
                        line.color,
                        false
                    )
                    guiGraphics.method_51448().method_22909()
                } else {
                    guiGraphics.method_51430(
                        this.field_22793,
                        line.sequence,
                        this.changelogLeft,
                        textY,
                        line.color,
                        false
                    )
                }

                textY += line.height
            }
        } finally {
            guiGraphics.method_44380()
        }

        // The scrollbar is drawn after method_44380 has run.
        this.drawScrollBar(guiGraphics)
    }

    /**
     * Returns false while a download is running.
     */
    override fun method_25422(): Boolean {
        return !this.downloading
    }

    /**
     * Ignored while a download is running. The skip buttons are disabled during a download too, so
     * the screen waits for finishDownload.
     */
    override fun method_25419() {
        if (!this.downloading) {
            super.method_25419()
        }
    }

    /**
     * A null or blank URL does nothing. Otherwise the trimmed URL is passed to
     * class_156.method_668().method_670.
     */
    private fun openModpackUrl() {
        val url = this.checkResult.modpackUrl?.trim() ?: ""
        if (url.isBlank()) {
            return
        }
        class_156.method_668().method_670(url)
    }

    /**
     * Null or blank becomes "1.0.0". Any other value is returned untrimmed. As a result, a missing
     * version compares equal to "1.0.0" everywhere this helper is used, including sameTransition.
     */
    private fun normalizeVersion(value: String?): String {
        return if (value == null || value.isBlank()) "1.0.0" else value
    }

    /**
     * The two parts are centred as one string and drawn in two colours. For example, a prefix 30
     * pixels wide plus a version 50 pixels wide starts at centerX − 40.
     */
    private fun drawCenteredVersionLine(
        guiGraphics: class_332,
        centerX: Int,
        y: Int,
        prefix: String,
        current: String?,
        target: String?
    ): Int {
        val prefixText = "$prefix "
        val versionText = this.formatVersionLineValue(current, target)
        val totalWidth = this.field_22793.method_1727(prefixText) + this.field_22793.method_1727(versionText)
        val x = centerX - totalWidth / 2
        guiGraphics.method_51433(this.field_22793, prefixText, x, y, LABEL_COLOR, false)
        guiGraphics.method_51433(this.field_22793, versionText, x + this.field_22793.method_1727(prefixText), y, VERSION_COLOR, false)
        return y
    }

    /**
     * Different versions give "1.2.0 -> 1.3.0", and equal versions show once. A null current with
     * target "1.0.0" shows just "1.0.0".
     */
    private fun formatVersionLineValue(current: String?, target: String?): String {
        val from = this.normalizeVersion(current)
        val to = this.normalizeVersion(target)
        return if (from != to) {
            "$from -> $to"
        } else {
            from
        }
    }

    /**
     * Geometry is derived from the screen size with minimums. Example at 854×480: left 40, right
     * 814, top 206, bottom max(266, 390) = 390, wrap width max(120, 754) = 754, visible height
     * 184.
     */
    private fun relayoutChangelog(force: Boolean) {
        val language = CrossPlatformRuntime.languageCode()
        val nextLeft = 40
        val nextRight = max(nextLeft + 120, this.field_22789 - 40)
        val nextTop = this.field_22790 / 2 - 4 - 30
        val nextBottom = max(nextTop + 60, this.field_22790 - 60 - 30)
        val nextWidth = max(120, nextRight - nextLeft - 20)
        // Scrollbar placement and visibleHeight below are refreshed on every call, but the
        // expensive rewrap only happens when something changed.
        val changed = force || language != this.changelogLang || nextLeft != this.changelogLeft
            || nextRight != this.changelogRight || nextTop != this.changelogTop
            || nextBottom != this.changelogBottom || nextWidth != this.changelogWidth

        this.changelogLeft = nextLeft
        this.changelogRight = nextRight
        this.changelogTop = nextTop
        this.changelogBottom = nextBottom
        this.changelogWidth = nextWidth
        // The bar occupies the last 4 pixels inside the panel. The wrap width is 20 pixels less
        // than the panel width, so wrapped text does not reach it.
        this.scrollbarX = this.changelogRight - 4
        this.scrollbarTop = this.changelogTop
        this.scrollbarBottom = this.changelogBottom
        // Never below 10, even if the panel bounds collapse.
        this.visibleHeight = max(10, this.changelogBottom - this.changelogTop)

        if (changed) {
            this.changelogLang = language
            this.rebuildChangelogLines(language)
        }
    }

    /**
     * Rows are built in this order: downloadable steps; then, only if unreachable steps exist, a
     * spacer (only when something precedes it), the wrapped warning, another spacer and the
     * unreachable steps. Rebuilding can shrink the content, so the scroll offset is clamped
     * afterwards.
     */
    private fun rebuildChangelogLines(language: String) {
        this.changelogLines.clear()
        // field_2000 + 2 is the row height used for headers, spacers and rules.
        // handleMouseScrolled uses the same value as its scroll step.
        val lineStep = this.field_22793.field_2000 + 2
        val downloadableSteps = this.checkResult.steps ?: emptyList()
        this.appendChangelogSteps(downloadableSteps, language, lineStep)

        val unreachableSteps = this.resolveUnreachableSteps(downloadableSteps)
        if (unreachableSteps.isNotEmpty()) {
            if (!this.changelogLines.isEmpty()) {
                this.changelogLines.add(ChangelogLine.empty(lineStep))
            }
            val warning = this.field_22793.method_1728(
                class_2561.method_43471("dlc_manager.pack_update.unreachable_changelog"),
                this.changelogWidth
            )
            for (line in warning) {
                this.changelogLines.add(ChangelogLine.text(line, WARNING_COLOR, 1.0f, lineStep))
            }
            this.changelogLines.add(ChangelogLine.empty(lineStep))
            this.appendChangelogSteps(unreachableSteps, language, lineStep)
        }

        totalContentHeight = 0
        for (line in changelogLines) {
            totalContentHeight += line.height
        }
        // For example, 300 pixels of content in a 184-pixel panel gives maxScroll 116.
        maxScroll = max(0, totalContentHeight - visibleHeight)
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll
        }
        if (maxScroll <= 0) {
            scrollOffset = 0
        }
    }

    /**
     * Each non-null step adds its transition header in SECTION_COLOR, then its changelog for the
     * language if that text is not blank. A spacer goes between steps but not after the last list
     * position.
     */
    private fun appendChangelogSteps(
        steps: List<DlcPackReleaseUpdateService.ReleaseStep?>?,
        language: String,
        lineStep: Int,
    ) {
        if (steps.isNullOrEmpty()) {
            return
        }
        for (stepIndex in steps.indices) {
            val step = steps[stepIndex] ?: continue
            val transition = this.formatTransition(step)
            val wrapped = this.field_22793.method_1728(class_2561.method_43470(transition), this.changelogWidth)
            for (line in wrapped) {
                this.changelogLines.add(ChangelogLine.text(line, SECTION_COLOR, 1.0f, lineStep))
            }
            val body = step.resolveChangelog(language)
            if (!body.isNullOrBlank()) {
                // The markdown is trimmed before wrapping. Rule lines become hr entries, and every
                // other line takes its scale and height from DlcMarkdownRenderer, so headings can
                // be taller than lineStep.
                val markdown = DlcMarkdownRenderer.wrapMarkdown(this.field_22793, body.trim(), this.changelogWidth)
                for (markdownLine in markdown) {
                    if (DlcMarkdownRenderer.isHrLine(markdownLine)) {
                        this.changelogLines.add(ChangelogLine.hr(lineStep))
                    } else {
                        val scale = DlcMarkdownRenderer.getHeadingScale(this.field_22793, markdownLine, this.changelogWidth)
                        val height = DlcMarkdownRenderer.getLineHeight(this.field_22793, markdownLine, lineStep, this.changelogWidth)
                        this.changelogLines.add(ChangelogLine.text(markdownLine, TEXT_COLOR, scale, height))
                    }
                }
            }
            if (stepIndex < steps.size - 1) {
                this.changelogLines.add(ChangelogLine.empty(lineStep))
            }
        }
    }

    /**
     * Returns nothing unless fullSteps is non-empty and hasLatestGap is true. Otherwise it drops
     * the leading run shared with the downloadable steps. For example, full A,B,C against
     * downloadable A,B yields [C], and a mismatch at the first step yields all of fullSteps.
     */
    private fun resolveUnreachableSteps(downloadableSteps: List<DlcPackReleaseUpdateService.ReleaseStep?>?): List<DlcPackReleaseUpdateService.ReleaseStep> {
        val fullSteps = this.checkResult.fullSteps ?: emptyList()
        if (fullSteps.isEmpty() || !this.checkResult.hasLatestGap()) {
            return emptyList()
        }

        // Skip the leading steps that are shared with the downloadable path
        var index = 0
        while (index < fullSteps.size && downloadableSteps != null && index < downloadableSteps.size) {
            if (!this.sameTransition(fullSteps[index], downloadableSteps[index])) {
                break
            }
            index++
        }

        if (index >= fullSteps.size) {
            return emptyList()
        }

        // subList is a view backed by fullSteps, not a copy.
        return fullSteps.subList(index, fullSteps.size)
    }

    /**
     * A null on either side counts as different, so a null entry ends the shared run. All four
     * versions are compared after normalizeVersion.
     */
    private fun sameTransition(left: DlcPackReleaseUpdateService.ReleaseStep?, right: DlcPackReleaseUpdateService.ReleaseStep?): Boolean {
        if (left == null || right == null) {
            return false
        }
        return normalizeVersion(left.oldBase) == normalizeVersion(right.oldBase)
            && normalizeVersion(left.oldDlc) == normalizeVersion(right.oldDlc)
            && normalizeVersion(left.newBase) == normalizeVersion(right.newBase)
            && normalizeVersion(left.newDlc) == normalizeVersion(right.newDlc)
    }

    /**
     * Produces text such as "1.0.0+1.1.0 -> 1.0.0+1.2.0", with blank parts shown as 1.0.0.
     */
    private fun formatTransition(step: DlcPackReleaseUpdateService.ReleaseStep): String {
        return normalizeVersion(step.oldBase) + "+" + normalizeVersion(step.oldDlc) + " -> " + normalizeVersion(step.newBase) + "+" + normalizeVersion(step.newDlc)
    }

    /**
     * The pointer position is ignored, so the wheel scrolls the changelog from anywhere on the
     * screen.
     */
    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return this.handleMouseScrolled(deltaY)
    }

    /**
     * Returns false when there is nothing to scroll. Each wheel unit moves one row height; a
     * positive delta moves toward the top. For example, with a step of 11, delta 1 lowers the
     * offset by 11 before clamping.
     */
    private fun handleMouseScrolled(delta: Double): Boolean {
        if (this.maxScroll <= 0) {
            return false
        }
        val step = this.field_22793.field_2000 + 2
        this.scrollOffset -= (delta * step).roundToInt()
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0
        } else if (this.scrollOffset > this.maxScroll) {
            this.scrollOffset = this.maxScroll
        }
        return true
    }

    /**
     * Left clicks over the panel repeat the drawing walk to find the row under the pointer. Only
     * that row is hit-tested, and for scaled rows the x offset is converted back to unscaled
     * units. For example, scale 2 and relX 50 look up x 25.
     */
    override fun method_25402(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0 && this.isOverChangelogContent(mouseX, mouseY)) {
            var textY = this.changelogTop - this.scrollOffset
            for (line in this.changelogLines) {
                if (line.hr || line.empty) {
                    textY += line.height
                    continue
                }
                if (mouseY >= textY && mouseY < textY + line.height) {
                    val relX = mouseX.toInt() - this.changelogLeft
                    val maxWidth = (this.field_22793.method_30880(line.sequence) * line.scale).roundToInt()
                    if (relX >= 0 && relX <= maxWidth) {
                        val styleX = if (line.scale > 1.0f) (relX / line.scale).toInt() else relX
                        val style = this.findStyleAt(line.sequence, styleX)
                        // The click is consumed only if a style exists there and method_25430
                        // accepts it. Otherwise the walk stops, and the scrollbar check still runs
                        // because the bar lies inside the panel.
                        if (style != null && this.method_25430(style)) {
                            return true
                        }
                    }
                    break
                }
                textY += line.height
            }
        }
        // Pressing on the track first centres the knob on the pointer. It then stores the start
        // values that method_25403 measures from.
        if (button == 0 && this.isOverScrollbar(mouseX, mouseY)) {
            this.updateScrollFromDrag(mouseY)
            this.draggingScrollbar = true
            this.dragStartY = mouseY.toInt()
            this.dragStartScroll = this.scrollOffset
            return true
        }
        return super.method_25402(mouseX, mouseY, button)
    }

    /**
     * Pointer movement is scaled by maxScroll over the knob's travel. For example, maxScroll 116
     * with travel 166 and an 83-pixel move adds 58, clamped to the valid range.
     */
    override fun method_25403(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        if (this.draggingScrollbar && button == 0) {
            val trackHeight = max(1, this.scrollbarBottom - this.scrollbarTop - this.scrollbarHeight)
            val delta = mouseY.toInt() - this.dragStartY
            val next = this.dragStartScroll + (delta * (this.maxScroll.toDouble() / trackHeight)).roundToInt()
            this.scrollOffset = max(0, min(this.maxScroll, next))
            return true
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY)
    }

    /**
     * Releasing the left button ends the drag and consumes the event. Other releases go to super.
     */
    override fun method_25406(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (this.draggingScrollbar && button == 0) {
            this.draggingScrollbar = false
            return true
        }
        return super.method_25406(mouseX, mouseY, button)
    }

    /**
     * The bounds are inclusive on every edge.
     */
    private fun isOverChangelogContent(mouseX: Double, mouseY: Double): Boolean {
        return mouseX >= this.changelogLeft && mouseX <= this.changelogRight
            && mouseY >= this.changelogTop && mouseY <= this.changelogBottom
    }

    /**
     * A null sequence or a negative x gives null. Otherwise the lookup is delegated to the font's
     * method_27527().method_30876.
     */
    private fun findStyleAt(sequence: class_5481?, x: Int): class_2583? {
        if (sequence == null) {
            return null
        }
        if (x < 0) {
            return null
        }
        return this.field_22793.method_27527().method_30876(sequence, x)
    }

    /**
     * The hit area runs from 2 pixels left of the bar to 6 pixels right of scrollbarX, which is
     * wider than the 4-pixel bar. It exists only while there is something to scroll.
     */
    private fun isOverScrollbar(mouseX: Double, mouseY: Double): Boolean {
        return this.maxScroll > 0 && mouseX >= this.scrollbarX - 2 && mouseX <= this.scrollbarX + 6
            && mouseY >= this.scrollbarTop && mouseY <= this.scrollbarBottom
    }

    /**
     * Maps the pointer to a knob position centred on it, clamped to the travel. Example: travel
     * 166, maxScroll 116 and knob top 83 pixels down the track give offset 58.
     */
    private fun updateScrollFromDrag(mouseY: Double) {
        if (this.maxScroll <= 0) {
            this.scrollOffset = 0
            return
        }
        val trackHeight = max(1, this.scrollbarBottom - this.scrollbarTop - this.scrollbarHeight)
        val knobTop = mouseY.toInt() - this.scrollbarHeight / 2
        val rel = max(0, min(trackHeight, knobTop - this.scrollbarTop))
        this.scrollOffset = (rel * (this.maxScroll.toDouble() / trackHeight)).roundToInt()
    }

    /**
     * Knob height is proportional to visible over total content, with a minimum of 18 and capped
     * at the track height. For example, 184 of 300 on a 184-pixel track gives 112. The knob top
     * moves linearly with scrollOffset/maxScroll across the remaining travel.
     */
    private fun drawScrollBar(guiGraphics: class_332) {
        if (this.maxScroll <= 0) {
            return
        }

        val trackHeight = max(1, this.scrollbarBottom - this.scrollbarTop)
        this.scrollbarHeight = max(
            18,
            (trackHeight * (this.visibleHeight.toDouble() / max(this.visibleHeight, this.totalContentHeight))).toInt()
        )
        if (this.scrollbarHeight > trackHeight) {
            this.scrollbarHeight = trackHeight
        }

        val travel = max(1, trackHeight - this.scrollbarHeight)
        val knobTop = this.scrollbarTop + ((this.scrollOffset.toDouble() / this.maxScroll) * travel).roundToInt()
        guiGraphics.method_25294(this.scrollbarX, this.scrollbarTop, this.scrollbarX + 4, this.scrollbarBottom, 1715093320)
        guiGraphics.method_25294(this.scrollbarX, knobTop, this.scrollbarX + 4, knobTop + this.scrollbarHeight, -7694936)
    }

    /**
     * One button both starts and cancels. Cancelling only sets the flag: downloading stays true
     * and the label stays on cancel until finishDownload runs.
     */
    private fun onDownloadButton() {
        if (this.downloading) {
            this.cancelRequested.set(true)
            return
        }
        this.startDownload()
    }

    /**
     * Does nothing without a usable download. State is reset before the worker starts, so the very
     * next frame already shows the status text and the cancel label.
     */
    private fun startDownload() {
        if (!this.checkResult.canDownload()) {
            return
        }

        this.downloading = true
        this.progress = 0.0f
        this.errorText = ""
        this.cancelRequested.set(false)
        this.statusText = class_2561.method_43471("dlc_manager.pack_update.downloading").string
        this.updateButtons()

        Thread({
            // The server path also passes serverEntry and 600000. Both paths receive this screen
            // and cancelRequested wrapped in the closure objects.
            val result = if (side == DlcPackReleaseUpdateService.Side.SERVER) {
                DlcPackReleaseUpdateService.downloadServerPackages(
                    checkResult,
                    serverEntry,
                    600000,
                    DlcModpackUpdateScreenStartDownloadResultClosure1x1(this),
                    DlcModpackUpdateScreenStartDownloadResultClosure1x2(cancelRequested),
                )
            } else {
                DlcPackReleaseUpdateService.downloadClientPackages(
                    checkResult,
                    DlcModpackUpdateScreenStartDownloadResultClosure1x3(this),
                    DlcModpackUpdateScreenStartDownloadResultClosure1x4(cancelRequested),
                )
            }
            // The result goes through execute rather than being used on the worker, so
            // finishDownload changes screen state outside the download thread.
            class_310.method_1551().execute { this.finishDownload(result) }
        }, "dlc-pack-release-download").start()
    }

    /**
     * Writes only the volatile progress and status fields. stepIndex is zero-based and shown plus
     * one. A null or blank file name is shown as package.zip.
     */
    internal fun onProgress(
        stepIndex: Int,
        stepCount: Int,
        fileName: String?,
        downloaded: Long,
        total: Long,
        overallProgress: Float
    ) {
        this.progress = overallProgress
        val safeFile = if (fileName == null || fileName.isBlank()) "package.zip" else fileName
        this.statusText =
            class_2561.method_43469("dlc_manager.pack_update.downloading_file", stepIndex + 1, stepCount, safeFile).string
    }

    /**
     * downloading is cleared before the result is examined, so the buttons become usable again
     * whatever the outcome.
     */
    private fun finishDownload(result: DlcPackReleaseUpdateService.DownloadResult?) {
        this.downloading = false
        this.updateButtons()

        // A null result shows the failure text for "unknown". A failure without a message uses
        // "failed".
        if (result == null) {
            this.errorText = DlcPackReleaseUpdateService.toDownloadFailureComponent("unknown").string
            return
        }

        if (result.canceled) {
            this.statusText = ""
            this.errorText = class_2561.method_43471("dlc_manager.pack_update.canceled").string
            return
        }

        if (!result.success) {
            val reason = if (result.message.isNullOrBlank()) "failed" else result.message
            this.errorText = DlcPackReleaseUpdateService.toDownloadFailureComponent(reason).string
            return
        }

        // On server success, the parent refreshes its data only if it is a
        // DlcServerUpdateManagerScreen, and the screen returns to it either way.
        if (side == DlcPackReleaseUpdateService.Side.SERVER) {
            if (this.parent is DlcServerUpdateManagerScreen) {
                this.parent.refreshData()
            }
            class_310.method_1551().method_1507(this.parent)
            return
        }

        // On client success, checkForUpdates(true) runs here before deciding anything. Further
        // updates open a new prompt; otherwise a notification is added and the parent is shown.
        val check = DlcUpdateService.checkForUpdates(true)
        if (check.hasUpdates()) {
            DlcUpdateClient.showPrompt(this.parent, check)
        } else {
            val currentToastManager = class_310.method_1551().method_1566()
            val title = class_2561.method_43471("dlc_manager.update.manager_title")
            val id = class_2561.method_43471("dlc_manager.pack_update.download_success")
            DlcScreenCompat.addOrUpdatePeriodicNotification(
                currentToastManager,
                title,
                id,
            )
            class_310.method_1551().method_1507(this.parent)
        }
    }

    /**
     * Open needs a non-blank URL and no download running. While downloading, the download button
     * stays active relabelled as cancel. Otherwise its label depends on hasLatestGap and its
     * active flag on canDownload. Both skip buttons are disabled during a download.
     */
    private fun updateButtons() {
        this.openButton?.field_22763 =
            !this.checkResult.modpackUrl.isNullOrBlank() && !this.downloading

        this.downloadButton?.apply {
            if (this@DlcModpackUpdateScreen.downloading) {
                this.field_22763 = true
                this.method_25355(class_2561.method_43471("dlc_manager.pack_update.cancel_download"))
            } else {
                this.method_25355(
                    if (this@DlcModpackUpdateScreen.checkResult.hasLatestGap()) {
                        class_2561.method_43471("dlc_manager.pack_update.download_reachable")
                    } else {
                        class_2561.method_43471("dlc_manager.pack_update.download")
                    },
                )
                this.field_22763 = this@DlcModpackUpdateScreen.checkResult.canDownload()
            }
        }

        this.skipButton?.field_22763 = !this.downloading
        this.skipThisUpdateButton?.field_22763 = !this.downloading
    }

    /**
     * Draws a track, a fill clamped to the width, and 1-pixel lines just above and below. For
     * example, width 240 at value 0.5 fills 120 pixels, and a negative value fills nothing.
     */
    private fun drawProgressBar(guiGraphics: class_332, x: Int, y: Int, width: Int, height: Int, value: Float) {
        val clamped = max(0.0f, min(1.0f, value))
        val filled = max(0, min(width, (width * clamped).roundToInt()))
        guiGraphics.method_25294(x, y, x + width, y + height, -13948117)
        if (filled > 0) {
            guiGraphics.method_25294(x, y, x + filled, y + height, -11751600)
        }
        guiGraphics.method_25294(x, y - 1, x + width, y, -11908534)
        guiGraphics.method_25294(x, y + height, x + width, y + height + 1, -15066598)
    }

    /**
     * Three kinds of row come from the factories: text, hr and empty. hr and empty rows carry
     * class_5481.field_26385 as their sequence and are never drawn as text, because the draw and
     * click loops check those flags first.
     */
    private class ChangelogLine private constructor(
        val sequence: class_5481,
        val color: Int,
        val scale: Float,
        val height: Int,
        val hr: Boolean,
        val empty: Boolean
    ) {
        companion object {
            fun text(sequence: class_5481, color: Int, scale: Float, height: Int): ChangelogLine {
                return ChangelogLine(sequence, color, scale, height, false, false)
            }

            fun hr(height: Int): ChangelogLine {
                return ChangelogLine(class_5481.field_26385, TEXT_COLOR, 1.0f, height, true, false)
            }

            fun empty(height: Int): ChangelogLine {
                return ChangelogLine(class_5481.field_26385, TEXT_COLOR, 1.0f, height, false, true)
            }
        }
    }

    companion object {
        private const val TEXT_COLOR = 13158600
        private const val LABEL_COLOR = 14474460
        private const val VERSION_COLOR = 8376575
        private const val SECTION_COLOR = 9689599
        private const val WARNING_COLOR = 14136685

        private const val CONTENT_Y_OFFSET = -30
        private const val PANEL_BG = -1441655527
        private const val PANEL_BORDER = -14012618
    }
}
